// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private Vector children = new Vector();

    /**
     * Accepts null or an already parented child, where M3G throws.
     */
    public void addChild(Node child)
    {
        children.addElement(child);
    }

    public Node getChild(int index)
    {
        return (Node)children.elementAt(index);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public Object3D find(int userID)
    {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = getChild(i).find(userID);
        return found;
    }
}
