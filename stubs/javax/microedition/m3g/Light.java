// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Light extends Node
{
    /**
     * These setters are empty; nothing is stored.
     */
    public void setMode(int mode)
    {
    }

    public void setColor(int rgb)
    {
    }

    public void setIntensity(float intensity)
    {
    }
}
