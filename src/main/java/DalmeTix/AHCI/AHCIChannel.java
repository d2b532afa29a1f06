/*
 * Runs ATA commands on a SATA port by handing whole register sets, and optional data, to an
 * IAHCIPort instead of a task file. Execute is the single synchronized path that every command
 * takes. Run builds 28- or 48-bit registers from an opcode, LBA and count, while
 * ProcessATACommand48 passes caller registers and byte arrays. After each answer the channel keeps
 * it for ReadB's shadow registers and rebuilds its status as 0x50 or 0x51 and its error from
 * Feature(). The status readers report these without asking the port. Register-level IDE access
 * throws, except for writes to irAlt.
 */
package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATACommands;
import DalmeTix.ATAController;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.Enums.ATAResult;

import com.google.common.base.Function;

import java.nio.ByteBuffer;

/**
 * A SATA port of the AHCI host adapter. Each command goes to the port as a register set, and the
 * device's answer gives the channel its status, error and shadow registers.
 */
public class AHCIChannel extends ATAChannel {
    private static final int DEFAULT_TIMEOUT = 10000;

    private final int __GPIOIndex;
    private final IAHCIPort __AHCIPort;
    /**
     * Volatile so that IsCommandRunning can read it without waiting for the lock that Execute
     * holds.
     */
    private volatile boolean __IsCommandRunning;
    /**
     * Starts as an OK answer with zeroed shadow registers, so ReadB before any command gives 0 for
     * ir2 through ir6.
     */
    private ATAResultWithData __Answer = new ATAResultWithData(ATAResult.ataOk, 0L);
    /**
     * Allocated on first use by RunWithNativeBuffer and reused afterwards; it is only touched
     * under the channel lock.
     */
    private CopyBuffer __NativeBuffer;

    public AHCIChannel(ATAController controller, byte index, int gpioIndex, IAHCIPort port) {
        super(controller, index);
        __Port = PortCommutation.SATA;
        __GPIOIndex = gpioIndex;
        // Assigned before Reset, which reads it to choose between a ready status and none.
        __AHCIPort = port;
        Reset(ATADeviceLocation.dlMaster);
    }

    public int GPIOIndex() {
        return __GPIOIndex;
    }

    public ATAStatus State() {
        return ATAStatus.Create(__Status, __Error);
    }

    private synchronized ATAResultWithData Execute(ATARegisters registers, ATARegisters previous, ByteBuffer data,
            DataDirection direction, int size, int timeout) {
        // With no port, nothing is sent and the status is left as it was.
        if (__AHCIPort == null) {
            return new ATAResultWithData(ATAResult.ataRDYTimeout, 0L);
        }

        __IsCommandRunning = true;
        // The finally clears the running flag even if RunCommand throws; in that case the status
        // is not rebuilt.
        try {
            __Answer = __AHCIPort.RunCommand(registers, previous, data, direction, size, timeout);
        } finally {
            __IsCommandRunning = false;
        }
        // Rebuilt from the answer on every command, which also drops any bits EmulateStatus added.
        // A timeout gets 0x51 like an error, so its ERR bit is set.
        __Status = (byte) (__Answer.IsOK() ? 0x50 : 0x51);
        // The port reports the error register as Feature(); only its low byte is kept.
        __Error = (byte) __Answer.Feature();
        return __Answer;
    }

    /**
     * Builds the registers of command for lba and count: 48-bit for the EXT opcodes, else 28-bit
     * with LBA bits 24-27 in the device register.
     */
    private ATAResultWithData Run(byte command, long lba, int count, ByteBuffer data, DataDirection direction,
            int size, int timeout) {
        boolean isLba28 = ATACommands.IsLba28(command);
        // Example: command 0x25 (an EXT opcode) with LBA 100 and count 4 gives ir7 0x25, ir2 4,
        // ir3 100, 0 in ir4 and ir5, and ir6 0x40. A 28-bit opcode also puts LBA bits 24-27 in
        // ir6, giving 0x41 for LBA 0x01000000.
        ATARegisters registers = new ATARegisters().Set(IDERegister.ir7, command).Set(IDERegister.ir2, count)
                .Set(IDERegister.ir3, (int) lba).Set(IDERegister.ir4, (int) (lba >> 8))
                .Set(IDERegister.ir5, (int) (lba >> 16))
                .Set(IDERegister.ir6, 0x40 | (isLba28 ? (int) (lba >> 24) & 0x0F : 0));
        // The high bytes are built for every command, and the port receives them even for 28-bit
        // opcodes; for count 4 and LBA 100 they are all 0.
        ATARegisters previous = new ATARegisters().Set(IDERegister.ir2, count >> 8)
                .Set(IDERegister.ir3, (int) (lba >> 24)).Set(IDERegister.ir4, (int) (lba >> 32))
                .Set(IDERegister.ir5, (int) (lba >> 40));
        return Execute(registers, previous, data, direction, size, timeout);
    }

    public ATAResultWithData RunFisRead(byte command, CopyBuffer buffer, long lba, int count, int offset, int size,
            int timeout) {
        // The port moves size bytes at index 0 of the buffer's ByteBuffer.
        return Run(command, lba, count, buffer.Buffer(), DataDirection.ddIn, size, timeout);
    }

    public ATAResultWithData RunFisWrite(byte command, CopyBuffer buffer, long lba, int count, int offset, int size,
            int timeout) {
        return Run(command, lba, count, buffer.Buffer(), DataDirection.ddOut, size, timeout);
    }

