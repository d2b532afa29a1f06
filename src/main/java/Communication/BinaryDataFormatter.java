/*
 * Packs Short and Long values little-endian into a byte array, starting at index 0.
 */
package Communication;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryDataFormatter {
    /**
     * Writes the values little-endian, one after another, from the start of target.
     */
    public void SerializeToArray(byte[] target, Object... values) {
        ByteBuffer buffer = ByteBuffer.wrap(target).order(ByteOrder.LITTLE_ENDIAN);
        for (Object value : values) {
            if (value instanceof Short) {
                buffer.putShort((Short) value);
            } else if (value instanceof Long) {
                buffer.putLong((Long) value);
            } else {
                // A null value lands here too, and bytes already written stay in target. A target
                // that is too small makes ByteBuffer throw BufferOverflowException. Example:
                // ((short) 1, 2L) fills ten bytes.
                throw new IllegalArgumentException("Unsupported type: " + value);
            }
        }
    }
}
