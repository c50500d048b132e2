/*
 * Decodes a texture from a stream: width, height, an optional alpha table with one index per
 * pixel, then either an int palette with one index byte per pixel or raw 4-byte pixels. rgb holds
 * 4 bytes per pixel when alpha is present, the fourth being that pixel's alphaTable entry, and 3
 * otherwise. The constructor decodes at once; any exception is logged and leaves the fields as far
 * as they were filled.
 */
package unnamed;

import java.io.DataInputStream;

public final class TextureData {

    public int width;
    public int height;
    public byte[] indices;
    public byte[] rgb;
    public int[] palette;
    public byte[] alpha;

    public TextureData(DataInputStream dis) {
        readTexture(dis);
    }

    /**
     * Reads width, height, alpha and rgb values from the given
     * DataInputStream.
     */
    private void readTexture(DataInputStream dis) {
        try {
            short count = 0;
            byte[] alphaTable = null;
            width = dis.readShort();
            height = dis.readShort();
            boolean hasAlpha = (dis.readByte() > 0);
            if (hasAlpha) {
                count = dis.readShort();
                alphaTable = new byte[count];
                for (int i = 0; i < count; i++) {
                    alphaTable[i] = dis.readByte();
                }
                // per-pixel indices into alphaTable
                alpha = new byte[width * height];
                for (int i = 0; i < alpha.length; i++) {
                    int c = dis.readUnsignedByte();//-128..127 - 0..255
                    alpha[i] = (byte) c;
                }
            }
            boolean hasPalette = dis.readByte() > 0;
            if (hasPalette) {
                count = dis.readShort();
                palette = new int[count];
                int i;
                for (i = 0; i < count; i++) {
                    int v = dis.readInt();
                    palette[i] = v;
                }
                indices = new byte[width * height];
                if (alpha != null) {
                    rgb = new byte[width * height * 4];
                    for (i = 0; i < width * height; i++) {
                        final int c;
                        indices[i] = (byte) (c = dis.readUnsignedByte());
                        // Entries split high byte first: 0x00FF8040 gives 0xFF, 0x80, 0x40; bits
                        // above 23 fall away in the byte cast.
                        rgb[i * 4 + 0] = (byte) (palette[c] >> 16);
                        rgb[i * 4 + 1] = (byte) ((palette[c] >> 8) & 0xff);
                        rgb[i * 4 + 2] = (byte) ((palette[c] >> 0) & 0xff);
                        // Masking with 0xff keeps indices 128 to 255 from going negative.
                        rgb[i * 4 + 3] = alphaTable[alpha[i] & 0xff];
                    }
                } else { // no alpha
                    rgb = new byte[width * height * 3];
                    for (i = 0; i < width * height; i++) {
                        final int c;
                        indices[i] = (byte) (c = dis.readUnsignedByte());
                        rgb[i * 3 + 0] = (byte) (palette[c] >> 16);
                        rgb[i * 3 + 1] = (byte) ((palette[c] >> 8) & 0xff);
                        rgb[i * 3 + 2] = (byte) ((palette[c] >> 0) & 0xff);
                    }

                }
            } else { // no palette
                if (alpha != null) {
                    byte[] buffer = new byte[width * height * 4];
                    dis.readFully(buffer, 0, buffer.length);
                    rgb = new byte[buffer.length];
                    System.arraycopy(buffer, 0, rgb, 0, rgb.length);

                    // Swaps bytes 0 and 2 of each pixel, reversing the order of the colour bytes,
                    // and overwrites byte 3 with the pixel's alpha table entry.
                    for (int i = 0; i < rgb.length; i += 4) {
                        byte t = rgb[i + 0];
                        rgb[i + 0] = rgb[i + 2];
                        rgb[i + 2] = t;
                        rgb[i + 3] = alphaTable[alpha[i / 4] & 0xff];
                    }

                } else {
                    // Four bytes are read per pixel but three kept, in reversed order; byte 3 of
                    // each source pixel is dropped.
                    byte[] buffer = new byte[width * height * 4];
                    dis.readFully(buffer, 0, buffer.length);
                    rgb = new byte[width * height * 3];
                    for (int i = 0; i < width * height; i++) {
                        rgb[i * 3 + 0] = buffer[i * 4 + 2];
                        rgb[i * 3 + 1] = buffer[i * 4 + 1];
                        rgb[i * 3 + 2] = buffer[i * 4 + 0];
                    }
                }

            }

        } catch (Exception e) {
            DebugLog.logException(e);
            DebugLog.log("buffered texture");
        }

    }

    public final boolean hasAlpha() {
        return alpha != null;
    }
}
