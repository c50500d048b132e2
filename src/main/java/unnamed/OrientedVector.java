/*
 * Abstract base whose subclasses supply axis queries, a snapshot, perspective setup and look-at,
 * with a static helper remapping a vector by Viewport.rotation.
 */
package unnamed;

public abstract class OrientedVector {

    public float nearDistance, farDistance, aspect;
    public float nearHalfHeight, nearHalfWidth;

    public abstract void getForwardAxis(float[] out);

    public abstract void getRightAxis(float[] out);

    public abstract void getUpAxis(float[] out);

    public abstract Object snapshot();

    public abstract void setPerspective(float near, float far, int fieldOfView, int width, int height);

    public abstract void lookFromTo(float[] eye, float[] point, float[] up);

    /**
     * Returns the shared scratch array, overwritten by every call, so callers must copy it before
     * calling again. For (1,2,3), rotation 0 gives (-3,2,1), 1 gives (-1,-2,3), 2 gives (2,-1,3),
     * and any other value an unchanged copy.
     */
    public static float[] rotateByOrientation(float[] vect) {
        scratch[0] = vect[0];
        scratch[1] = vect[1];
        scratch[2] = vect[2];

        switch (Viewport.rotation) {
            case 0: {
                scratch[0] = -vect[2];
                scratch[2] = vect[0];
                break;
            }
            case 1: {
                scratch[0] = -vect[0];
                scratch[1] = -vect[1];
                break;
            }
            case 2: {
                scratch[0] = vect[1];
                scratch[1] = -vect[0];
                break;
            }
        }


        return scratch;
    }
    public static float[] scratch = new float[3];
}
