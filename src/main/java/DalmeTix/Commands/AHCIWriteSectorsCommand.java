/*
 * Runs one sector write on an AHCI disk in order: a write-protection check, a wait for the disk,
 * then the write. The outcome goes into __Result as a DiskResultWithData. Any exception is logged
 * and stored there instead of being thrown.
 */
package DalmeTix.Commands;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.GPIO.GPIOMediator;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;

/**
 * Writes sectors through an AHCI channel from a copy buffer that holds the data at index 0: the
 * command's own buffer, or one filled from its byte array.
 */
public class AHCIWriteSectorsCommand extends WriteSectorsCommand {
    public AHCIWriteSectorsCommand(AHCIDisk device, byte[] byteData, long LBA, int LBCount, int timeout) {
        super(device, byteData, LBA, LBCount, timeout);
    }

    public AHCIWriteSectorsCommand(AHCIDisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(device, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public void run() {
        // While the source is write-protected, writes to a channel that is not the target are
        // refused, and the stored result carries Error with length 0.
        if (GPIOMediator.Instance().IsWriteProtectedSource() && !__Disk.Channel().IsTarget()) {
            AtolaLogger.Write("Write Sectors command blocked by Write Protection");
            __Result = DiskResultWithData.Create(DiskResult.Error, 0);
            return;
        }

        AHCIDisk disk = (AHCIDisk) __Disk;
        // Sectors are taken as 512 bytes, so 8 sectors make 4096 bytes.
        int transferSize = __LBCount * 512;

        try {
            // The wait's outcome becomes the first result, so a failed wait skips the write and is
            // reported as it is.
            ATAResultWithData result = new ATAResultWithData(disk.WaitBeforeReadWrite(), 0L);
            if (result.IsOK()) {
                CopyBuffer buffer = __CopyBuffer;
                if (buffer == null) {
                    // A fresh buffer is filled from the byte array. __ByteData must hold at least
                    // transferSize bytes, or put throws and the catch stores that exception.
                    buffer = new CopyBuffer(transferSize);
                    buffer.Buffer().put(__ByteData, 0, transferSize);
                }
                result = disk.DoWriteWithResult(buffer, transferSize, __LBA, __LBCount, __Timeout);
            }

            if (result.IsError()) {
                SetErrorStatus();
            }
            __Result = new DiskResultWithData(Helper.ConvertToDiskResultWithData(result).DiskResult(), transferSize,
                    __LBA, __LBCount);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new DiskResultWithData(e);
        }
    }
}
