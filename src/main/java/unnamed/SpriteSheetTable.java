/*
 * Reads a manifest into entries, keyed by frame name, and replaces any table built before. The
 * first two lines are the atlas width and height, followed by name, left and right triples.
 */
package unnamed;

import java.util.Hashtable;

public final class SpriteSheetTable extends ActionSet
{
    public SpriteSheetTable(String manifestPath)
    {
        parseFrames(manifestPath);
    }

    private void parseFrames(String manifestPath)
    {
        if (entries != null)
        {
            entries.clear();
            entries = null;
        }
        entries = new Hashtable();
        String[] lines = ResourceReader.readStringArray(manifestPath);
        // The two header lines do not change the count: 2 + 3n lines divided by 3 gives n. For
        // example, 11 lines give 3 entries.
        int entryCount = lines.length / 3;
        int atlasWidth = Integer.parseInt(lines[0]);
        int atlasHeight = Integer.parseInt(lines[1]);
        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
        {
            String frameName = lines[2 + entryIndex * 3];
            int left = Integer.parseInt(lines[2 + entryIndex * 3 + 1]);
            int right = Integer.parseInt(lines[2 + entryIndex * 3 + 2]);
            int frameWidth = right - left;
            // For example, a 256 by 128 atlas gives an aspect of 2.0. A right of 40 then becomes
            // 80, and the last argument becomes 2.
            float aspect = (float)atlasWidth / atlasHeight;
            Action frame = new Action(left, (int)(right * aspect), frameWidth, (int)aspect);
            entries.put(frameName, frame);
        }

    }
}