    public ATAResultWithData RunFis(byte command) {
        return Run(command, 0, 0, null, DataDirection.ddNone, 0, DEFAULT_TIMEOUT);
    }

    public ATAResultWithData RunFis(byte command, long lba, short count, int timeout) {
        return Run(command, lba, count, null, DataDirection.ddNone, 0, timeout);
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dataDirection,
            int totalTimeout, int transferSize) {
        // An empty high register set, so the port sees only regs.
        return ProcessATACommand48(regs, new ATARegisters(), data, dataDirection, totalTimeout, transferSize);
    }

    public ATAResultWithData ProcessATACommand48(ATARegisters low, ATARegisters high, byte[] data,
            DataDirection dataDirection, int totalTimeout, int transferSize) {
        // With no array, a fresh one of transferSize bytes catches ddIn data, and a negative
        // transferSize throws here. A given array is wrapped, not copied, so the port reads or
        // writes it in place and it comes back as Data().
        byte[] bytes = data == null ? new byte[transferSize] : data;
        ATAResultWithData answer = Execute(low, high, ByteBuffer.wrap(bytes), dataDirection, transferSize,
                totalTimeout);
        // Time is 0 in the returned result; the shadow registers are copied from the port's
        // answer.
        ATAResultWithData result = new ATAResultWithData(answer.Result(), answer.SectorInfo(), bytes);
        result.SetShadowRegisters(answer.Feature(), answer.LBA(), answer.SectorCount(), answer.Device());
        return result;
    }

    /**
     * Applies action to the channel's one 2 MiB native buffer, under the channel's lock.
     */
    public synchronized ATAResultWithData RunWithNativeBuffer(Function<CopyBuffer, ATAResultWithData> action) {
        // A failed allocation leaves the field null, so the next call tries again; in that case
        // action is not called and the result is ataERR.
        if (__NativeBuffer == null) {
            try {
                __NativeBuffer = CopyBufferManager.Instance().AllocateNativeBuffer(1, this, UniqueIndex());
            } catch (CopyBufferAllocationException e) {
                AtolaLogger.WriteError(e);
                return ATAResultWithData.Error();
            }
        }
        // The lock is reentrant, so action may itself call RunFisRead or RunFisWrite on this
        // channel.
        return action.apply(__NativeBuffer);
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation deviceLocation, int identifyTimeout) {
        // IDENTIFY DEVICE with a 512-byte read; any answer other than OK, a timeout included,
        // means no device and null data.
        ATAResultWithData result = ProcessATACommand(new ATARegisters().Set(IDERegister.ir7, 0xEC), null,
                DataDirection.ddIn, identifyTimeout, 512);
        if (!result.IsOK()) {
            return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsNoDevice, null);
        }
        return new ATAIdentifyStatusWithData(ATAIdentifyStatus.idsDiskDetected, result.Data());
    }

    @Override
    public boolean IsDeviceAttached() {
        // True whenever a port was given, whether or not a device answers.
        return __AHCIPort != null;
    }

    @Override
    public boolean IsCommandRunning() {
        return __IsCommandRunning;
    }

    @Override
    public void InitChannel(ATADeviceLocation deviceLocation) {
        Reset(deviceLocation);
    }

    /**
     * Clears the status to that of a ready device, or of none when no port is attached.
     */
    @Override
    public void Reset(ATADeviceLocation deviceLocation) {
        // Also clears bits added by EmulateStatus and the error set by EmulateError.
        __Status = (byte) (__AHCIPort == null ? 0 : 0x50);
        __Error = 0;
    }

    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation deviceLocation) {
        return State();
    }

    /**
     * The port's interrupts are its own, so the device control byte (irAlt) changes nothing here.
     */
    @Override
    public void WriteB(IDERegister register, byte value) {
        if (register != IDERegister.irAlt) {
            throw new UnsupportedOperationException("AHCI has no task file: " + register);
        }
    }

    /**
     * The shadow registers of the last answer.
     */
    @Override
    public byte ReadB(IDERegister register) {
        long lba = __Answer.LBA();
        switch (register) {
            case ir1:
                return __Error;
            case ir2:
                return (byte) __Answer.SectorCount();
            case ir3:
                return (byte) lba;
            case ir4:
                return (byte) (lba >> 8);
            case ir5:
                return (byte) (lba >> 16);
            case ir6:
                // Example: Device 0xE0 with LBA 0x01000000 reads as 0xE1.
                return (byte) ((__Answer.Device() & 0xF0) | ((lba >> 24) & 0x0F));
            // ir7 and irAlt both give the status byte.
            default:
                return __Status;
        }
    }

    @Override
    public void WriteW(IDERegister register, short value) {
        // Word access and direct sector transfers always throw on this channel.
        throw new UnsupportedOperationException("AHCI has no task file");
    }

    @Override
    public short ReadW(IDERegister register, ATADeviceLocation deviceLocation) {
        throw new UnsupportedOperationException("AHCI has no task file");
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation deviceLocation) {
        // Built from the stored bytes without asking the port, so it changes only when a command,
        // Reset or an Emulate call changes them.
        return State();
    }

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation deviceLocation) {
        return State();
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {
        throw new UnsupportedOperationException("AHCI has no task file");
    }

    @Override
    public int WriteSectorDirect(byte[] data) {
        throw new UnsupportedOperationException("AHCI has no task file");
    }
}
