// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public int getUserID()
    {
        return userID;
    }

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    public Object3D find(int userID)
    {
        return this.userID == userID ? this : null;
    }

    /**
     * Applies no animation and always returns 0; M3G animates and returns a validity interval.
     */
    public final int animate(int worldTime)
    {
        return 0;
    }
}
