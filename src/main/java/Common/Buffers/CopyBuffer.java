package Common.Buffers;

import Common.DiskResultWithData;

import java.nio.ByteBuffer;

/**
 * A transfer buffer with the result of the operation that filled it and the size of its data.
 * Copies use absolute indexes and leave positions alone.
 */
public class CopyBuffer {
    private final ByteBuffer __Buffer;
    private final boolean __IsNative;
    private DiskResultWithData __Result;
    private int __Size;

    public CopyBuffer(int capacity) {
        this(ByteBuffer.allocate(capacity), false);
    }

    /**
     * Has zero capacity and only carries a result.
     */
    public CopyBuffer(DiskResultWithData result) {
        this(ByteBuffer.allocate(0), false);
        __Result = result;
    }

    CopyBuffer(ByteBuffer buffer, boolean isNative) {
        __Buffer = buffer;
        __IsNative = isNative;
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public DiskResultWithData Result() {
        return __Result;
    }

    public boolean IsNative() {
        return __IsNative;
    }

    /**
     * Unlike SetSize, this leaves the buffer's limit as it is.
     */
    public void Setup(DiskResultWithData result, int size) {
        __Result = result;
        __Size = size;
    }

    public void SetResultAndSize(DiskResultWithData result, int size) {
        __Result = result;
        SetSize(size);
    }

    /**
     * ByteBuffer.limit throws IllegalArgumentException for a negative size or one above capacity.
     */
    public void SetSize(int size) {
        __Size = size;
        __Buffer.limit(size);
    }

    public void EnsurePositionLimit() {
        // Sets position to 0 and limit to capacity. The bytes themselves stay.
        __Buffer.clear();
    }

    /**
     * Copies the source's bytes from index 0 up to its limit, as many as this buffer holds.
     */
    public void FillBuffer(ByteBuffer source) {
        Copy(source, 0, __Buffer, 0, Math.min(source.limit(), __Buffer.capacity()));
    }

    /**
     * Copies bytes [0, length) of this buffer into target from targetOffset.
     */
    public void CopyWithTargetOffset(CopyBuffer target, int targetOffset, int length) {
        Copy(__Buffer, 0, target.__Buffer, targetOffset, length);
    }

    /**
     * Moves bytes [offset, offset + length) to [0, length).
     */
    public void ShiftData(int offset, int length) {
        Copy(__Buffer, offset, __Buffer, 0, length);
    }

    // Absolute copy through views, so neither buffer's position or limit changes.
    private static void Copy(ByteBuffer source, int sourceOffset, ByteBuffer target, int targetOffset, int length) {
        ByteBuffer from = source.duplicate();
        // Throws if sourceOffset + length exceeds the source's capacity. put throws
        // BufferOverflowException when the target lacks room from targetOffset.
        from.clear().position(sourceOffset).limit(sourceOffset + length);
        ByteBuffer to = target.duplicate();
        to.clear().position(targetOffset);
        to.put(from);
    }
}
