// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    /**
     * Empty body: the blend mode is not kept.
     */
    public void setBlending(int mode)
    {
    }
}
