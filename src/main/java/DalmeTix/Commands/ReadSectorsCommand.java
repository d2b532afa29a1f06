/*
 * Reads a block of sectors from an ATA disk into a copy buffer taken from the common pool. Set
 * must be called before run. It gives the range, mode, timeout, read-long flag and allocation
 * count, marks the command new and clears the previous result. run allocates the buffer, then
 * opens the device and reads under the channel command lock, using either read-long or a normal
 * sector read. It maps the raw outcome to Timeout, Error or Ok and stores the buffer in __Result.
 * The finally block records the last read result, handles an abort and stamps timing.
 * SetZeroDataResult and GetCopyBuffer are reused by subclasses.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class ReadSectorsCommand extends ATADiskCommand {
    protected static final int DEFAULT_TIMEOUT = 20000;

    protected long __LBA;
    protected int __LBCount;
    protected IOMode __Mode;
    protected boolean __UseReadLong;
    /**
     * Stays 1 unless Set supplies another count.
     */
    protected int __AllocationCount = 1;

    public ReadSectorsCommand(ATADisk device) {
        super(device);
    }

    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong, int allocationCount) {
        __IsNew = true;
        __Result = null;
        __LBA = LBA;
        __LBCount = LBCount;
        __Timeout = timeOut;
        __Mode = mode;
        __UseReadLong = useReadLong;
        __AllocationCount = allocationCount;
    }

    /**
     * Uses an allocation count of 1.
     */
    public void Set(long LBA, int LBCount, IOMode mode, int timeOut, boolean useReadLong) {
        Set(LBA, LBCount, mode, timeOut, useReadLong, 1);
    }

    public void run() {
        CopyBuffer copyBuffer = null;
        try {
            // If allocation fails, no device is opened and the result is a fresh buffer wrapping
            // the exception.
            copyBuffer = GetCopyBuffer(__AllocationCount);
        } catch (CopyBufferAllocationException ex) {
            AtolaLogger.WriteCritical(ex);
            __Result = new CopyBuffer(new DiskResultWithData(ex));
            return;
        }
        __Result = copyBuffer;
        DiskResultWithData res = DiskResultWithData.CreateEmpty();
        // An empty result is set up first, so the buffer carries a result even if run leaves
        // early.
        copyBuffer.Setup(res, 0);

        boolean isOperationCompleted = false;
        long time = 0;

        // Open, read and the finally bookkeeping all happen while holding the lock, so commands
        // synchronizing on the same lock cannot interleave.
        synchronized (__Disk.ChannelCommandLock()) {
            try {
                int deviceId;
                try {
                    deviceId = OpenDevice(true, false);
                } catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    // On open failure the buffer is freed, and a buffer that carries only the
                    // Error result takes its place in __Result.
                    CopyBufferManager.Instance().Free(copyBuffer);
                    copyBuffer = new CopyBuffer(DiskResultWithData.Create(DiskResult.Error, 0));
                    return;
                }

                int transferSize = __LBCount * 512;
                ByteBuffer byteBuffer = copyBuffer.Buffer();
                byteBuffer.position(0);

                // e.g. 16 sectors need 8192 bytes of capacity; the exception is caught below and
                // becomes an exception result.
                if (transferSize > byteBuffer.capacity()) {
                    throw new UnsupportedOperationException("ScsiReadSectorsCommand: transferSize > byteBuffer.capacity()");
                }

                int readResult;
                ATAStatus status;

                // Taken before either path, so the timing includes read-long as well as normal
                // reads.
                __StartTime = System.nanoTime();

                if (__UseReadLong) {
                    if (__LBCount > 1) {
                        throw new UnsupportedOperationException("UseReadLong: __LBCount > 1");
                    }

                    ATAResultWithData readLongRes = __Disk.ReadLong(__LBA, __Timeout);
                    transferSize = readLongRes.Data().length;

                    // Read-long does not return a status, so it is read right afterwards and the
                    // raw result is fixed at 0.
                    status = __Disk.ReadStatusImmediate();
                    readResult = 0;

                    copyBuffer.EnsurePositionLimit();
                    // Writes from the position reset to 0 above, then rewinds for readers.
                    byteBuffer.put(readLongRes.Data());
                    byteBuffer.position(0);
                } else {
                    __Disk.Channel().TurnOnIRQ();

                    boolean useDMA = __Mode.equals(IOMode.DMA);
                    readResult = __Disk.DoReadSectors(byteBuffer, deviceId, __Disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
                    // The raw result packs status in the low byte and error in the next byte, e.g.
                    // 0x0451 gives status 0x51 and error 0x04.
                    status = ATAStatus.Create((byte)(readResult & 0xFF), (byte)(readResult >> 8));

                    // Timeout is tested before the sign, because the timeout code is positive.
                    if (IsTimeout(readResult)) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, readResult, status);
                        return;
                    }

                    if (readResult < 0) {
                        res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);
                        return;
                    }
                }

                // From here on timing is stamped, including when the status reports an error.
                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);

                if (status.Error) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, readResult, status);

                    // The device's error byte is replayed on the channel before the error status
                    // is emulated.
                    __Disk.Channel().EmulateError(status.ErrorByte());
                    SetErrorStatus();

                    return;
                }

                // The result holds an empty array and the transfer size; the sector data itself
                // stays in the copy buffer.
                res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);
                res.SetStatus(status.StatusByte(), status.ErrorByte());

                copyBuffer.SetResultAndSize(res, transferSize);
                __Result = copyBuffer;

            } catch (Exception e) {
                AtolaLogger.WriteError(e);

                res = new DiskResultWithData(e);
                copyBuffer.Setup(res, 0);
                return;
            } finally {
                // Recorded before the abort check, so an abort does not change the last read
                // result.
                __Disk.SetLastReadResult(res.DiskResult());
                if (__Disk.IsAborted()) {
                    __Disk.CancelAbortCurrentOperation();

                    res = DiskResultWithData.Create(DiskResult.Aborted, 0);
                    copyBuffer.Setup(res, 0);
                }

                if (isOperationCompleted) {
                    // An exception thrown here from finally replaces any exception already
                    // propagating.
                    if(copyBuffer.Result() == null)
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");

                    copyBuffer.Result().SetLongResult(time);
                    copyBuffer.Result().SetOperationTime(time);
                }

                __Result = copyBuffer;
            }
        }
    }

    // On IDE ports the timeout is reported as a flag bit, elsewhere as the exact value
    private boolean IsTimeout(int readResult) {
        final int timeout = 0x10000;

        // e.g. 0x10051 counts as a timeout on IDE because the flag bit is set, but elsewhere only
        // exactly 0x10000 does.
        if(__Disk.Channel().Port() == PortCommutation.IDE) {
            return ((readResult & timeout) == timeout);
        }

        return (readResult == timeout);
    }

    protected DiskResultWithData SetZeroDataResult(CopyBuffer copyBuffer, DiskResult diskResult, int readCommandResult, ATAStatus status) {
        // Carries no data and keeps the raw command result; setting the buffer's size to 0 and
        // storing it in __Result lets callers return straight after.
        DiskResultWithData res = new DiskResultWithData(diskResult, 0, readCommandResult, 0);
        res.SetStatus(status.StatusByte(), status.ErrorByte());

        copyBuffer.SetResultAndSize(res, 0);
        __Result = copyBuffer;

        return res;
    }

    protected CopyBuffer GetCopyBuffer(int allocationCount) throws CopyBufferAllocationException {
        if(allocationCount <= 0)
            throw new IllegalArgumentException("allocationCount <= 0");

        CopyBuffer buffer = null;
        try {
            // The base version draws from the common pool; AHCI overrides this to use native
            // buffers.
            buffer = CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, __Disk);
        } catch (CopyBufferAllocationException e) {
            AtolaLogger.WriteError(String.format("Buffer is not allocated for block (%d, %d). Device: %s", __LBA, __LBCount, __Disk.ToModelString()));
            throw e;
        }

        return buffer;
    }

    public long LBA() {
        return __LBA;
    }

    public int LBCount() {
        return __LBCount;
    }
}
