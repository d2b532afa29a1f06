/*
 * A process-wide singleton that allocates copy buffers in whole 2 MiB units, on the heap for
 * common buffers and direct for native ones. It records each buffer's owner in an identity map.
 * Free and FreeAll only drop those records. Every map access holds the instance lock.
 */
package Common.Buffers;

import Common.CopyBufferAllocationException;

import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands out copy buffers in units of 2 MiB and remembers each buffer's owner until it is freed.
 */
public class CopyBufferManager {
    public static final int UNIT_SIZE = 2 * 1024 * 1024;

    private static final CopyBufferManager __Instance = new CopyBufferManager();

    private final Map<CopyBuffer, Object> __Owners = new IdentityHashMap<>();

    public static CopyBufferManager Instance() {
        return __Instance;
    }

    public CopyBuffer AllocateCommonBuffer(int count, Object owner) throws CopyBufferAllocationException {
        return Allocate(count, owner, false);
    }

    /**
     * A direct buffer, which native code can reach without a copy.
     */
    public CopyBuffer AllocateNativeBuffer(int count, Object owner, int channelUniqueIndex)
            throws CopyBufferAllocationException {
        return Allocate(count, owner, true);
    }

    private synchronized CopyBuffer Allocate(int count, Object owner, boolean isNative)
            throws CopyBufferAllocationException {
        try {
            // Example: count 3 gives 6,291,456 bytes. Count 1024 overflows int, and a negative
            // count makes allocate reject the size; both surface as CopyBufferAllocationException.
            // Count 0 gives an empty buffer.
            int capacity = Math.multiplyExact(count, UNIT_SIZE);
            CopyBuffer buffer = new CopyBuffer(
                    isNative ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity), isNative);
            __Owners.put(buffer, owner);
            return buffer;
        } catch (OutOfMemoryError | ArithmeticException | IllegalArgumentException e) {
            throw new CopyBufferAllocationException(e);
        }
    }

    public synchronized void Free(CopyBuffer buffer) {
        __Owners.remove(buffer);
    }

    public synchronized void FreeAll(Object owner) {
        // Matches owners by identity, so every buffer recorded for this exact object is dropped.
        __Owners.values().removeIf(o -> o == owner);
    }
}
