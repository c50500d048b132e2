// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Texture2D extends Object3D
{
    private Image2D image;

    /**
     * No power-of-two size check, which M3G makes.
     */
    public Texture2D(Image2D image)
    {
        this.image = image;
    }

    public Image2D getImage()
    {
        return image;
    }
}
