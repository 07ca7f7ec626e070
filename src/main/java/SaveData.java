/*
 * Builds save data in one static buffer (allocate, then writeByte/writeInt in big-endian order,
 * then getBuffer) and passes byte arrays to and from RecordReader under GameScreen.STORE_NAME. A
 * write failure is only printed, and a read failure reads as a missing record.
 */
import engine.data.io.RecordReader;

/** The saved game in RecordStore "jmd": record 1 the game, record 2 the bought flags. */
public class SaveData {
    private static byte[] buffer;
    private static int position;

    public static void reset() {
        buffer = null;
        position = 0;
    }

    public static void allocate(int size) {
        buffer = new byte[size];
        position = 0;
    }

    public static void writeByte(byte value) {
        buffer[position++] = value;
    }

    public static void writeInt(int value) {
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public static byte[] getBuffer() {
        return buffer;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        // Only b0 keeps its sign; the other bytes are masked to 0..255, so the bytes 0x00 0x00
        // 0x01 0xFF give 256 + 255 = 511.
        return (b0 << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
    }

    public static void writeRecord(byte[] data, byte record) {
        try {
            RecordReader.writeRecord(GameScreen.STORE_NAME, record, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The record, at least size bytes long; a missing record reads as a buffer whose byte 0 is -1. */
    public static byte[] readRecord(byte record, int size) {
        byte[] data = null;
        try {
            data = RecordReader.readRecord(GameScreen.STORE_NAME, record);
        } catch (Exception e) {
        }
        // At least one byte, so the -1 marker fits even when size is 0; a stored record longer
        // than size keeps its full length.
        byte[] result = new byte[Math.max(size, data == null ? 1 : data.length)];
        if (data == null) {
            result[0] = -1;
        } else {
            System.arraycopy(data, 0, result, 0, data.length);
        }
        return result;
    }
}
