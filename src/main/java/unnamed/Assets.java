/*
 * Factory methods that return the concrete classes behind Rotation, OrientedVector, Surface, Scene
 * and ActionSet, so callers work with the abstract types only; toFixed rounds a float through
 * MathUtil.round.
 */
package unnamed;

public final class Assets
{
    public static Rotation newTransform()
    {
        return new Rotation();
    }

    public static OrientedVector createView()
    {
        return new CameraController();
    }

    public static Surface loadSurface(int shading, String texturePath, int textureLayer, int blendMode, int culling)
    {
        return new TexturedSurface(shading, texturePath, textureLayer, blendMode, culling);
    }

    public static Scene loadScene(String filePath, String nodeName)
    {
        return new MeshNode(filePath, nodeName);
    }

    public static ActionSet openLang(String manifestPath)
    {
        return new SpriteSheetTable(manifestPath);
    }

    public static short toFixed(float value)
    {
        // The cast keeps the low 16 bits, so results outside -32768..32767 wrap around.
        return (short) MathUtil.round(value);
    }

    /** Called by every Scene on construction; nothing to prepare in this build. */
    public static void initScene()
    {
    }
}
