/*
 * Loads a table of strings from a resource: a flag byte, a short count, then each string either as
 * readUTF data when the flag is positive or as a short length and raw bytes decoded with the
 * default charset. Resources are opened through java.lang.System's Class, looked up once and kept
 * in systemClass. A failure is printed and gives null, or a partly filled array when it comes
 * after the count.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceReader {
    
    public static String[] readStringArray(String name) {
        String[] strings = null;
        int count;
        DataInputStream stream = null;
        Class cls = null;
        try {
            cls = systemClass == null ? (systemClass = classForName("java.lang.System")) : systemClass;
            stream = new DataInputStream(cls.getResourceAsStream(name));
            boolean ascii = stream.readByte() > 0;
            count = stream.readShort();
            strings = new String[count];
            if (ascii) {
                for (int i = 0; i < count; i++) {
                    strings[i] = stream.readUTF();
                }
            } else {
                for (int i = 0; i < count; i++) {
                    strings[i] = readString(stream);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (Exception ioe) {
            }
        }
        return strings;
    }
    public static Class systemClass;

    private static String readString(DataInputStream is) {
        byte[] buffer = null;
        try {
            buffer = new byte[is.readShort()];
            is.readFully(buffer);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return new String(buffer);
    }

    /**
     * Returns null for the two listed names without loading them; any other missing class becomes
     * NoClassDefFoundError.
     */
    private static Class classForName(String name) {
        try {

            return (name.equals("XMessage") || name.equals("XConnection")) ? null : Class.forName(name);

        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
