// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class PolygonMode extends Object3D
{
    /**
     * These setters are empty; no state is kept.
     */
    public void setCulling(int mode)
    {
    }

    public void setShading(int mode)
    {
    }

    public void setPerspectiveCorrectionEnable(boolean enable)
    {
    }

    public void setTwoSidedLightingEnable(boolean enable)
    {
    }
}
