/*
 * Reads a block into a copy buffer and writes a copy buffer to sectors; both report device
 * failures as ATADeviceException.
 */
package DalmeTix;

import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;

public interface ReadWriteable {
    CopyBuffer Read(Block block, IOMode mode, int timeout, boolean useReadLong, boolean useTwoAllocationCount)
            throws ATADeviceException;

    DiskResultWithData Write(CopyBuffer data, long lba, int sectorCount, int timeout) throws ATADeviceException;
}
