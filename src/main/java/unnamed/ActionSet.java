/*
 * Looks up Action objects by string key in a public Hashtable.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ActionSet
{
    public Hashtable entries;

    public final Action getEntry(String key)
    {
        return (Action)this.entries.get(key);
    }
}
