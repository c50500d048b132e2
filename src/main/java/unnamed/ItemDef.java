/*
 * Holds one item definition read field by field from a stream, and loads its TriMesh on first use,
 * keeping it for later calls. readFrom must run before any flag accessor or getModel. The flag
 * array comes from ArrayCodec, so it must be encoded with the boolean tag or the cast fails.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemDef {
    public byte category;
    public byte kind;
    public String resourcePath;
    public boolean noModel;
    public boolean[] flags;
    private TriMesh cachedModel;

    public final boolean hasFlag7() { return flags[7]; }
    public final boolean isWater() { return flags[12]; }
    public final boolean hasFlag13() { return flags[13]; }
    public final boolean hasFlag6() { return flags[6]; }
    public final boolean hasFlag10() { return flags[10]; }
    public final boolean hasFlag11() { return flags[11]; }
    public final boolean hasFlag2() { return flags[2]; }
    public final boolean hasFlag3() { return flags[3]; }
    public final boolean hasFlag4() { return flags[4]; }
    public final boolean hasFlag0() { return flags[0]; }
    public final boolean hasFlag1() { return flags[1]; }
    public final boolean hasFlag9() { return flags[9]; }
    public final boolean hasFlag15() { return flags[15]; }

    public final void readFrom(DataInputStream stream) throws IOException {
        this.category = stream.readByte();
        this.flags = (boolean[]) ArrayCodec.readArray1D(stream);
        this.noModel = stream.readBoolean();
        this.kind = stream.readByte();
        this.resourcePath = stream.readUTF();
    }

    public final TriMesh getModel() {
        if (this.noModel) return null;
        // A null result from TriMesh.load leaves the cache empty, so the next call tries to load
        // again.
        if (this.cachedModel == null) {
            this.cachedModel = TriMesh.load(this.resourcePath);
        }
        return this.cachedModel;
    }
}
