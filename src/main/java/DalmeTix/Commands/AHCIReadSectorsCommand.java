/*
 * Reads sectors from an AHCI disk into a native copy buffer and stores that buffer as the
 * command's result. run takes one of two paths. One is a read-long of a single sector, whose
 * returned bytes are copied into the buffer. The other waits for the disk to be ready, then has
 * the disk read straight into the buffer. After either path, a timeout or error is replaced by a
 * zero-size result from the inherited SetZeroDataResult; otherwise the channel's status and error
 * bytes are attached to the data result. The finally block publishes the buffer, records the last
 * read result and turns a pending abort into an Aborted result.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

import com.google.common.base.Stopwatch;

import java.nio.ByteBuffer;

public class AHCIReadSectorsCommand extends ReadSectorsCommand {
    private final Stopwatch __Stopwatch = Stopwatch.createUnstarted();

    public AHCIReadSectorsCommand(ATADisk device) {
        super(device);
    }

    /**
     * Unlike the base version, this asks the manager for a native buffer and passes the channel's
     * unique index along with the disk.
     */
    @Override
    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        if(allocationCount <= 0)
            throw new IllegalArgumentException("allocationCount <= 0");

        // The cast requires the disk's channel to be an AHCIChannel; any other channel throws
        // ClassCastException here.
        int idx = ((AHCIChannel)__Disk.Channel()).UniqueIndex();
        CopyBuffer buffer = null;

        try {
            buffer = CopyBufferManager.Instance().AllocateNativeBuffer(allocationCount, __Disk, idx);
        } catch (CopyBufferAllocationException e) {
            // The block range is logged before rethrowing, so the caller still receives the
            // allocation exception.
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount, __Disk.ToModelString()));
            throw e;
        }

        return buffer;
    }

    public void run() {
        AHCIDisk disk = (AHCIDisk) __Disk;
        AHCIChannel channel = disk.AHCIChannel();

        ATAResultWithData result = null;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        CopyBuffer copyBuffer = null;
        boolean isOperationCompleted = false;

        try {
            // Assumes 512-byte sectors, e.g. 8 sectors give 4096 bytes.
            int transferSize = __LBCount * 512;
            if (__UseReadLong) {
                // Read-long covers exactly one sector; the exception thrown here is caught below
                // and becomes an exception result.
                if (__LBCount > 1) {
                    throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                }

                result = __Disk.ReadLong(__LBA, __Timeout);
                // The size comes from the bytes actually returned, which can differ from the 512
                // set above.
                transferSize = result.Data().length;

                copyBuffer = GetCopyBuffer(__AllocationCount);
                copyBuffer.Setup(Helper.ConvertToDiskResultWithData(result), 0);
                ByteBuffer byteBuffer = copyBuffer.Buffer();
                // Position and limit are reset so the put starts at offset 0 with the whole
                // capacity available; a leftover smaller limit would make put overflow.
                if (byteBuffer.limit() != byteBuffer.capacity() || byteBuffer.position() != 0) {
                    byteBuffer.position(0);
                    byteBuffer.limit(byteBuffer.capacity());
                }
                byteBuffer.put(result.Data());
                // Rewound so readers of the buffer start at the first byte.
                byteBuffer.position(0);
            } else {
                copyBuffer = GetCopyBuffer(__AllocationCount);
                copyBuffer.Setup(res, 0);
                copyBuffer.Buffer().position(0);

                // The wait's outcome is wrapped with time 0 so the same IsTimeout check can be
                // used; a timeout here means the read is never issued.
                result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
                if (result.IsTimeout()) {
                    ATAStatus status = disk.ReadStatusImmediate();
                    // Status is read from the disk directly and the sector info is 0;
                    // isOperationCompleted stays false, so no timing is stamped.
                    res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, 0, status);
                    return;
                }

                result = disk.DoReadWithResult(copyBuffer, __Mode, transferSize, __LBA, __LBCount, __Timeout);
            }

            // Status comes from the channel state left by whichever path ran.
            ATAStatus status = ATAStatus.Create(channel.State().StatusByte(), channel.State().ErrorByte());
            if (result.IsTimeout()) {
                res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, (int) result.SectorInfo(), status);
                return;
            }

            // Set before the error check, so errors get timing stamped but timeouts do not.
            isOperationCompleted = true;

            if (result.IsError()) {
                res = SetZeroDataResult(copyBuffer, DiskResult.Error, (int) result.SectorInfo(), status);

                SetErrorStatus();
                return;
            }

            res = Helper.ConvertToDiskResultWithData(result);
            res.SetStatus(status.StatusByte(), status.ErrorByte());

            copyBuffer.SetResultAndSize(res, transferSize);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);

            // copyBuffer is still null if allocation failed, so only the local result carries the
            // exception then.
            res = new DiskResultWithData(e);
            if (copyBuffer != null) {
                copyBuffer.Setup(res, 0);
            }
            return;
        } finally {
            // This is null when allocation threw.
            __Result = copyBuffer;

            __Disk.SetLastReadResult(res.DiskResult());
            // A pending abort overrides whatever result was reached, after the last read result
            // has already been recorded.
            if (__Disk.IsAborted()) {
                __Disk.CancelAbortCurrentOperation();

                res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                if (copyBuffer != null) {
                    copyBuffer.Setup(res, 0);
                }
            }

            if (isOperationCompleted && result != null && copyBuffer != null) {
                // The same value goes to both fields, e.g. a Time() of 2500000 stores 2500.
                copyBuffer.Result().SetLongResult(result.Time() / 1000);
                copyBuffer.Result().SetOperationTime(result.Time() / 1000);
            }
        }
    }
}
