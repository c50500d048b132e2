// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private short[] values;
    private int componentCount;

    /**
     * componentSize is ignored and the values are always shorts; M3G also allows bytes.
     */
    public VertexArray(int numVertices, int numComponents, int componentSize)
    {
        values = new short[numVertices * numComponents];
        componentCount = numComponents;
    }

    public int getVertexCount()
    {
        return values.length / componentCount;
    }

    public void set(int firstVertex, int numVertices, short[] values)
    {
        System.arraycopy(values, 0, this.values, firstVertex * componentCount, numVertices * componentCount);
    }
}
