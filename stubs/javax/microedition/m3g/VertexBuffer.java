// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    private VertexArray positions;

    /**
     * Scale and bias are ignored; only the array is kept.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
    }

    public void setDefaultColor(int argb)
    {
    }

    public int getVertexCount()
    {
        return positions == null ? 0 : positions.getVertexCount();
    }
}
