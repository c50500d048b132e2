// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;

    public static Graphics3D getInstance()
    {
        if (instance == null)
            instance = new Graphics3D();
        return instance;
    }

    /**
     * Always returns 0 and stores no light, where M3G returns the new light's index.
     */
    public int addLight(Light light, Transform transform)
    {
        return 0;
    }

    public void bindTarget(Object target, boolean depthBuffer, int hints)
    {
    }

    public void releaseTarget()
    {
    }

    public void setCamera(Camera camera, Transform transform)
    {
    }

    public void clear(Background background)
    {
    }

    public void render(Node node, Transform transform)
    {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform)
    {
    }
}
