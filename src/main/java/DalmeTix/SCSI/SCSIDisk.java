/*
 * Moves whole 512-byte sectors through a FileChannel on the device file, using positional reads
 * and writes at byte offset LBA times 512. OpenDevice must come first: until then, DoReadSectors
 * and DoWriteSectors return -1. Opening, closing and transfers are synchronized on the disk, so
 * none of them overlap. The max address comes from the file size. Read commands wrap a common copy
 * buffer in a SCSI command class.
 */
package DalmeTix.SCSI;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.SCSIReadSectorsCommand;
import DalmeTix.Commands.SCSIWriteSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A disk that the operating system serves as a SCSI block device, read and written through its
 * device file. Its channel has no ATA registers.
 */
public class SCSIDisk extends ATADisk {
    /**
     * A system property that replaces SCSI_DEVICE_FILE_PREFIX, to point the device files at a
     * folder of this machine.
     */
    public static final String DEVICE_FILE_PREFIX_PROPERTY = "DalmeTix.SCSIDeviceFilePrefix";

    /**
     * Appended to the prefix with no separator to form the device file path.
     */
    private final String __DeviceLetters;
    /**
     * Null while closed. OpenDevice sets __DeviceHandle to 0 along with it, and CloseDevice sets
     * it to -1.
     */
    private FileChannel __Device;

    public SCSIDisk(ATAChannel channel, byte[] identifyData, String deviceLetters) {
        super(channel, ATADeviceLocation.dlMaster, -1, identifyData);
        __DeviceLetters = deviceLetters;
    }

    public String DeviceLetters() {
        return __DeviceLetters;
    }

    private Path DevicePath() {
        // The path is rebuilt on each call, so a changed property takes effect at the next open or
        // size query.
        return Paths.get(System.getProperty(DEVICE_FILE_PREFIX_PROPERTY, SCSI_DEVICE_FILE_PREFIX) + __DeviceLetters);
    }

    /**
     * Opens the device file for reading and writing, once.
     */
    public synchronized int OpenDevice() throws IOException {
        if (__Device == null) {
            // Both READ and WRITE are requested, so a file this process cannot write fails here
            // with an IOException.
            __Device = FileChannel.open(DevicePath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
            __DeviceHandle = 0;
        }
        return __DeviceHandle;
    }

    public synchronized void CloseDevice() {
        if (__Device == null) {
            return;
        }

        try {
            // A failed close is only logged. The field is still cleared, so a later OpenDevice
            // opens the file afresh.
            __Device.close();
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
        }
        __Device = null;
        __DeviceHandle = -1;
    }

    public boolean ReadUsingPassThroughCommand() {
        return false;
    }

    @Override
    public int OpenDevice(boolean isReadOnly, boolean isExclusive) {
        try {
            return OpenDevice();
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return -1;
        }
    }

    @Override
    public void Close(int deviceHandle) {
        CloseDevice();
    }

    /**
     * Reads LBCount sectors at LBA into the buffer from index 0: 0 on success, -1 on failure.
     */
    @Override
    public synchronized int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA,
            long LBA, int LBCount, int timeout) {
        // A transfer before OpenDevice fails with -1 instead of throwing.
        if (__Device == null) {
            return -1;
        }

        // The duplicate shares the bytes but has its own position and limit, so the caller's
        // position and limit stay as they were.
        ByteBuffer target = buffer.duplicate();
        // The limit is cut to the transfer, so 3 sectors give 1536 bytes. A buffer smaller than
        // that makes limit throw IllegalArgumentException, which this method does not catch.
        target.clear().limit(LBCount * 512);
        try {
            // A read may return fewer bytes than asked for, so the loop goes on from the file
            // offset that matches the position: LBA 10 at position 512 reads from byte 5632.
            while (target.hasRemaining()) {
                // A return of -1 marks end of file, so a range that runs past the device end
                // fails.
                if (__Device.read(target, LBA * 512 + target.position()) < 0) {
                    return -1;
                }
            }
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return -1;
        }
        return 0;
    }

    /**
     * Writes LBCount sectors at LBA from the buffer's index 0: 0 on success, -1 on failure.
     */
    @Override
    public synchronized int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA,
            int LBCount) {
        if (__Device == null) {
            return -1;
        }

        ByteBuffer source = buffer.duplicate();
        source.clear().limit(LBCount * 512);
        try {
            // A positional write can also be partial, so the loop resumes at the offset that
            // matches the position.
            while (source.hasRemaining()) {
                __Device.write(source, LBA * 512 + source.position());
            }
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return -1;
        }
        return 0;
    }

    /**
     * The last LBA of the device file.
     */
    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        try {
            ATAResultWithData result = new ATAResultWithData(ATAResult.ataOk, 0L);
            // Integer division drops a partial last sector. A file of 1,049,000 bytes holds 2048
            // whole sectors, so the last LBA is 2047; an empty file gives -1.
            result.SetShadowRegisters(0, Files.size(DevicePath()) / 512 - 1, 0, 0);
            return result;
        } catch (IOException e) {
            AtolaLogger.WriteError(e);
            return ATAResultWithData.Error();
        }
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        return ReadNativeMaxAddress();
    }

    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout,
            boolean useReadLong, int allocationCount) {
        try {
            // The command works on a common copy buffer allocated for this disk. A failed
            // allocation is rethrown unchecked, because this method declares no checked exception.
            ReadSectorsCommand command = new SCSIReadSectorsCommand(
                    CopyBufferManager.Instance().AllocateCommonBuffer(allocationCount, this), this);
            command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);
            return command;
        } catch (CopyBufferAllocationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout) {
        return new SCSIWriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
        // Tells by class whether a command came from this disk's factory methods.
        return command instanceof SCSIReadSectorsCommand;
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        return command instanceof SCSIWriteSectorsCommand;
    }
}
