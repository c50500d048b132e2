/*
 * Collects each frame's geometry: update empties every batch and the model list, submit and
 * drawRange append vertices to a slot's batch, drawModel queues units, flush updates each batch,
 * and drawBase and drawOverlay send everything to a RenderBase. update has to come before a
 * frame's submissions, because otherwise the previous frame's vertices stay in the batches.
 */
package unnamed;

import java.util.Vector;

/**
 * One MeshBatch per surface slot (slots with no budget get none) plus the units whose models are
 * drawn this frame. Triangle batches (format 0) and models draw in the base pass, quad batches
 * (format 1: shadows, dust, effects) in the overlay pass.
 */
public final class TerrainRenderer
{
    public MeshBatch[] batches;
    public Vector models;

    public TerrainRenderer(Surface[] surfaces, int[] budget, int[] format, int modelCount) throws Exception
    {
        batches = new MeshBatch[surfaces.length];
        for (int i = 0; i < surfaces.length; i++)
        {
            // A slot whose budget is 0 or less keeps a null batch, so geometry may only be sent to
            // slots with a positive budget.
            if (budget[i] > 0)
                batches[i] = new MeshBatch(format[i], surfaces[i], budget[i]);
        }
        models = new Vector(modelCount);
    }

    public final void update()
    {
        for (int i = 0; i < batches.length; i++)
        {
            if (batches[i] != null)
                batches[i].count = 0;
        }
        models.removeAllElements();
    }

    public final void submit(short[] positions, short[] texCoords, byte[] colors, int slot)
    {
        // Normals are passed as null; positions, colours and texture coordinates go to the slot's
        // batch.
        batches[slot].add(positions, null, colors, texCoords);
    }

    public final void drawRange(int first, int count, short[] positions, short[] texCoords, int slot)
    {
        // Appends count vertices from index first, with no normals or colours.
        batches[slot].addChunk(positions, null, null, texCoords, first, count);
    }

    public final void drawModel(Unit unit)
    {
        // Models are only queued here; drawBase adds them to the scene after the base batches.
        models.addElement(unit);
    }

    public final void flush()
    {
        for (int i = 0; i < batches.length; i++)
        {
            if (batches[i] != null)
                batches[i].update();
        }
    }

    public final void drawBase(RenderBase base, Rotation xf)
    {
        drawBatches(base, xf, 0);
        for (int i = 0; i < models.size(); i++)
            ((Unit)models.elementAt(i)).addToScene(base);
    }

    public final void drawOverlay(RenderBase base, Rotation xf)
    {
        drawBatches(base, xf, 1);
    }

    private void drawBatches(RenderBase base, Rotation xf, int mode)
    {
        for (int i = 0; i < batches.length; i++)
        {
            // A batch whose mode is neither 0 nor 1 is never drawn.
            if (batches[i] != null && batches[i].mode == mode)
                base.renderMesh(batches[i], xf);
        }
    }
}
