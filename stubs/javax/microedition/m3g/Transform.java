// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
// The 4x4 float matrix math is real: row-major, column vectors, as in M3G.
package javax.microedition.m3g;

public class Transform
{
    private float[] m = new float[16];

    public Transform()
    {
        setIdentity();
    }

    public void setIdentity()
    {
        for (int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
    }

    public void set(Transform transform)
    {
        set(transform.m);
    }

    public void set(float[] matrix)
    {
        // A short array throws ArrayIndexOutOfBoundsException here, not M3G's
        // IllegalArgumentException.
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix)
    {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform)
    {
        postMultiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz)
    {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    /** angle in degrees, counter-clockwise about the axis (ax, ay, az), which need not be unit length. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        // A zero axis yields NaN entries here, where M3G throws IllegalArgumentException for a
        // nonzero angle.
        float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        float x = ax / len, y = ay / len, z = az / len;
        float c = (float)Math.cos(Math.toRadians(angle)), s = (float)Math.sin(Math.toRadians(angle)), t = 1.0F - c;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    private void postMultiply(float[] b)
    {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += m[i * 4 + k] * b[k * 4 + j];
        m = r;
    }
}
