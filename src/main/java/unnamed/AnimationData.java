package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimationData
{
    public int frameCount;
    public byte[] trackIds;
    public ArrayBank floatTracks;
    public ArrayBank objectTracks;
    private Object[][] valuesByTrack;
    private byte[][] keysByTrack;
    public byte defaultTrack;
    public int[] pathIndices;
    public boolean disabled;

    /**
     * Always false for the no-argument constructor (trackIds null) or while disabled.
     */
    public final boolean hasTrack(byte trackId)
    {
        if (trackIds != null && !disabled)
        {
            for (int i = 0; i < trackIds.length; i++)
            {
                if (trackIds[i] == trackId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Hands the value and key arrays of the first track with this id to the evaluator and returns
     * its result. Returns false when no track matches.
     */
    public final boolean evaluateTrack(byte trackId, ActionRunner evaluator)
    {
        if (trackIds != null && !disabled)
        {
            for (int i = 0; i < trackIds.length; i++)
            {
                if (trackIds[i] == trackId)
                    return evaluator.checkConditions(valuesByTrack[i], keysByTrack[i]);
            }
        }
        return false;
    }

    /**
     * No tracks are loaded, so lookups always miss. defaultTrack starts at 19.
     */
    public AnimationData()
    {
        disabled = false;
        defaultTrack = 19;
    }

    /**
     * Stream order: int frameCount, byte trackCount, then for each track its id, a keyframe
     * section and an array section for floatTracks, the same two sections for objectTracks, then
     * key/value entries. defaultTrack and the pathIndices array come last.
     */
    public AnimationData(DataInputStream input) throws IOException
    {
        disabled = false;
        frameCount = input.readInt();
        // Read as a signed byte, so a count above 127 is negative and the allocation below throws.
        byte trackCount = input.readByte();
        trackIds = new byte[trackCount];
        floatTracks = new ArrayBank(trackCount);
        objectTracks = new ArrayBank(trackCount);
        valuesByTrack = new Object[trackCount][];
        keysByTrack = new byte[trackCount][];
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++)
        {
            trackIds[trackIndex] = input.readByte();
            int floatFrameCount;
            // With a count of zero or less, this track's floatCubes and flagRows stay unset.
            // byteRows and objectRows are always allocated, possibly empty.
            if ((floatFrameCount = input.readInt()) > 0)
            {
                // Row 0 is a zero row in front of the read data, so a count of 3 gives rows 0..3
                // with file data in rows 1..3, 7 floats and one flag each.
                floatTracks.floatCubes[trackIndex] = new float[floatFrameCount + 1][7];
                floatTracks.flagRows[trackIndex] = new boolean[floatFrameCount + 1];
                floatTracks.floatCubes[trackIndex][0][6] = 0.0F;
                floatTracks.flagRows[trackIndex][0] = false;
                for (int frameIndex = 1; frameIndex < floatFrameCount + 1; frameIndex++)
                {
                    for (int comp = 0; comp < 7; comp++)
                        floatTracks.floatCubes[trackIndex][frameIndex][comp] = input.readFloat();
                    floatTracks.flagRows[trackIndex][frameIndex] = input.readBoolean();
                }
            }
            int arrayFrameCount = input.readInt();
            floatTracks.byteRows[trackIndex] = new byte[arrayFrameCount];
            floatTracks.objectRows[trackIndex] = new Object[arrayFrameCount];
            for (int arrayIndex = 0; arrayIndex < arrayFrameCount; arrayIndex++)
            {
                floatTracks.byteRows[trackIndex][arrayIndex] = input.readByte();
                floatTracks.objectRows[trackIndex][arrayIndex] = ArrayCodec.readArray2D(input);
            }
            int objectFrameCount;
            if ((objectFrameCount = input.readInt()) > 0)
            {
                objectTracks.floatCubes[trackIndex] = new float[objectFrameCount + 1][7];
                objectTracks.flagRows[trackIndex] = new boolean[objectFrameCount + 1];
                objectTracks.floatCubes[trackIndex][0][6] = 0.0F;
                objectTracks.flagRows[trackIndex][0] = false;
                for (int frameIndex = 1; frameIndex < objectFrameCount + 1; frameIndex++)
                {
                    for (int comp = 0; comp < 7; comp++)
                        objectTracks.floatCubes[trackIndex][frameIndex][comp] = input.readFloat();
                    objectTracks.flagRows[trackIndex][frameIndex] = input.readBoolean();
                }
            }
            int objectArrayFrameCount = input.readInt();
            objectTracks.byteRows[trackIndex] = new byte[objectArrayFrameCount];
            objectTracks.objectRows[trackIndex] = new Object[objectArrayFrameCount];
            for (int arrayIndex = 0; arrayIndex < objectArrayFrameCount; arrayIndex++)
            {
                objectTracks.byteRows[trackIndex][arrayIndex] = input.readByte();
                objectTracks.objectRows[trackIndex][arrayIndex] = ArrayCodec.readArray2D(input);
            }
            int entryCount = input.readInt();
            valuesByTrack[trackIndex] = new Object[entryCount];
            keysByTrack[trackIndex] = new byte[entryCount];
            for (int i = 0; i < entryCount; i++)
            {
                keysByTrack[trackIndex][i] = input.readByte();
                valuesByTrack[trackIndex][i] = ArrayCodec.readArray2D(input);
            }
        }
        defaultTrack = input.readByte();
        pathIndices = (int[])(int[])ArrayCodec.readArray1D(input);
    }
}
