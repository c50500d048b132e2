package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class AnimationData
{
    public int id;
    public byte[] eventIds;
    public ArrayBank thenScripts;
    public ArrayBank elseScripts;
    private Object[][] conditionArgs;
    private byte[][] conditionOps;
    public byte kind;
    public int[] params;
    public boolean disabled;

    /**
     * Always false for the no-argument constructor (eventIds null) or while disabled.
     */
    public final boolean hasEvent(byte eventId)
    {
        if (eventIds != null && !disabled)
        {
            for (int i = 0; i < eventIds.length; i++)
            {
                if (eventIds[i] == eventId)
                    return true;
            }
        }
        return false;
    }

    /**
     * Hands the condition arguments and op codes of the first event with this id to the evaluator
     * and returns its result. Returns false when no event matches.
     */
    public final boolean evaluateEvent(byte eventId, ActionRunner evaluator)
    {
        if (eventIds != null && !disabled)
        {
            for (int i = 0; i < eventIds.length; i++)
            {
                if (eventIds[i] == eventId)
                    return evaluator.checkConditions(conditionArgs[i], conditionOps[i]);
            }
        }
        return false;
    }

    /**
     * No events are loaded, so lookups always miss. kind starts at 19.
     */
    public AnimationData()
    {
        disabled = false;
        kind = 19;
    }

    /**
     * Stream order: int id, byte eventCount, then for each event its id, a camera path section and
     * an op section for thenScripts, the same two sections for elseScripts, then the
     * conditions. kind and the params array come last.
     */
    public AnimationData(DataInputStream input) throws IOException
    {
        disabled = false;
        id = input.readInt();
        // Read as a signed byte, so a count above 127 is negative and the allocation below throws.
        byte eventCount = input.readByte();
        eventIds = new byte[eventCount];
        thenScripts = new ArrayBank(eventCount);
        elseScripts = new ArrayBank(eventCount);
        conditionArgs = new Object[eventCount][];
        conditionOps = new byte[eventCount][];
        for (int eventIndex = 0; eventIndex < eventCount; eventIndex++)
        {
            eventIds[eventIndex] = input.readByte();
            int thenPathLength;
            // With a count of zero or less, this event's cameraPaths and pathFlags stay unset.
            // opCodes and opArgs are always allocated, possibly empty.
            if ((thenPathLength = input.readInt()) > 0)
            {
                // Row 0 is a zero row in front of the read data, so a count of 3 gives rows 0..3
                // with file data in rows 1..3, 7 floats and one flag each.
                thenScripts.cameraPaths[eventIndex] = new float[thenPathLength + 1][7];
                thenScripts.pathFlags[eventIndex] = new boolean[thenPathLength + 1];
                thenScripts.cameraPaths[eventIndex][0][6] = 0.0F;
                thenScripts.pathFlags[eventIndex][0] = false;
                for (int frameIndex = 1; frameIndex < thenPathLength + 1; frameIndex++)
                {
                    for (int comp = 0; comp < 7; comp++)
                        thenScripts.cameraPaths[eventIndex][frameIndex][comp] = input.readFloat();
                    thenScripts.pathFlags[eventIndex][frameIndex] = input.readBoolean();
                }
            }
            int thenOpCount = input.readInt();
            thenScripts.opCodes[eventIndex] = new byte[thenOpCount];
            thenScripts.opArgs[eventIndex] = new Object[thenOpCount];
            for (int opIndex = 0; opIndex < thenOpCount; opIndex++)
            {
                thenScripts.opCodes[eventIndex][opIndex] = input.readByte();
                thenScripts.opArgs[eventIndex][opIndex] = ArrayCodec.readArray2D(input);
            }
            int elsePathLength;
            if ((elsePathLength = input.readInt()) > 0)
            {
                elseScripts.cameraPaths[eventIndex] = new float[elsePathLength + 1][7];
                elseScripts.pathFlags[eventIndex] = new boolean[elsePathLength + 1];
                elseScripts.cameraPaths[eventIndex][0][6] = 0.0F;
                elseScripts.pathFlags[eventIndex][0] = false;
                for (int frameIndex = 1; frameIndex < elsePathLength + 1; frameIndex++)
                {
                    for (int comp = 0; comp < 7; comp++)
                        elseScripts.cameraPaths[eventIndex][frameIndex][comp] = input.readFloat();
                    elseScripts.pathFlags[eventIndex][frameIndex] = input.readBoolean();
                }
            }
            int elseOpCount = input.readInt();
            elseScripts.opCodes[eventIndex] = new byte[elseOpCount];
            elseScripts.opArgs[eventIndex] = new Object[elseOpCount];
            for (int opIndex = 0; opIndex < elseOpCount; opIndex++)
            {
                elseScripts.opCodes[eventIndex][opIndex] = input.readByte();
                elseScripts.opArgs[eventIndex][opIndex] = ArrayCodec.readArray2D(input);
            }
            int conditionCount = input.readInt();
            conditionArgs[eventIndex] = new Object[conditionCount];
            conditionOps[eventIndex] = new byte[conditionCount];
            for (int i = 0; i < conditionCount; i++)
            {
                conditionOps[eventIndex][i] = input.readByte();
                conditionArgs[eventIndex][i] = ArrayCodec.readArray2D(input);
            }
        }
        kind = input.readByte();
        params = (int[])ArrayCodec.readArray1D(input);
    }
}
