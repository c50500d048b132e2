/*
 * Keeps int counters in MIDP record stores, one store per key name, with each value held as four
 * big-endian bytes in record 1. saveCount encodes and writes; loadCount reads and decodes and
 * gives 0 when no record can be read. Every write and read opens the store, creating it if it is
 * missing, and closes it in finally, using the static store field for the handle.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
    public static RecordStore store = null;
    public static String countKey0 = "Count0";
    public static String countKey1 = "Count1";
    public static String countKey2 = "Count2";
    public static String countKey3 = "Count3";
    public static String countKey4 = "Count4";

    public static void saveCount(String key, int value) {
        byte[] data;
        if ((data = intToBytes(value)) != null) {
            writeRecord(key, data);
            System.out.println(new StringBuffer().append("Sms***&&&    ").append(value).toString());
        }
    }


    public static int loadCount(String key) {
        byte[] data;
        if ((data = readRecord(key)) != null) {
            System.out.println(new StringBuffer().append("Sms***&&&    ").append(bytesToInt(data, 0)).toString());
            // The record must hold at least four bytes; shorter data makes bytesToInt throw
            // ArrayIndexOutOfBoundsException.
            return bytesToInt(data, 0);
        }
        return 0;
    }

    /**
     * Most significant byte first, e.g. 258 becomes {0, 0, 1, 2}.
     */
    private static byte[] intToBytes(int value) {
        byte[] bytes = new byte[]{0, 0, 0, 0};
        bytes[0] = (byte) (0xFF & (value >> 24));
        bytes[1] = (byte) (0xFF & (value >> 16));
        bytes[2] = (byte) (0xFF & (value >> 8));
        bytes[3] = (byte) (0xFF & (value >> 0));
        return bytes;
    }

    /**
     * Each mask drops the sign bits that a negative byte spreads when shifted, e.g. byte -1
     * shifted by 8 is 0xFFFFFF00 and masks to 0xFF00; {0, 0, 1, 2} gives 258.
     */
    private static int bytesToInt(byte[] data, int offset) {
        int value = 0;
        value += (~0xFFFFFF & (data[offset] << 24));
        value += (0xFF0000 & (data[offset + 1] << 16));
        value += (0xFF00 & (data[offset + 2] << 8));
        value += (0xFF & (data[offset + 3] << 0));
        return value;
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() < 1) {
                // A new store gets an empty record first, which takes ID 1, so setRecord(1) has a
                // record to replace.
                store.addRecord(null, 0, 0);
            }
            store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static byte[] readRecord(String name) {
        try {
            // Opening with true creates a missing store, so reading an unknown key leaves an empty
            // store behind and returns null.
            store = RecordStore.openRecordStore(name, true);
            if (store == null || store.getNumRecords() < 1) {
                return null;
            }
            byte[] data = store.getRecord(1);
            return data;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
