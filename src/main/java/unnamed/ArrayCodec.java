/*
 * Decodes typed arrays from a DataInput. Each array starts with a type tag byte, then one length
 * byte for 1D or a column byte and a row byte for 2D, then the elements row by row. Tags 0 to 5
 * give boolean, byte, short, int, float and String arrays, which are returned as Object for the
 * caller to cast. Tag 4 consumes its floats and returns null, and an unknown tag consumes only the
 * header and returns null.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;

public final class ArrayCodec {
    public static boolean isControllable(byte kind) { return kind == 19; }
    public static boolean isSpecialPair(byte kind) { return kind == 5 || kind == 7; }

    /**
     * Lengths are signed bytes, so values above 127 read as negative and the allocation throws
     * NegativeArraySizeException; e.g. tag 2 with length 3 reads six more bytes.
     */
    public static Object readArray1D(DataInput in) throws IOException {
        byte type = in.readByte();
        byte length = in.readByte();
        switch (type) {
            case 0:
                boolean[] boolArr = new boolean[length];
                for (int i = 0; i < length; i++) boolArr[i] = in.readBoolean();
                return boolArr;
            case 1:
                byte[] byteArr = new byte[length];
                in.readFully(byteArr);
                return byteArr;
            case 2:
                short[] shortArr = new short[length];
                for (int i = 0; i < length; i++) shortArr[i] = in.readShort();
                return shortArr;
            case 3:
                int[] intArr = new int[length];
                for (int i = 0; i < length; i++) intArr[i] = in.readInt();
                return intArr;
            case 4:
                // float arrays are consumed from the stream but not returned
                float[] floatArr = new float[length];
                for (int i = 0; i < length; i++) floatArr[i] = in.readFloat();
                // Breaking to the null return still leaves the stream past the 4 * length float
                // bytes, so the next field is read from the right place.
                break;
            case 5:
                String[] strArr = new String[length];
                for (int i = 0; i < length; i++) strArr[i] = in.readUTF();
                return strArr;
            default:
                break;
        }
        return null;
    }

    /**
     * Columns come before rows in the header, while the result is indexed [row][col]; e.g. tag 3
     * with cols 2 and rows 3 reads six ints, 24 bytes.
     */
    public static Object readArray2D(DataInput in) throws IOException {
        byte type = in.readByte();
        byte cols = in.readByte();
        byte rows = in.readByte();
        switch (type) {
            case 0: {
                boolean[][] arr = new boolean[rows][cols];
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) arr[r][c] = in.readBoolean();
                return arr;
            }
            case 1: {
                byte[][] arr = new byte[rows][cols];
                for (int r = 0; r < rows; r++)
                    in.readFully(arr[r]);
                return arr;
            }
            case 2: {
                short[][] arr = new short[rows][cols];
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) arr[r][c] = in.readShort();
                return arr;
            }
            case 3: {
                int[][] arr = new int[rows][cols];
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) arr[r][c] = in.readInt();
                return arr;
            }
            case 4: {
                // float arrays are consumed from the stream but not returned
                float[][] arr = new float[rows][cols];
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) arr[r][c] = in.readFloat();
                break;
            }
            case 5: {
                String[][] arr = new String[rows][cols];
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++) arr[r][c] = in.readUTF();
                // Each string is a 2-byte length followed by modified UTF-8 bytes, the form that
                // writeUTF produces.
                return arr;
            }
            default:
                break;
        }
        return null;
    }
}
