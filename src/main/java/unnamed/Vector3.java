package unnamed;

public final class Vector3
{
  public float x;    // x coordinate of the vector
  public float y;    // y coordinate of the vector
  public float z;    // z coordinate of the vector

  /**
   * A shared scratch array, so concurrent transform calls overwrite each other's matrix.
   */
  private static float[] tmpMatrix = new float[16];  // temporary 4x4 matrix

  // sets the components of the vector
  public final void set(final float x, final float y, final float z)
  {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  // rotates vector using rotation matrix
  public final void transform(final Rotation rot)
  {
    // The originals are saved because each new component uses all three.
    final float oldX = this.x;
    final float oldY = this.y;
    final float oldZ = this.z;
    rot.getMatrix(tmpMatrix);
    // Only the upper-left 3x3 is read, in row-major order. Elements 3, 7 and 11 are ignored, so
    // any translation has no effect.
    this.x = oldX * tmpMatrix[0] + oldY * tmpMatrix[1] + oldZ * tmpMatrix[2];
    this.y = oldX * tmpMatrix[4] + oldY * tmpMatrix[5] + oldZ * tmpMatrix[6];
    this.z = oldX * tmpMatrix[8] + oldY * tmpMatrix[9] + oldZ * tmpMatrix[10];
  }

  public final String toString()
  {
    return new StringBuffer().append("[").append(this.x).append(", ").append(this.y).append(", ").append(this.z).append("]")
        .toString();
  }
}
