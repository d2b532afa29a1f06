/*
 * Base for a device on a channel. It reads feature and lock flags straight from the 512-byte
 * IDENTIFY data. It sends no-data commands, such as READ NATIVE MAX ADDRESS and READ VERIFY,
 * through the channel's ProcessATACommand. Subclasses reach its shared state through protected
 * accessors: an abort flag, disk modes, a read cache keyed by exact block, pending blocks, and a
 * monitor that ProcessCachedBlock notifies. Stop, Uninstall, Reset and SetPower are left to
 * subclasses.
 */
package DalmeTix;

import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A device on a channel, described by its IDENTIFY data.
 */
public abstract class ATADevice {
    /**
     * The timeout passed with both READ NATIVE MAX commands.
     */
    private static final int DEFAULT_TIMEOUT = 10000;

    protected final ATAChannel __Channel;
    protected final ATADeviceLocation __Location;
    protected final byte[] __IdentifyData;
    protected final int __OSDeviceId;
    /**
     * Starts in Standard mode; IsInAnyImagingMode checks for either imaging mode.
     */
    protected final Set<ATADiskMode> __Modes = EnumSet.of(ATADiskMode.Standard);
    /**
     * Volatile so that an abort set on one thread is seen by a reading thread without a lock.
     */
    private volatile boolean __IsAborted;
    private byte[] __LastUsedPassword;

