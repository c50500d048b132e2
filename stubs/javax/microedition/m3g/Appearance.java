// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    private Texture2D texture;
    private CompositingMode compositingMode;

    /**
     * Ignores index: one texture serves every unit, unlike M3G, which keeps one per texture unit.
     */
    public void setTexture(int index, Texture2D texture)
    {
        this.texture = texture;
    }

    public Texture2D getTexture(int index)
    {
        return texture;
    }

    public void setCompositingMode(CompositingMode compositingMode)
    {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode()
    {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode)
    {
    }

    public void setMaterial(Material material)
    {
    }
}
