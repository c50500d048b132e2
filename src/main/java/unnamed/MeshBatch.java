/*
 * Uploads the vertices buffered by VertexBatch into M3G geometry split into chunks of 120
 * vertices, each with its own VertexBuffer, VertexArrays and TriangleStripArray. The constructor
 * sizes the chunks from capacity and derives a texture coordinate scale from the appearance's
 * texture. Callers then fill the batch and call update, which copies the filled vertices into as
 * many chunks as they need and records that number in RenderParts. getRenderable hands out that
 * RenderParts so the first count chunks can be drawn.
 */
package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class MeshBatch extends VertexBatch
{
  public float texScale = 1.0f;
  public VertexArray[] positionArrays;
  public VertexArray[] texCoordArrays;
  public RenderParts renderParts;
  public int defaultColor;

  private void init(final int mode, final Surface source, final int capacity) throws Exception
  {
    this.mode = mode;
    this.setSource(source);

    int maxTextureSize = 0;
    final Appearance appearance = (Appearance)this.source.getResource();
    if (appearance != null)
    {
      Texture2D texture;
      if ((texture = appearance.getTexture(0)) != null)
      {
        maxTextureSize = Math.max(texture.getImage().getWidth(), texture.getImage().getHeight());
      }
    }

    if (maxTextureSize > 0)
    {
      // Scales texel coordinates into the 0..1 range: a 256×128 texture gives texScale 1/256, so u
      // = 128 becomes 0.5. Without a texture the scale stays 1.
      this.texScale /= maxTextureSize;
    }

    this.capacity = capacity;

    // Stride is vertices per primitive: 3 for triangles, 4 for quads. Other modes keep the
    // inherited 3.
    if (this.mode == 0)
    {
      this.stride = 3;
    }
    else if (this.mode == 1)
    {
      this.stride = 4;
    }

    this.renderParts = new RenderParts();
    this.positions = new short[capacity * 3];
    this.texCoords = new short[capacity * 2];

    // One chunk per full 120 vertices, with at least one. The last chunk also takes the remainder,
    // so capacity 300 gives chunks of 120 and 180.
    int count = capacity / 120;

    if (count < 1)
    {
      count = 1;
    }

    System.out.println(count);

    // positionArrays must exist before verticesInChunk runs, because it reads their length.
    this.positionArrays = new VertexArray[count];
    this.texCoordArrays = new VertexArray[count];
    this.renderParts.vertexBuffers = new VertexBuffer[count];
    this.renderParts.indexBuffers = new IndexBuffer[count];

    for (int i = 0; i < count; ++i)
    {
      final int chunkVertices = this.verticesInChunk(i);
      // Each primitive becomes its own strip of stride vertices: a 3-strip draws one triangle and
      // a 4-strip draws two triangles forming a quad. Vertices beyond a whole multiple of stride
      // get no strip.
      final int[] strips = new int[chunkVertices / this.stride];

      for (int j = 0; j < strips.length; ++j)
      {
        strips[j] = this.stride;
      }

      this.renderParts.vertexBuffers[i] = new VertexBuffer();
      // The buffer takes the value defaultColor holds during construction; later changes to the
      // field do not reach it.
      this.renderParts.vertexBuffers[i].setDefaultColor(this.defaultColor);
      this.renderParts.indexBuffers[i] = new TriangleStripArray(0, strips);

      // Three and two short components per vertex, matching the layouts of positions and
      // texCoords.
      this.positionArrays[i] = new VertexArray(chunkVertices, 3, 2);
      this.texCoordArrays[i] = new VertexArray(chunkVertices, 2, 2);

      // Attaching the positions here makes getVertexCount report the chunk size, which update
      // relies on.
      this.renderParts.vertexBuffers[i].setPositions(this.positionArrays[i], 1.0f, null);

      Clock.tick();
    }
  }

  private static short[] scratch;

  private int verticesInChunk(final int chunkIndex)
  {
    // Every chunk but the last holds 120 vertices; the last holds whatever remains of capacity.
    if (chunkIndex + 1 < this.positionArrays.length)
    {
      return 120;
    }

    return this.capacity - chunkIndex * 120;
  }

  public final Object getRenderable()
  {
    return this.renderParts;
  }

  private void setSource(final Surface source)
  {
    this.source = null;
    this.source = source;
  }

  // copies the buffered vertices into the M3G arrays, chunk by chunk
  public final void update()
  {
    try
    {
      this.renderParts.count = 0;
      // The field baseIndex gets the number of whole primitives. With none, renderParts.count
      // stays 0 and nothing is drawn.
      this.baseIndex = this.count / this.stride;
      if (this.baseIndex < 1)
      {
        return;
      }
      if (this.positions == null || this.texCoords == null)
      {
        return;
      }

      // Chunks needed is count / 120 rounded up, but never more than the chunks allocated, since
      // the last one absorbs the remainder. With 3 chunks and count 250 the quotient is 2, and 240
      // < 250 raises it to 3; with only 2 chunks it stays 2.
      this.renderParts.count = this.count / 120;
      if (this.renderParts.count < 1)
      {
        this.renderParts.count = 1;
      }
      else if (this.renderParts.count < this.positionArrays.length)
      {
        if (this.renderParts.count * 120 < this.count)
        {
          ++this.renderParts.count;
        }
      }
      // This local baseIndex is the vertex offset into the buffered arrays, not the primitive
      // count above. currentVertex stays 0.
      int baseIndex = 0;
      int currentVertex = 0;

      if (this.renderParts.count > this.positionArrays.length)
      {
        this.renderParts.count = this.positionArrays.length;
      }

      for (int chunkIndex = 0; chunkIndex < this.renderParts.count; ++chunkIndex)
      {
        if (this.positionArrays[chunkIndex] == null || this.texCoordArrays[chunkIndex] == null)
        {
          continue;
        }

        int chunkVertices;
        if (this.positions == null || this.texCoords == null)
        {
          continue;
        }

        // A chunk takes its full size or only the vertices still left, whichever is less.
        final int vertexCount = this.renderParts.vertexBuffers[chunkIndex].getVertexCount();

        if (baseIndex + vertexCount > this.count)
        {
          chunkVertices = this.count - baseIndex;
        }
        else
        {
          chunkVertices = vertexCount;
        }

        // VertexArray.set reads from index 0 of the array it is given, so later chunks first copy
        // their slice into the shared static scratch, while chunk 0 can pass the arrays directly.
        // Positions are uploaded before texCoords overwrite scratch, and scratch sized for 3
        // shorts per vertex also fits the 2 used by texCoords.
        if (baseIndex > 0)
        {
          try
          {
            int requiredSize = chunkVertices * 3;
            if (scratch == null || requiredSize > scratch.length)
            {
              scratch = new short[requiredSize];
            }

            System.arraycopy(this.positions, baseIndex * 3, scratch, currentVertex, chunkVertices * 3);
            this.positionArrays[chunkIndex].set(0, chunkVertices, scratch);

            System.arraycopy(this.texCoords, baseIndex * 2, scratch, currentVertex, chunkVertices * 2);
            this.texCoordArrays[chunkIndex].set(0, chunkVertices, scratch);
          }
          catch (final Exception e)
          {
            // A failed chunk is logged and the loop goes on with the next one.
            DebugLog.logException(e);
            DebugLog.log(new StringBuffer().append("m3g flush: ").append(this.positions.length).append(":")
                             .append(this.texCoords.length).append("->").append(chunkVertices).toString());
            DebugLog.log("m3g flush 1");
          }
        }
        else
        {
          try
          {
            this.positionArrays[chunkIndex].set(0, chunkVertices, this.positions);
            this.texCoordArrays[chunkIndex].set(0, chunkVertices, this.texCoords);
          }
          catch (final Exception e)
          {
            DebugLog.logExceptionWithContext(e, " p ");

            DebugLog.log(new StringBuffer().append("m3g flush: ").append(this.positions.length).append(" : ")
                             .append(this.texCoords.length).append(" -> ").append(chunkVertices).toString());

            DebugLog.log("m3g flush 0");
          }
        }

        baseIndex += chunkVertices;

        // Leftover positions in a partly filled chunk are zeroed, so their fixed strips collapse
        // to a point instead of drawing stale vertices.
        if (chunkVertices < vertexCount)
        {
          int requiredSize = (vertexCount - chunkVertices) * 3;
          if (scratch == null || requiredSize > scratch.length)
          {
            scratch = new short[requiredSize];
          }

          for (int offset = 0; offset < requiredSize; ++offset)
          {
            scratch[offset] = 0;
          }

          this.positionArrays[chunkIndex].set(chunkVertices, vertexCount - chunkVertices,
                                              scratch);
        }

        // Arrays are reattached after each upload, and texScale maps the texture coordinates as
        // computed in init.
        this.renderParts.vertexBuffers[chunkIndex].setPositions(this.positionArrays[chunkIndex], 1.0f, null);
        this.renderParts.vertexBuffers[chunkIndex].setTexCoords(0, this.texCoordArrays[chunkIndex], this.texScale, null);
      }
    }
    catch (final Exception e)
    {
      // Any other failure leaves count at 0, so no chunk is drawn.
      this.renderParts.count = 0;
      DebugLog.logExceptionWithContext(e, "e");
    }
  }

  public MeshBatch(final int mode, final Surface source, final int capacity)
      throws Exception
  {
    this.init(mode, source, capacity);
  }

  /**
   * count says how many leading buffer pairs hold current data.
   */
  public static class RenderParts
  {
    public VertexBuffer[] vertexBuffers;
    public IndexBuffer[] indexBuffers;
    public int count;
  }
}