    /**
     * Keyed by exact (LBA, count), so IsRangeInReadCache finds only a cached run with the same
     * start and length.
     */
    private final Map<Block, CopyBuffer> __ReadCache = new HashMap<>();
    private final Map<Block, Boolean> __PendingBlocks = new HashMap<>();
    private final Object __ReadInCacheMonitor = new Object();
    /**
     * A Guava idle service with empty start and stop hooks, so starting or stopping it only
     * changes its service state.
     */
    private final Service __ReadInCacheRunner = new AbstractIdleService() {
        @Override
        protected void startUp() {
        }

        @Override
        protected void shutDown() {
        }
    };
    private IImagingTarget __ImagingTarget;
    private ReadSectorsCommand __CurrentReadCommand;
    private DiskResultWithData __LastReadResultStatus;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int osDeviceId, byte[] identifyData) {
        __Channel = channel;
        __Location = location;
        __OSDeviceId = osDeviceId;
        __IdentifyData = identifyData;
    }

    public ATAChannel Channel() {
        return __Channel;
    }

    public ATADeviceLocation Location() {
        return __Location;
    }

    // Word 83 bit 10
    public boolean LBA48Supported() {
        // Word 83 occupies bytes 166-167, low byte first, so bit 10 is bit 2 (0x04) of byte 167.
        return (__IdentifyData[167] & 0x04) != 0;
    }

    // Word 206 bit 0
    public boolean SCTSupported() {
        // Word 206 starts at byte 412, so bit 0 is 0x01 of that low byte.
        return (__IdentifyData[412] & 0x01) != 0;
    }

    // Word 128 bit 2
    public boolean IsLocked() {
        // Word 128 starts at byte 256, so bit 2 is 0x04 of that low byte.
        return (__IdentifyData[256] & 0x04) != 0;
    }

    /**
     * The 512-byte SECURITY UNLOCK sector of the password last used on this device.
     */
    public byte[] GetLastUsedPassword() {
        return __LastUsedPassword;
    }

    public void SetLastUsedPassword(byte[] passwordSector) {
        __LastUsedPassword = passwordSector;
    }

    public boolean IsAborted() {
        return __IsAborted;
    }

    public void AbortCurrentOperation() {
        __IsAborted = true;
    }

    public void CancelAbortCurrentOperation() {
        __IsAborted = false;
    }

    public ATAStatus ReadStatusImmediate() {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public Object ChannelCommandLock() {
        // AHCIChannel's command and native-buffer methods synchronize on the channel itself, so
        // holding this lock keeps those commands out.
        return __Channel;
    }

    /**
     * Polls the channel until the device is ready (DRDY) and not busy (BSY).
     */
    public ATAResult WaitRDY(int millisecondsTimeout) {
        long end = System.currentTimeMillis() + millisecondsTimeout;
        // A do-while, so the status is read at least once even with a zero timeout.
        do {
            int status = __Channel.ReadStatus(__Location).StatusByte();
            // BSY (0x80) must be clear and DRDY (0x40) set, so 0x50 and 0x51 pass but 0xD0 does
            // not. An AHCIChannel with no port reports 0 and so always times out.
            if ((status & 0xC0) == 0x40) {
                return ATAResult.ataOk;
            }
            Helper.ThreadSleep(1);
        } while (System.currentTimeMillis() < end);

        return ATAResult.ataRDYTimeout;
    }

    public ATAResultWithData ReadNativeMaxAddress() {
        return RunNoDataCommand(new ATARegisters().Set(IDERegister.ir7, 0xF8), DEFAULT_TIMEOUT);
    }

    public ATAResultWithData ReadNativeMaxAddressExt() {
        return RunNoDataCommand(new ATARegisters().Set(IDERegister.ir7, 0x27), DEFAULT_TIMEOUT);
    }

    public ATAResultWithData ReadVerifyLBA28(long lba, short sectorCount, int timeout) {
        return ReadVerify(0x40, lba, sectorCount, timeout);
    }

    public ATAResultWithData ReadVerifyLBA48(long lba, short sectorCount, int timeout) {
        return ReadVerify(0x42, lba, sectorCount, timeout);
    }

    private ATAResultWithData ReadVerify(int command, long lba, short sectorCount, int timeout) {
        ATARegisters regs = new ATARegisters();
        HDDChannel.PutLBA28ToRegisters(regs, lba, __Location);
        return RunNoDataCommand(regs.Set(IDERegister.ir2, sectorCount).Set(IDERegister.ir7, command), timeout);
    }

    private ATAResultWithData RunNoDataCommand(ATARegisters regs, int timeout) {
        // No data moves: the direction is ddNone and the transfer size is 0.
        return __Channel.ProcessATACommand(regs, null, DataDirection.ddNone, timeout, 0);
    }

    public abstract void Stop();

    public abstract void Uninstall();

    public abstract void Reset();

    public abstract void SetPower(boolean value);

    protected Map<Block, CopyBuffer> ReadCache() {
        return __ReadCache;
    }

    protected Map<Block, Boolean> PendingBlocks() {
        return __PendingBlocks;
    }

    protected IImagingTarget ImagingTarget() {
        return __ImagingTarget;
    }

    protected void SetLastReadResultStatus(DiskResultWithData result) {
        __LastReadResultStatus = result;
    }

    /**
     * Wakes whoever waits for a block to reach the read cache.
     */
    protected void ProcessCachedBlock(CopyBuffer buffer, long lba) {
        synchronized (__ReadInCacheMonitor) {
            // Wakes every waiter, so each must recheck the cache for its own block.
            __ReadInCacheMonitor.notifyAll();
        }
    }

    protected Object ReadInCacheMonitor() {
        return __ReadInCacheMonitor;
    }

    protected Service ReadInCacheRunner() {
        return __ReadInCacheRunner;
    }

    protected ReadSectorsCommand CurrentReadCommand() {
        return __CurrentReadCommand;
    }

    protected boolean IsRangeInReadCache(long lba, int lbCount) {
        // Example: with Block(100, 4) cached, (100, 4) is found but (100, 2) is not.
        return __ReadCache.containsKey(new Block(lba, lbCount));
    }

    protected boolean IsInAnyImagingMode() {
        return __Modes.contains(ATADiskMode.ImagingSourceToTarget) || __Modes.contains(ATADiskMode.ImagingSourceToHost);
    }

    protected boolean CanReadFromDisk() {
        // False from AbortCurrentOperation until CancelAbortCurrentOperation.
        return !IsAborted();
    }
}
