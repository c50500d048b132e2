/*
 * Float-to-int rounding half away from zero, and sine and cosine of whole degrees returned as
 * floats.
 */
package unnamed;

public final class MathUtil
{
    // Rounds half away from zero.
    public static int round(final float value) {
        return (int)(value + ((value >= 0.0f) ? 0.5f : -0.5f));
    }

    public static float sin(int degrees) {
        return (float)Math.sin(Math.toRadians(degrees));
    }

    public static float cos(int degrees) {
        return (float)Math.cos(Math.toRadians(degrees));
    }
}
