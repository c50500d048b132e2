/*
 * Abstract base whose subclasses supply getItem and evict, sharing one static Hashtable.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ObjectCache {
    
    public static Hashtable cache = new Hashtable();
    
    public abstract Object getItem();
    
    public abstract void evict(int id);
    
}
