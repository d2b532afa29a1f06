package Common.Buffers;

/**
 * Marks an owner of copy buffers.
 */
public interface CopyBufferAllocatable {
}
