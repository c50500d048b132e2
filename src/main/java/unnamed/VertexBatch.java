/*
 * Holds vertex data in fixed-size arrays with a fill count: 3 position shorts, 2 texture
 * coordinate shorts, 3 normal shorts and 4 color bytes per vertex. add and addChunk append at
 * count through appendVertices, and resetCount rewinds it. Subclasses upload the data in update
 * and expose it through getRenderable. A subclass must allocate positions and texCoords before
 * anything is appended; normals and colors are allocated on first use.
 */
package unnamed;

public abstract class VertexBatch
{
    public short[] positions;                       // the x,y,z of each vertex
    public int count;                               // number of vertices written
    public int mode = 0;                            // 0: triangles, 1: quads
    public byte[] colors;                           // rgba colors of each vertex

    public Surface source;                          // source providing the appearance
    public int capacity;                            // max number of vertices to contain
    public short[] normals;                         // x, y, z of the face normal
    public short[] texCoords;                       // u and v texture coordinates
    public int baseIndex = 0;                       // number of primitives in the batch
    public int stride = 3;                          // vertices per primitive

    // calling this resets vertex count
    public final void resetCount(int newCount)
    {
        this.count = newCount;
        // Positions past the new count are zeroed so that stale vertices cannot reappear; capacity
        // 10 with newCount 4 clears indices 12 to 29.
        for (int i = newCount * 3; i < this.capacity * 3; ++i)
        {
            this.positions[i] = 0;
        }
    }

    public final int appendVertices(final int start, final short[] newPositions, short[] newNormals, final byte[] newColors, final short[] newTexCoords, final int srcStart, final int amount)
    {
        // A batch that would overflow capacity copies nothing and returns -1; capacity 120, start
        // 118 and amount 3 fails.
        if (start + amount > this.capacity)
        {
            System.out.println("vertex full");
            return -1;
        }

        final int destIndex = start * 3;
        if (newPositions != null)
        {
            System.arraycopy(newPositions, srcStart * 3, this.positions, destIndex, amount * 3);
        }

        if (newTexCoords != null)
        {
            System.arraycopy(newTexCoords, srcStart * 2, this.texCoords, start * 2, amount * 2);
        }
        if (newNormals != null)
        {
            // One normal per triangle (amount shorts for amount vertices) is repeated for each of
            // its 3 vertices; amount 6 with 6 normal shorts widens to 18.
            if (this.mode == 0 && newNormals.length == amount)
            {
                final short[] widened = new short[newNormals.length * 3];
                for (int i = 0; i < widened.length; i += 9)
                {
                    final short nx = newNormals[i / 3];
                    final short ny = newNormals[i / 3 + 1];
                    final short nz = newNormals[i / 3 + 2];
                    widened[i] = nx;
                    widened[i + 1] = ny;
                    widened[i + 2] = nz;
                    widened[i + 3] = nx;
                    widened[i + 4] = ny;
                    widened[i + 5] = nz;
                    widened[i + 6] = nx;
                    widened[i + 7] = ny;
                    widened[i + 8] = nz;
                }
                newNormals = widened;
            }
            else if (this.mode == 1 && newNormals.length / 3 == amount / 4)
            {
                // In quad mode one normal per 4 vertices is repeated 4 times.
                final short[] widened = new short[newNormals.length * 4];
                for (int i = 0; i < widened.length; i += 12)
                {
                    final short nx = newNormals[i / 4];
                    final short ny = newNormals[i / 4 + 1];
                    final short nz = newNormals[i / 4 + 2];
                    widened[i] = nx;
                    widened[i + 1] = ny;
                    widened[i + 2] = nz;
                    widened[i + 3] = nx;
                    widened[i + 4] = ny;
                    widened[i + 5] = nz;
                    widened[i + 6] = nx;
                    widened[i + 7] = ny;
                    widened[i + 8] = nz;
                    widened[i + 9] = nx;
                    widened[i + 10] = ny;
                    widened[i + 11] = nz;
                }
                newNormals = widened;
            }
            // Normals are stored only when there is now exactly one per vertex; other sizes are
            // ignored.
            if (newNormals.length == amount * 3)
            {
                if (this.normals == null)
                {
                    this.normals = new short[this.positions.length];
                }
                System.arraycopy(newNormals, srcStart * 3, this.normals, destIndex, amount * 3);
            }
        }

        // Colors are copied only when newColors has 4 bytes for each vertex in newPositions.
        if (newColors != null && newColors.length * 3 == newPositions.length * 4)
        {
            if (this.colors == null)
            {
                this.colors = new byte[this.capacity * 4];
            }
            System.arraycopy(newColors, srcStart * 4, this.colors, start * 4, amount * 4);
        }

        return amount;
    }

    public final int addChunk(final short[] newPositions, final short[] newNormals, final byte[] newColors, final short[] newTexCoords, final int srcStart, final int amount)
    {
        int start;

        // On success start becomes the old count, the index of the first new vertex, and count
        // advances. On failure -1 is returned and count is unchanged; amount 0 returns 0 and adds
        // nothing.
        if ((start = this.appendVertices(this.count, newPositions, newNormals, newColors, newTexCoords, srcStart, amount)) > 0)
        {
            start = this.count;
            this.count += amount;
        }

        return start;
    }

    public final int add(final short[] newPositions, final short[] newNormals, final byte[] newColors, final short[] newTexCoords)
    {
        // Appends the whole arrays, taking the vertex count as newPositions.length / 3.
        return this.addChunk(newPositions, newNormals, newColors, newTexCoords, 0, newPositions.length / 3);
    }

    public abstract void update() throws Exception;

    public abstract Object getRenderable();
}
