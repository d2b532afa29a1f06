/*
 * Base class of a controller's channel. It fixes the controller, the index within it and a
 * process-wide unique index, and holds the master device and the status and error bytes. It
 * declares the register, status and command operations that a concrete channel provides. The
 * Emulate calls change the stored bytes directly, so whatever a subclass reports from them shows
 * the change.
 */
package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.PortCommutation;

import Common.ATAResultWithData;
import Common.ATAStatus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One channel of a controller. Its status and error bytes can be emulated, so that a failure that
 * software found is reported by the channel as well.
 */
public abstract class ATAChannel {
    /**
     * Shared by all channels; each constructor takes the next value, so unique indexes start at 0
     * and do not repeat within a process.
     */
    private static final AtomicInteger __ChannelCount = new AtomicInteger();

    private final ATAController __Controller;
    private final byte __Index;
    private final int __UniqueIndex;
    private ATADevice __MasterDevice;
    /**
     * IDE unless a subclass sets another value, as AHCIChannel sets SATA.
     */
    protected PortCommutation __Port = PortCommutation.IDE;
    protected byte __Status;
    protected byte __Error;

    public ATAChannel(ATAController controller, byte index) {
        __Controller = controller;
        __Index = index;
        __UniqueIndex = __ChannelCount.getAndIncrement();
    }

    public PortCommutation Port() {
        return __Port;
    }

    public byte Index() {
        return __Index;
    }

    public boolean IsTarget() {
        return __Controller.IsTarget();
    }

    public int UniqueIndex() {
        return __UniqueIndex;
    }

    public void SetMasterDevice(ATADevice device) {
        __MasterDevice = device;
    }

    public ATADevice MasterDevice() {
        return __MasterDevice;
    }

    public void EmulateStatus(byte status) {
        // ORed in, so it can only add bits: ERR (0x01) over a ready 0x50 gives 0x51. Clearing them
        // is left to the subclass, for example AHCIChannel's Reset or its next command.
        __Status |= status;
    }

    public void EmulateError(byte error) {
        // Replaces the error byte outright.
        __Error = error;
    }

    public void TurnOnIRQ() {
        // Writes 0 to the device control register; AHCIChannel accepts this write and ignores it.
        WriteB(IDERegister.irAlt, (byte) 0);
    }

    public static byte GetDeviceSelectionCode(ATADeviceLocation location) {
        // 0xA0 for the master and 0xB0 for any other location; the two differ only in bit 4, the
        // device select bit.
        return (byte) (location == ATADeviceLocation.dlMaster ? 0xA0 : 0xB0);
    }

    public abstract boolean IsDeviceAttached();

    public abstract boolean IsCommandRunning();

    public abstract void InitChannel(ATADeviceLocation deviceLocation);

    public abstract void Reset(ATADeviceLocation deviceLocation);

    public abstract ATAStatus GetStatusForMonitor(ATADeviceLocation deviceLocation);

    public abstract void WriteB(IDERegister register, byte value);

    public abstract byte ReadB(IDERegister register);

    public abstract void WriteW(IDERegister register, short value);

    public abstract short ReadW(IDERegister register, ATADeviceLocation deviceLocation);

    public abstract ATAStatus ReadStatusImmediate(ATADeviceLocation deviceLocation);

    public abstract ATAStatus ReadStatus(ATADeviceLocation deviceLocation);

    public abstract ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation deviceLocation, int identifyTimeout);

    /**
     * Runs the command in regs. transferSize is in bytes; for ddIn with no data the bytes read
     * come back in Data().
     */
    public abstract ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection dataDirection,
            int totalTimeout, int transferSize);

    public abstract ATAResultWithData ReadSectorDirect();

    public abstract int WriteSectorDirect(byte[] data);
}
