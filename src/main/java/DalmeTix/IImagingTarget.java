package DalmeTix;

import Common.Block;
import Common.Buffers.CopyBuffer;

/**
 * Where a source disk imaging to the host hands the blocks it has read.
 */
public interface IImagingTarget {
    /**
     * Called with each buffer read and the Block it was read for.
     */
    void Received(CopyBuffer buffer, Block block);
}
