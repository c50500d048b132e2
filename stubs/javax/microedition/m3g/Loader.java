// Stand-in for the JSR-184 (M3G) API, with only the members this game calls; a renderer is not rebuilt.
// load() does not read M3G files. It reads a stand-in .mesh format (big-endian, DataInputStream):
//   short count, then count ints, each a userID.
// It returns { World }, the World holding one empty Group per userID, so that World.find(userID)
// answers for the ids a model's .lang file names. An absent resource throws IOException.
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader
{
    public static Object3D[] load(String name) throws IOException
    {
        // The stand-in lives on the host's classpath beside the game's resources.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        DataInputStream data = new DataInputStream(in);
        World world = new World();
        for (int i = data.readShort(); i > 0; i--)
        {
            Group node = new Group();
            node.setUserID(data.readInt());
            world.addChild(node);
        }
        data.close();
        return new Object3D[] {world};
    }
}
