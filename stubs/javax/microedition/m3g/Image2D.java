// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Image2D extends Object3D
{
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int width;
    private int height;

    /**
     * The pixels are discarded; only the size is kept.
     */
    public Image2D(int format, int width, int height, byte[] image)
    {
        this.width = width;
        this.height = height;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
