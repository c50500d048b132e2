/*
 * Builds a camera view transform from an eye position, a forward direction and an up vector, and
 * keeps the M3G camera's perspective settings. Each look call runs computeLookAt, which writes
 * viewMatrix, rightAxis and lookAxis and copies the matrix into the holder's transform. getUpAxis,
 * getRightAxis and getForwardAxis read columns of viewMatrix, so they reflect the most recent look
 * call. snapshot hands the holder itself to a renderer, which reads the camera and transform from
 * it. setPerspective also fills the near-plane and aspect fields used for frustum work.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController extends OrientedVector
{
    /** The M3G camera together with the transform that places it. */
    public static final class CameraHolder
    {
        public Camera camera = new Camera();
        public Rotation transform = new Rotation();
    }

    public CameraHolder cameraHolder;
    public float[] viewMatrix = new float[16];
    public float[] rightAxis = new float[3];
    public float[] lookAxis = new float[3];
    /**
     * A single buffer shared by every controller; applyLookFromTo overwrites it on each call.
     */
    public static float[] scratchDirection = new float[3];

    /**
     * The target is used as a direction, not a point: the subtractions of 0 change nothing.
     * Forward is the normalized target, and the side vector is the normalized up after
     * rotateByOrientation. A zero target, or an up parallel to forward, makes a length zero, so
     * the divisions give non-finite values.
     */
    private void computeLookAt(Rotation transform, float[] eye, float[] target, float[] up)
    {
        float[] rotatedUp = rotateByOrientation(up);
        float len = (float)(1.0D / Math.sqrt((target[0] - 0.0F) * (target[0] - 0.0F) + (target[1] - 0.0F) * (target[1] - 0.0F) + (target[2] - 0.0F) * (target[2] - 0.0F)));
        float fx = (target[0] - 0.0F) * len;
        float fy = (target[1] - 0.0F) * len;
        float fz = (target[2] - 0.0F) * len;
        len = (float)(1.0D / Math.sqrt((rotatedUp[0] - 0.0F) * (rotatedUp[0] - 0.0F) + (rotatedUp[1] - 0.0F) * (rotatedUp[1] - 0.0F) + (rotatedUp[2] - 0.0F) * (rotatedUp[2] - 0.0F)));
        float sx = (rotatedUp[0] - 0.0F) * len;
        float sy = (rotatedUp[1] - 0.0F) * len;
        float sz = (rotatedUp[2] - 0.0F) * len;
        // Right is forward crossed with the given up, normalized. True up is then right crossed
        // with forward, which makes the three axes orthogonal even when the given up was not.
        float cx = fy * sz - fz * sy;
        float cy = fz * sx - fx * sz;
        float cz = fx * sy - fy * sx;
        len = (float)(1.0D / Math.sqrt(cx * cx + cy * cy + cz * cz));
        float rx = cx * len;
        float ry = cy * len;
        float rz = cz * len;
        rightAxis[0] = rx;
        rightAxis[1] = ry;
        rightAxis[2] = rz;
        // lookAxis keeps the rotated, normalized up as passed in, not the recomputed true up.
        lookAxis[0] = sx;
        lookAxis[1] = sy;
        lookAxis[2] = sz;
        float ux = ry * fz - rz * fy;
        float uy = rz * fx - rx * fz;
        float uz = rx * fy - ry * fx;
        // Row-major 4x4 layout, as Transform.set expects: column 0 is right, column 1 is true up,
        // column 2 is negated forward and column 3 is the eye position.
        viewMatrix[0] = rx;
        viewMatrix[1] = ux;
        viewMatrix[2] = -fx;
        viewMatrix[3] = eye[0];
        viewMatrix[4] = ry;
        viewMatrix[5] = uy;
        viewMatrix[6] = -fy;
        viewMatrix[7] = eye[1];
        viewMatrix[8] = rz;
        viewMatrix[9] = uz;
        viewMatrix[10] = -fz;
        viewMatrix[11] = eye[2];
        viewMatrix[12] = 0.0F;
        viewMatrix[13] = 0.0F;
        viewMatrix[14] = 0.0F;
        viewMatrix[15] = 1.0F;
        ((Transform)transform.getTransform()).set(viewMatrix);
    }

    private void applyLookAt(float[] eye, float[] target, float[] up)
    {
        computeLookAt(cameraHolder.transform, eye, target, up);
    }

    /**
     * The direction is point minus eye. For example, eye (0,0,5) and point (0,0,0) give (0,0,-5),
     * which normalizes to a forward of (0,0,-1).
     */
    private void applyLookFromTo(Rotation transform, float[] eye, float[] point, float[] up)
    {
        for (int i = 0; i < 3; i++)
            scratchDirection[i] = point[i] - eye[i];
        computeLookAt(transform, eye, scratchDirection, up);
    }

    public final void lookFromTo(float[] eye, float[] point, float[] up)
    {
        applyLookFromTo(cameraHolder.transform, eye, point, up);
    }

    /**
     * setPerspective receives fieldOfView as fovy, width / height as the aspect
     * ratio, then near and far. A height of 0 gives an infinite
     * aspect ratio.
     */
    public final void setPerspective(float near, float far, int fieldOfView, int width, int height)
    {
        // Sine over cosine of half of fieldOfView, e.g. 60 >> 1 = 30.
        float tanHalfFov = MathUtil.sin(fieldOfView >> 1) / MathUtil.cos(fieldOfView >> 1);
        nearDistance = near;
        farDistance = far;
        aspect = (float)width / height;
        // The near-plane half height is near times tanHalfFov, and the half width is that times
        // aspect. For example, a width of 240 and a height of 320 give an aspect of 0.75.
        nearHalfHeight = near * tanHalfFov;
        nearHalfWidth = nearHalfHeight * aspect;
        cameraHolder.camera.setPerspective(fieldOfView, (float)width / height, near, far);
    }

    public final Object snapshot()
    {
        // Returns the live holder rather than a copy, so later look calls change what a renderer
        // sees.
        return cameraHolder;
    }

    public final void getUpAxis(float[] out)
    {
        // The up axis is read from column 1 and renormalized.
        out[0] = viewMatrix[1];
        out[1] = viewMatrix[5];
        out[2] = viewMatrix[9];
        float len = (float)Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        out[0] /= len;
        out[1] /= len;
        out[2] /= len;
    }

    public final void getRightAxis(float[] out)
    {
        // The right axis is read from column 0 and renormalized.
        out[0] = viewMatrix[0];
        out[1] = viewMatrix[4];
        out[2] = viewMatrix[8];
        float len = (float)Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
        out[0] /= len;
        out[1] /= len;
        out[2] /= len;
    }

    public final void getForwardAxis(float[] out)
    {
        // Forward is the negated column 2. It is not renormalized, because computeLookAt already
        // wrote a unit vector there.
        out[0] = -viewMatrix[2];
        out[1] = -viewMatrix[6];
        out[2] = -viewMatrix[10];
    }

    public CameraController()
    {
        new Transform();
        // The holder has to exist before applyLookAt runs, because computeLookAt writes into its
        // transform. The starting view puts the eye at the origin, facing -Z, with Y up.
        cameraHolder = new CameraHolder();
        applyLookAt(new float[]
        {
            0.0F, 0.0F, 0.0F
        }, new float[]
        {
            0.0F, 0.0F, -1.0F
        }, new float[]
        {
            0.0F, 1.0F, 0.0F
        });
    }
}
