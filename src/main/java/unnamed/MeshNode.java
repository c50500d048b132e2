/*
 * Wraps one node taken from an M3G file. Each file is loaded once and cached by path, together
 * with a name table read from a sibling .lang file. The node is found by looking up its name in
 * that table and passing the number to the World's find. onEvent animates the node at the
 * evaluator's time. setTarget takes the owner surface's resource as an Appearance and applies it
 * to the node, or to every Mesh under it when the node is a Group.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class MeshNode extends Scene
{
    /**
     * Shared by every MeshNode and keyed by file path. Nothing here removes entries.
     */
    public static Hashtable meshCache = new Hashtable();
    public Node node;

    /** A loaded .m3g file with its node-name table, cached per file path. */
    private static final class MeshFile
    {
        public Hashtable nameIndex;
        private Object3D[] objects;
        public World world;

        MeshFile(String filePath)
        {
            nameIndex = new Hashtable();
            try
            {
                // On failure the error is logged and objects stays null. world then stays null
                // too, and loadNode leaves node null.
                objects = Loader.load(filePath);
            }
            catch (Exception e)
            {
                DebugLog.logException(e);
                DebugLog.log(",meshFile");
            }
            if (objects != null)
            {
                // Scans from the end, so when the file holds several Worlds the last one is used.
                for (int objectIndex = objects.length - 1; objectIndex >= 0; objectIndex--)
                {
                    if (objects[objectIndex] instanceof World)
                    {
                        world = (World)objects[objectIndex];
                        break;
                    }
                }
            }

            // The extension is replaced: "scene.m3g" gives "scene.lang". A path with no '.' makes
            // substring throw.
            loadNames((new StringBuffer()).append(filePath.substring(0, filePath.lastIndexOf('.'))).append(".lang").toString());
        }

        public final int lookup(String nodeName)
        {
            int nodeIndex = -1;
            Integer index = (Integer)nameIndex.get(nodeName);
            if (index != null)
                nodeIndex = index.intValue();
            return nodeIndex;
        }

        private void loadNames(String nameFilePath)
        {
            String[] nameEntries = ResourceReader.readStringArray(nameFilePath);
            // Entries come in name/value pairs, and an odd trailing entry is ignored. The value
            // under the name "texture" is kept as a String. Every other value is parsed as an int,
            // and non-numeric text throws NumberFormatException. When a name repeats, the later
            // pair wins.
            int entryCount = nameEntries.length / 2;
            for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
            {
                if (nameEntries[entryIndex * 2].equals("texture"))
                {
                    nameIndex.put(nameEntries[entryIndex * 2], nameEntries[entryIndex * 2 + 1]);
                    continue;
                }
                int parsedIndex = Integer.parseInt(nameEntries[entryIndex * 2 + 1]);
                nameIndex.put(nameEntries[entryIndex * 2], new Integer(parsedIndex));
            }

        }
    }

    private void loadNode(String filePath, String nodeName)
    {
        MeshFile cacheEntry = (MeshFile)meshCache.get(filePath);
        if (cacheEntry == null)
        {
            cacheEntry = new MeshFile(filePath);
            meshCache.put(filePath, cacheEntry);
        }
        int nodeIndex;
        // An unknown name or a file without a World leaves node null.
        if ((nodeIndex = cacheEntry.lookup(nodeName)) < 0)
            return;
        World world;
        if ((world = cacheEntry.world) == null)
            return;
        try
        {
            // find matches M3G user IDs, so the number from the name table has to be a user ID
            // inside this World.
            node = (Node)world.find(nodeIndex);
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
            DebugLog.log(",LQMesh from file");
        }
    }

    public final Object getResult()
    {
        return node;
    }

    public final void onEvent(Action evaluator)
    {
        // This needs a loaded node; when loading failed, node is null here.
        node.animate(evaluator.currentTime);
    }

    private static void applyAppearance(Group group, Appearance appearance)
    {
        // Recursion reaches meshes at any depth. Only submesh 0 of each Mesh gets the appearance.
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            Node child = group.getChild(i);
            if (child instanceof Group)
                applyAppearance((Group)child, appearance);
            else
            if (child instanceof Mesh)
            {
                Mesh mesh = (Mesh)child;
                mesh.setAppearance(0, appearance);
            }
        }
    }

    public final void setTarget(Surface surface)
    {
        owner = null;
        owner = surface;
        try
        {
            if (node instanceof Group)
            {
                applyAppearance((Group)node, (Appearance)owner.getResource());
                return;
            }
            // Any node that is not a Group is assumed to be a Mesh. A null node or another node
            // type throws, and the exception is caught and logged below.
            Mesh mesh = (Mesh)node;
            mesh.setAppearance(0, (Appearance)owner.getResource());
            return;
        }
        catch (Exception e)
        {
            DebugLog.logException(e);
            DebugLog.log(",setAppr");
        }
    }

    public MeshNode(String filePath, String nodeName)
    {
        loadNode(filePath, nodeName);
    }
}
