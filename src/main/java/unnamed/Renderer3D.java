/*
 * Renders M3G content into a 2D Graphics target. The constructor adds a dim ambient light and a
 * background that clears only depth. A frame runs beginFrame, which clips to Viewport, binds the
 * target, resets vertexCount and sets the camera from cameraSource, then clear, renderNode and
 * renderMesh calls, then endFrame to release the target. setCameraSource must be called before the
 * first beginFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class Renderer3D extends RenderBase
{
    public Graphics3D graphics3D;
    public OrientedVector cameraSource;
    public Background background;

    public Renderer3D()
    {
        graphics3D = Graphics3D.getInstance();
        Light ambientLight = new Light();
        // Mode 128 is M3G's ambient light mode.
        ambientLight.setMode(128);
        ambientLight.setColor(16711680);
        ambientLight.setIntensity(0.1F);
        graphics3D.addLight(ambientLight, null);
        background = new Background();
        // With color clearing off, clear keeps 2D content already drawn and resets only the depth
        // buffer.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
    }

    public final void beginFrame(Object target)
    {
        ((Graphics)target).setClip(Viewport.x, Viewport.y, Viewport.width, Viewport.height);
        graphics3D.bindTarget(target, Viewport.depthBuffer, 0);
        vertexCount = 0;
        // The cast means cameraSource must return a CameraController.CameraHolder from snapshot.
        CameraController.CameraHolder holder = (CameraController.CameraHolder)cameraSource.snapshot();
        graphics3D.setCamera(holder.camera, (Transform)holder.transform.getTransform());
    }

    public final void endFrame()
    {
        graphics3D.releaseTarget();
    }

    public final void clear()
    {
        graphics3D.clear(background);
    }

    public final void renderNode(Scene scene, Rotation rotation)
    {
        graphics3D.render((Node)scene.getResult(), (Transform)rotation.getTransform());
    }

    public final boolean renderMesh(VertexBatch batch, Rotation rotation)
    {
        MeshBatch.RenderParts meshParts = (MeshBatch.RenderParts)batch.getRenderable();
        Appearance appearance = (Appearance)batch.source.getResource();
        // Every part uses the same appearance and transform. A part that throws is logged, the
        // rest still render, and only parts that succeed add to vertexCount.
        for (int i = 0; i < meshParts.count; i++)
        {
            try
            {
                graphics3D.render(meshParts.vertexBuffers[i], meshParts.indexBuffers[i], appearance, (Transform)rotation.getTransform());
                vertexCount += meshParts.vertexBuffers[i].getVertexCount();
            }
            catch (Exception e)
            {
                DebugLog.logException(e);
                DebugLog.log("m3g render pri");
            }
        }
        // The result is true whenever the batch has parts, even if every part failed.
        if (meshParts.count > 0)
            return true;
        return false;
    }

    public final void setCameraSource(OrientedVector camera)
    {
        cameraSource = camera;
    }
}
