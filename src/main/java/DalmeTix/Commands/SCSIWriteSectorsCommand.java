/*
 * Writes LBCount sectors from the command's copy buffer to a SCSI disk. __Result starts as Error,
 * and run returns early for a disk that is not a SCSIDisk. It also returns early under write
 * protection unless the channel is the target. Otherwise it opens the device, checks the size and
 * may stage the data through a temporary common buffer, then calls DoWriteSectors. A result of 0
 * becomes Ok; any other value becomes Error with an emulated error status. The finally block
 * closes the device when the result is not Ok, so after a successful write it stays open.
 */
package DalmeTix.Commands;

import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.SCSI.SCSIDisk;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;

public class SCSIWriteSectorsCommand extends WriteSectorsCommand {
    public SCSIWriteSectorsCommand(SCSIDisk device, CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        super(device, copyBuffer, LBA, LBCount, timeout);
    }

    public void run() {
        __Result = DiskResultWithData.Create(DiskResult.Error, 0);

        if(!(__Disk instanceof SCSIDisk)) {
            return;
        }
        SCSIDisk disk = (SCSIDisk)__Disk;

        // Write protection blocks writes only on channels that are not the target.
        if(GPIOMediator.Instance().IsWriteProtectedSource()) {
            if (!__Disk.Channel().IsTarget()) {
                AtolaLogger.Write("Write Sectors command blocked by Write Protection");
                __Result = DiskResultWithData.Create(DiskResult.Error, 0);
                return;
            }
        }

        try {
            int deviceId;
            try {
                deviceId = disk.OpenDevice();
            } catch (Exception e) {
                AtolaLogger.WriteError(e);
                DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);
                // On open failure the copy buffer and __Result both carry the Error result.
                __CopyBuffer.SetResultAndSize(res, 0);

                __Result = res;
                return;
            }

            // e.g. 16 sectors need 8192 bytes; a larger request throws and is caught below as an
            // exception result.
            int transferSize = __LBCount * 512;
            ByteBuffer byteBuffer = __CopyBuffer.Buffer();

            if (transferSize > byteBuffer.capacity()) {
                throw new UnsupportedOperationException("ScsiWriteSectorsCommand: transferSize > byteBuffer.capacity()");
            }

            int jniResult;

            CopyBuffer tempCommonBuffer = AllocateTempCommonBufferIfNeeded(byteBuffer);
            try {
                // When no temporary buffer is returned, the data is written directly from the
                // command's buffer.
                jniResult = disk.DoWriteSectors(tempCommonBuffer == null ? byteBuffer : tempCommonBuffer.Buffer(), deviceId, disk.LBA48Supported(), __LBA, __LBCount);
            } finally {
                // The temporary buffer is freed only when UseCommonBufferInsteadNative is true.
                if(UseCommonBufferInsteadNative() && tempCommonBuffer != null) {
                    CopyBufferManager.Instance().Free(tempCommonBuffer);
                }
            }

            DiskResult diskResult;
            // Only 0 counts as success; any other value, positive or negative, is an Error.
            if (jniResult == 0) {
                diskResult = DiskResult.Ok;
            } else {
                diskResult = DiskResult.Error;

                SetErrorStatus();
            }

            // The result records the byte count and the written range.
            __Result = new DiskResultWithData(diskResult, transferSize, __LBA, __LBCount);
        } catch (Exception e) {
            AtolaLogger.WriteError(e);
            __Result = new DiskResultWithData(e);
        } finally {
            // Every path inside the try stores a DiskResultWithData in __Result, so this cast
            // matches what was assigned.
            DiskResultWithData res = (DiskResultWithData) __Result;
            if(res.DiskResult() != DiskResult.Ok) {
                disk.CloseDevice();
            }
        }
    }
}
