/*
 * Abstract 3D renderer: it begins and ends a frame on a target, clears, and draws scene nodes or
 * vertex batches under a Rotation; setCameraSource gives it the view to render from.
 */
package unnamed;

public abstract class RenderBase
{
    public static String version;
    public int vertexCount;

    public abstract void beginFrame(Object target);

    public abstract void endFrame();

    public abstract void clear();

    public abstract void renderNode(Scene scene, Rotation rotation);

    public abstract boolean renderMesh(VertexBatch batch, Rotation rotation);

    public abstract void setCameraSource(OrientedVector camera);
}
