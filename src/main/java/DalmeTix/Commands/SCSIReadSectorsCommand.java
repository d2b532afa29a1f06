/*
 * Reads sectors from a SCSI disk into the copy buffer given at construction; no buffer is
 * allocated per run. run first marks that buffer Error, so a disk that is not a SCSIDisk leaves it
 * that way. Otherwise it opens the device under the channel command lock. PerformReading fills the
 * buffer and sets the raw result and a status derived from its sign. The outcome is then checked,
 * in order, for a pass-through error, a status error and elapsed time against the timeout. The
 * finally block closes the device whenever the result is not Ok, so after a successful read the
 * device is left open.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;
import DalmeTix.SCSI.SCSIDisk;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class SCSIReadSectorsCommand extends ReadSectorsCommand {
    /**
     * Compared against by ConvertJniReadError.
     */
    private static final int SCSI_ABORTED = -11;

    private final CopyBuffer __CopyBuffer;
    private int __RawResult;
    private ATAStatus __Status;

    public SCSIReadSectorsCommand(CopyBuffer copyBuffer, ATADisk device) {
        super(device);

        __CopyBuffer = copyBuffer;
        // -1 placeholders until the first PerformReading replaces them.
        __Status = ATAStatus.Create((byte)-1, (byte)-1);
        __RawResult = -1;
    }

    private void PerformReading(SCSIDisk disk, int deviceId, boolean useDMA, CopyBuffer copyBuffer, int transferSize) {
        ByteBuffer byteBuffer = copyBuffer.Buffer();
        byteBuffer.position(0);

        if (transferSize > byteBuffer.capacity()) {
            throw new UnsupportedOperationException("CossackReadSectorsCommand: transferSize > byteBuffer.capacity()");
        }

        __RawResult = disk.DoReadSectors(byteBuffer, deviceId, disk.LBA48Supported(), useDMA, __LBA, __LBCount, __Timeout);
        // The status is derived from the sign of the raw result, not read from the device.
        if (__RawResult < 0) {
            __Status = ATAStatus.ErrorStatus();
        }
        else {
            __Status = ATAStatus.ReadyStatus();
        }
    }

    /**
     * Maps SCSI_ABORTED to 4 and every other value to 64.
     */
    protected int ConvertJniReadError(int result) {
        int error;

        if (result == SCSI_ABORTED) {
            error = 4;
        } else {
            error = 64;
        }

        return error;
    }

    public void run() {
        // Starting with Error means the early return below leaves the buffer marked Error.
        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        CopyBuffer copyBuffer = __CopyBuffer;
        copyBuffer.Setup(res, 0);
        __Result = copyBuffer;

        if(!(__Disk instanceof SCSIDisk)) {
            return;
        }
        SCSIDisk disk = (SCSIDisk)__Disk;

        long time = 0;
        boolean isOperationCompleted = false;

        int deviceId = -1;
        synchronized (disk.ChannelCommandLock()) {
            try {
                try {
                    deviceId = disk.OpenDevice();
                } catch (Exception e) {
                    AtolaLogger.WriteError(e);
                    res = DiskResultWithData.Create(DiskResult.Error, 0);
                    copyBuffer.Setup(res, 0);
                    __Result = copyBuffer;
                    return;
                }

                int transferSize = __LBCount * 512;

                __StartTime = System.nanoTime();
                boolean useDMA = __Mode.equals(IOMode.DMA);

                PerformReading(disk, deviceId, useDMA, copyBuffer, transferSize);

                isOperationCompleted = true;
                time = CalculateCommandTime(__StartTime);
                // Microseconds divided by 1000 give milliseconds, matching __Timeout, e.g.
                // 25,000,000 µs gives 25000, which is at least a 20000 timeout.
                long timeToCompare = (time / 1000);

                // With pass-through, a negative raw result ends here as Error without emulating an
                // error status; otherwise the Error status set by PerformReading is handled just
                // below.
                if (__RawResult < 0 && disk.ReadUsingPassThroughCommand()) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, __RawResult, __Status);
                    return;
                }

                if (__Status.Error) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Error, __RawResult, __Status);
                    SetErrorStatus();
                    return;
                }

                // Checked only after a successful read, so a read that succeeded but overran the
                // timeout is still reported as Timeout.
                if (timeToCompare >= __Timeout) {
                    res = SetZeroDataResult(copyBuffer, DiskResult.Timeout, __RawResult, __Status);
                    return;
                }

                res = new DiskResultWithData(DiskResult.Ok, new byte[0], transferSize);

                copyBuffer.SetResultAndSize(res, transferSize);
                __Result = copyBuffer;
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                res = new DiskResultWithData(e);
                copyBuffer.Setup(res, 0);
                __Result = copyBuffer;
                return;
            } finally {
                // Only a non-Ok result closes the device; an Ok read keeps it open.
                if(res.DiskResult() != DiskResult.Ok) {
                    disk.CloseDevice();
                }

                // Logs the block range when the buffer's result is Error, including a failed open
                // or the initial non-SCSI case.
                if(DiskResult.Error.equals(copyBuffer.Result().DiskResult())) {
                    AtolaLogger.Write(true, __LBA, __LBCount, "Read with result " + DiskResult.Error.name());
                }

                if (isOperationCompleted) {
                    if(copyBuffer.Result() == null)
                        throw new UnsupportedOperationException("ScsiReadSectorsCommand.run() finally block: copyBuffer.SCSIResultWithData() == null");

                    copyBuffer.Result().SetLongResult(time);
                    copyBuffer.Result().SetOperationTime(time);
                }
            }
        }
    }
}
