/*
 * Holds one M3G Transform and a scratch Transform: every rotate or translate builds its single
 * operation in step, multiplies the current matrix onto it and copies the product back.
 */
package unnamed;

import javax.microedition.m3g.Transform;

/**
 * An M3G Transform built up in world order: each operation applies after what is already there
 * (it pre-multiplies), so reset, rotateX, rotateZ, translate stands a model up, yaws it, then
 * places it.
 */
public final class Rotation
{
    private Transform transform = new Transform();
    /**
     * Scratch matrix reused by every call, so no Transform is allocated per operation.
     */
    private Transform step = new Transform();

    public final Object getTransform()
    {
        return transform;
    }

    /** Row-major, 16 floats. */
    public final void getMatrix(float[] matrix)
    {
        transform.get(matrix);
    }

    public final void identity()
    {
        transform.setIdentity();
    }

    public final void rotateX(float degrees)
    {
        rotate(degrees, 1.0F, 0.0F, 0.0F);
    }

    public final void rotateY(float degrees)
    {
        rotate(degrees, 0.0F, 1.0F, 0.0F);
    }

    public final void rotateZ(float degrees)
    {
        rotate(degrees, 0.0F, 0.0F, 1.0F);
    }

    public final void translate(float x, float y, float z)
    {
        step.setIdentity();
        step.postTranslate(x, y, z);
        applyStep();
    }

    private void rotate(float degrees, float x, float y, float z)
    {
        step.setIdentity();
        step.postRotate(degrees, x, y, z);
        applyStep();
    }

    private void applyStep()
    {
        // step becomes step × transform, so the new operation acts after the old ones:
        // translate(5, 0, 0) followed by rotateZ(90) moves the origin to (0, 5, 0).
        step.postMultiply(transform);
        transform.set(step);
    }
}
