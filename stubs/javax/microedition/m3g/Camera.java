// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Camera extends Node
{
    /**
     * Empty body: no projection is stored.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
    }
}
