/*
 * An abstract ATA disk that sends sector reads and writes through its channel, along with SCT
 * read-long and write-long, set-max-address and security-unlock commands, and tracks channel power
 * and the last read and write results. Read and write requests come from a replaceable command
 * factory, which starts out as the disk itself. Each request runs either on the caller's thread or
 * on a single common worker thread, and the caller waits for that worker while polling for abort
 * and channel power. Reading and writing flags are raised around common-thread runs; the power
 * check and buffer freeing both read them. An inner background thread does one read each time it
 * is allowed to, then sends the buffer to the read cache or the imaging target according to the
 * disk's modes.
 */
package DalmeTix;

import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.Commands.ATADiskCommand;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATADiskMode;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;
import DalmeTix.Enums.IOMode;
import DalmeTix.Enums.PortCommutation;
import DalmeTix.GPIO.GPIOMediator;
import DalmeTix.IDEBridge.IDEBridgeChannel;

import Common.ATAResultWithData;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.CommonThread;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Enums.SCSIResult;
import Common.Helper;
import Common.IMethodInvoker;
import Common.SCSIResultWithData;

import Communication.BinaryDataFormatter;

import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Declares as abstract the device open and close, the raw DoReadSectors and DoWriteSectors, both
 * DoesCommandCorrespondToFactory checks and both native max-address reads; the shown logic calls
 * into these and into the channel.
 */
public abstract class ATADisk extends ATADevice implements IReadWriteCommandFactory, ReadWriteable,
        CopyBufferAllocatable {
    
    /**
     * Timeout given to the set-max-address and security-unlock commands.
     */
    private final static int DISK_DEFAULT_TIMEOUT = 40000;
    protected final static int DEVICE_REGISTRATION_DELAY = 1500;
    /**
     * With %d and %s filled by, for example, 3 and ":0:0:0", the command writes 1 into
     * /sys/class/scsi_device/3:0:0:0/device/delete.
     */
    protected final static String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    /**
     * %d picks the host number whose scan file receives "0 0 0".
     */
    protected final static String REGISTER_COMMAND_TEMPLATE = "echo 0 0 0 > /sys/class/scsi_host/host%d/scan";
    protected final static String BASH_COMMAND = "/bin/bash";
    protected final static String BASH_COMMAND_OPTION = "-c";
    protected final static String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    /**
     * Master suffix; GetDirectorySuffix picks it or the slave suffix below by device location.
     */
    protected final static String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    protected final static String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    protected final static String SCSI_DEVICE_SUBDIRECTORY = "/device";
    protected final static String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    protected final static char NO_DEVICE_LETTER = '-';
    protected final static String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
    public static final boolean ENABLE_BLOCK_LOGGING = false;
    /**
     * One-unit sleep used both by the power check during I/O and by each polling step of
     * WaitWhileReadingOrWriting.
     */
    public static final int READ_WRITE_SLEEP_TIME_FOR_GPIO = 1;
    public static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    /**
     * Makes RunInCommonThread callers take turns, so the common thread is given one action at a
     * time.
     */
    private final Object __RunInCommonThreadLock;
    protected String __DeviceBlockFolder;
    /**
     * Starts as "0"; a pattern of length zero makes MustUnreadableSectorsBeWritten return false.
     */
    protected String __UnreadableSectorsPattern;
    /**
     * Stays -1 unless a subclass stores an opened handle; Stop passes it to Close whatever its
     * value.
     */
    protected int __DeviceHandle;
    /**
     * Every ReadSectors and WriteSectors overload builds its command here, so a replacement
     * factory changes how all of them run.
     */
    protected IReadWriteCommandFactory __Factory;
    /**
     * Set to true only around common-thread writes or by SetWritingMode; while true,
     * GetPowerOnChannel sleeps briefly and buffer freeing waits.
     */
    protected volatile boolean __IsWritingUsingOtherThreads;
    private DiskResultWithData __LastReadResult;
    private DiskResultWithData __LastWriteResult;
    /**
     * Replaced by a new instance on each RestartThreads, so older references point at a stopped
     * thread.
     */
    private CommonThread __CommonThread;
    /**
     * True only while ReadSectors hands a command to the common thread.
     */
    private volatile boolean __IsDiskReading;
    /**
     * Guards only the power check and abort handling in InterruptThreadIfAborted.
     */
    private final Object __LockObject;
    /**
     * The common thread is woken through this monitor; StopAllThreads notifies it so that a
     * waiting thread sees its stop flag.
     */
    private final Object __CommonActionMonitor;
    /**
     * WaitCommonThreadResult waits on this monitor in 1-second steps for the worker to report
     * completion.
     */
    private final Object __CommonResultMonitor;

    /**
     * Background reader that runs the current read command once per SetReadingAllowed and routes
     * the buffer by mode; cache writes happen only while holding its own lock.
     */
    protected class ReadInCacheThread extends Thread {

        private volatile boolean __Stopped = false;
        private volatile boolean __IsReadingAllowed = false;
        private final Object __ReadInCacheLock = new Object();

        private ReadInCacheThread() {
            // The thread name ends with the channel index from GetInformationId.
            super("ReadInCache - " + GetInformationId());
        }

        private Object Lock() {
            return __ReadInCacheLock;
        }

        /**
         * Target imaging and standard mode put the block in the read cache; host imaging hands it
         * to the imaging target and marks it received if it is pending. The status and
         * cached-block processing then apply in every mode, so result must be non-null.
         */
        private void PutBlockToReadCache(Block block, CopyBuffer result) {
            if (__Modes.contains(ATADiskMode.ImagingSourceToTarget)) {
                ReadCache().put(block, result);
            } else if (__Modes.contains(ATADiskMode.ImagingSourceToHost)) {
                if (result == null) {
                    throw new UnsupportedOperationException("CopyBuffer.Result() == null");
                }

                if (PendingBlocks().containsKey(block)) {
                    PendingBlocks().put(block, true);
                }
                ImagingTarget().Received(result, block);
            }
            // Checked apart from the chain above, so a disk in standard mode as well as an imaging
            // mode also caches the block here.
            if (__Modes.contains(ATADiskMode.Standard)) // Пока все одинаково
            {
                ReadCache().put(block, result);
            }

            SetLastReadResultStatus(result.Result());

            ProcessCachedBlock(result, block.LBA());
        }

        /**
         * Each wake-up or 5-second timeout first stops the read-in-cache runner if it is running,
         * then checks the flag again; the loop exits only once reading is allowed.
         */
        private void WaitReadInCacheMonitor() throws InterruptedException {
            synchronized (ReadInCacheMonitor()) {
                while (!__IsReadingAllowed) {
                    ReadInCacheMonitor().wait(5000);

                    if (ReadInCacheRunner().isRunning()) {
                        ReadInCacheRunner().stop(); // Убивает планировщик
                    }
                }
            }
        }

        /**
         * Setting the allowed flag as well lets the wait loop end, so run sees __Stopped and
         * exits.
         */
        public void Stop() {
            __Stopped = true;
            __IsReadingAllowed = true;
        }

        public void SetTimeout(int timeOut) {
            CurrentReadCommand().SetTimeout(timeOut);
        }

        public void SetReadingAllowed() {
            __IsReadingAllowed = true;
        }

        /**
         * Stays true from SetReadingAllowed until the finally block of run clears it after one
         * pass.
         */
        public boolean IsReadingNow() {
            return __IsReadingAllowed;
        }

        @Override
        public void run() {
            // One pass per permission: wait, run the current command if it is new, cache the
            // result, then mark the command old and withdraw permission.
            while (!__Stopped) {
                try {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex) {
                    return;
                }

                if (__Stopped) {
                    break;
                }

                // A missing command, or one already marked old, skips the pass with permission
                // still held, so the loop runs again at once without waiting.
                if ((CurrentReadCommand() != null) && CurrentReadCommand().IsNew()) {
                    Block block = new Block(CurrentReadCommand().LBA(), CurrentReadCommand().LBCount());

                    try {
                        CopyBuffer result;

                        synchronized (__ReadInCacheLock) {
                            // In imaging modes a range that is already cached is not read again;
                            // the continue still passes through finally, so the command is marked
                            // old.
                            if (IsRangeInReadCache(CurrentReadCommand().LBA(), CurrentReadCommand().LBCount())
                                    && IsInAnyImagingMode()) {
                                continue;
                            }

                            if (!CanReadFromDisk()) {
                                continue;
                            }

                            // Runs on this thread while holding the lock, so no other cache write
                            // through this reader can overlap the read and the store.
                            CurrentReadCommand().run();
                            // A stop that arrives during the read discards its result instead of
                            // caching it.
                            if (__Stopped) {
                                return;
                            }

                            result = (CopyBuffer) CurrentReadCommand().Result();

                            PutBlockToReadCache(block, result); // Только внутри lock должны писать в кеш!
                        }
                    } catch (Exception e) {
                        // If the command produced a buffer, only the error is logged and nothing
                        // is cached for this block.
                        Object operationResult = CurrentReadCommand().Result();
                        try {
                            CopyBuffer exceptionBuffer = null;

                            if (operationResult != null) {
                                exceptionBuffer = (CopyBuffer) operationResult;
                                AtolaLogger.WriteError("ReadInCache: " + e.getMessage());
                                continue;
                            }

                            //FIXME Выделять буфер по размеру единицы чтения
                            exceptionBuffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
                            // Without any buffer, a one-unit common buffer holding a
                            // device-disabled status is cached in its place, so waiters on this
                            // block still get an entry.
                            exceptionBuffer.Setup(SCSIResultWithData.Create(SCSIResult.scsiLinuxDeviceDisabled, 0), 0);
                            PutBlockToReadCache(block, exceptionBuffer);
                        } catch (CopyBufferAllocationException ex) {
                            AtolaLogger.WriteCritical(ex);
                        }
                    } finally {
                        // Marking the command old keeps the same request from being read twice;
                        // clearing the flag makes the next pass wait.
                        if (CurrentReadCommand() != null) {
                            CurrentReadCommand().MakeOld();
                        }

                        __IsReadingAllowed = false;
                    }
                }
            }
        }
    }

    /**
     * Initialize runs before the monitors exist because it touches neither them nor the thread;
     * the common thread must start after the monitors it is given.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
        __RunInCommonThreadLock = new Object();

        __LockObject = new Object();
        __IsDiskReading = false;
        __IsWritingUsingOtherThreads = false;
        Initialize();

        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        StartCommonThread();
    }

    /**
     * Builds the common thread but neither starts it nor sets its priority, and names it with a
     * "CommonThread - " prefix.
     */
    protected ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData,
                      boolean ignored) {
        super(channel, location, deviceId, identifyData);
        __RunInCommonThreadLock = new Object();

        __LockObject = new Object();
        __CommonActionMonitor = new Object();
        __CommonResultMonitor = new Object();
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName("CommonThread - " + GetInformationId());

        Initialize();
    }

    /**
     * The block folder is built from the location, so a location other than master or slave makes
     * construction throw.
     */
    private void Initialize() {
        SetFedoraDeviceBlockFolder();

        __UnreadableSectorsPattern = "0";
        __DeviceHandle = -1;

        SetCommandFactory(this);
    }

    private void StartCommonThread() {
        __CommonThread = new CommonThread(__CommonActionMonitor, __CommonResultMonitor);
        __CommonThread.SetThreadName(GetInformationId());

        // MAX_PRIORITY is 10, so the worker runs at priority 7.
        __CommonThread.setPriority(Thread.MAX_PRIORITY - 3);
        __CommonThread.start();
    }

    /**
     * Polls until the worker clears its action or stops. An abort or a loss of channel power
     * returns Aborted and restarts the threads. An interrupt during the wait returns the current
     * result, which is still Ok.
     */
    private DiskResult WaitCommonThreadResult() {
        DiskResult result = DiskResult.Ok;
        while (__CommonThread.IsActionAllowed() && !__CommonThread.Stopped()) {
            if (this.IsAborted()) {
                // The abort flag is cleared before the restart so that later operations are not
                // aborted too.
                CancelAbortCurrentOperation();
                result = DiskResult.Aborted;
                RestartThreads();
                break;
            }

            // Ждет, пока выполняющая команда не оповестит нас
            synchronized (__CommonResultMonitor) {
                try {
                    __CommonResultMonitor.wait(1000);
                } catch (InterruptedException ex) {
                    return result;
                }
            }

            // Checked right after the wait so that a finished action does not also trigger a power
            // probe.
            if (!__CommonThread.IsActionAllowed() || __CommonThread.Stopped()) {
                break;
            }

            boolean powerRes = GetPowerOnChannel();
            if (!powerRes) {
                AbortCurrentOperation();
                result = DiskResult.Aborted;
                RestartThreads();
                break;
            }
        } // Timeout||Stopped

        return result;
    }

    /**
     * Wakes one waiter on the monitor, gives it 200 ms to exit, and interrupts it only if it is
     * still alive.
     */
    private void StopThreadUsingMonitor(Thread thread, Object monitor) {
        try {
            synchronized (monitor) {
                monitor.notify(); // Выведет поток из метода wait()
            }

            Thread.sleep(200);

            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (InterruptedException e) {
            AtolaLogger.WriteError(e);
        }
    }

    /**
     * Reads one sector with the 28-bit read-long command and expects 520 bytes of transfer.
     */
    private ATAResultWithData ReadLongLBA28(long lba, int timeout) {
        if (__Channel.Port() == PortCommutation.IDE) {
            // On an IDE port the alternate register is set to 2 for the command and reset to 0 in
            // finally, even if the command throws.
            __Channel.WriteB(IDERegister.irAlt, (byte) 2); // NoInt
        }

        ATARegisters regs = new ATARegisters();

        HDDChannel.PutLBA28ToRegisters(regs, lba, __Location);
        regs.Set(IDERegister.ir2, (byte) 1); // sector count
        regs.Set(IDERegister.ir7, (byte) 0x23); // Read Long

        ATAResultWithData result;
        try {
            result = __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 520); // Всегда 520 данные с
                                                                                                // сбойного сектора
        } finally {
            if (__Channel.Port() == PortCommutation.IDE) {
                __Channel.WriteB(IDERegister.irAlt, (byte) 0); // Выставляем обратно
            }
        }

        // Waits 500 ms after every read-long, whether it succeeded or not.
        Helper.ThreadSleep(500);

        return result;
    }

    /**
     * Reads one 512-byte block; ir3 = 0xE0 here, while the data-transfer helpers below use 0xE1.
     */
    private ATAResultWithData SCTReadStatus_SMART(int timeout) {
        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte) 0xD5);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir3, (byte) 0xE0);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);

        return __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, 512);
    }

    /**
     * Same registers as the status read except ir1 = 0xD6 and a device-select code in ir6; it
     * sends the 512-byte command sector out.
     */
    private ATAResultWithData SCTIssueCommand_SMART(byte[] commandSector, int timeout) {
        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte) 0xD6);
        regs.Set(IDERegister.ir2, (byte) 1);
        regs.Set(IDERegister.ir3, (byte) 0xE0);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir6, ATAChannel.GetDeviceSelectionCode(__Location));
        regs.Set(IDERegister.ir7, (byte) 0xB0);

        return __Channel.ProcessATACommand(regs, commandSector, DataDirection.ddOut, timeout, 512);
    }

    // Прочитать данные
    private ATAResultWithData SCTReadData_SMART(byte sectors, int timeout) {
        // Transfers sectors * 512 bytes, so the 2 passed by ReadLongSCT gives 1024.
        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte) 0xD5);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xE1);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);

        return __Channel.ProcessATACommand(regs, null, DataDirection.ddIn, timeout, sectors * 512);
    }

    // Записать данные
    private ATAResultWithData SCTWriteData_SMART(byte sectors, byte[] data, int timeout) {
        ATARegisters regs = new ATARegisters();

        regs.Set(IDERegister.ir1, (byte) 0xD6);
        regs.Set(IDERegister.ir2, sectors);
        regs.Set(IDERegister.ir3, (byte) 0xE1);
        regs.Set(IDERegister.ir4, (byte) 0x4F);
        regs.Set(IDERegister.ir5, (byte) 0xC2);
        regs.Set(IDERegister.ir7, (byte) 0xB0);

        // Sends sectors * 512 bytes; MakeBadSCT passes 2 with a 1024-byte array.
        ATAResultWithData res = __Channel.ProcessATACommand(regs, data, DataDirection.ddOut, timeout, sectors * 512);

        // After a failure, ir1 to ir5 are read and the values dropped; the command result is
        // returned unchanged.
        if (res.Result() != ATAResult.ataOk) {
            Channel().ReadB(IDERegister.ir1);
            Channel().ReadB(IDERegister.ir2);
            Channel().ReadB(IDERegister.ir3);
            Channel().ReadB(IDERegister.ir4);
            Channel().ReadB(IDERegister.ir5);
        }

        return res;
    }

    /**
     * Only IDE-bridge and AHCI channels qualify; TrySecurityUnlock and TrySetMaxAddress return
     * false on any other channel.
     */
    private boolean CanStateBeRecoveredAfterPowerCycle() {
        return Channel() instanceof IDEBridgeChannel || Channel() instanceof AHCIChannel;
    }

    /**
     * Function 0x01 reads two sectors and keeps the first 512 bytes. On failure it returns a
     * result without data but with the original result, time and sector info.
     */
    private ATAResultWithData ReadLongSCT(long lba, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba, (short) 0x01);

        if (!res.IsOK()) {
            return res;
        }

        res = SCTReadData_SMART((byte) 2, timeout);

        if (res.IsOK()) {
            byte[] sector = new byte[512]; // Нас интересует только содержимое без полей из результата - только Data
            System.arraycopy(res.Data(), 0, sector, 0, sector.length);

            return new ATAResultWithData(ATAResult.ataOk, res.SectorInfo(), sector);
        } else {
            return new ATAResultWithData(res.Result(), res.Time(), res.SectorInfo()); // Вернем нужную ошибку
        }
    }

    /**
     * Function 0x02; sectorsCount is cast to a byte for the sector-count register.
     */
    private ATAResult WriteLongSCT(long lba, byte[] data, int sectorsCount, int timeout) {
        ATAResultWithData res = PrepareForSCT(timeout, lba, (short) 0x02);

        if (!res.IsOK()) {
            return res.Result();
        }

        res = SCTWriteData_SMART((byte) sectorsCount, data, timeout);

        return res.Result();
    }

    /**
     * Sequence: read SCT status, send a 512-byte command sector (action 1, the function: 1 read
     * long, 2 write long, LBA), then read back registers 2–5. A failure at either command step
     * returns that step's result.
     */
    private ATAResultWithData PrepareForSCT(int timeout, long lba, short functionCode) {
        // A failed status read stops the sequence before anything is sent to the device.
        ATAResultWithData sctStatus = SCTReadStatus_SMART(timeout);
        if (!sctStatus.IsOK()) {
            return sctStatus;
        }

        byte[] bytes = new byte[512]; // Sector для отсылки данных

        short actionCode = 0x01;
        // The layout of action, function and LBA inside the buffer is set by BinaryDataFormatter;
        // the rest of the 512 bytes stays zero.
        new BinaryDataFormatter().SerializeToArray(bytes, actionCode, functionCode, lba);

        ATAResultWithData res = SCTIssueCommand_SMART(bytes, timeout);

        if (!res.IsOK()) {
            return res;
        }

        // Считываем регистры состояния после команды
        __Channel.ReadB(IDERegister.ir2);
        __Channel.ReadB(IDERegister.ir3);
        __Channel.ReadB(IDERegister.ir4);
        __Channel.ReadB(IDERegister.ir5);

        return new ATAResultWithData(ATAResult.ataOk, 0L);
    }

    /**
     * Splits a 48-bit LBA over two register sets; 0x123456789A gives 0x9A, 0x78, 0x56 in the low
     * ir3–ir5 and 0x34, 0x12, 0x00 in the high ones. ir6 is location << 4 | 0xE0, and ir2 is 0 for
     * volatile, 1 otherwise.
     */
    private boolean SetMaxAddressExt(long lba, boolean isVolatile) {
        int location = Location().ordinal();
        ATARegisters highRegisters = new ATARegisters().Set(IDERegister.ir3, (byte) ((lba >> 24) & 0xFF))
                .Set(IDERegister.ir4, (byte) ((lba >> 32) & 0xFF)).Set(IDERegister.ir5, (byte) ((lba >> 40) & 0xFF))
                .Set(IDERegister.ir6, (byte) ((location << 4) | 0xE0));

        ATARegisters lowRegisters = new ATARegisters()
                .Set(IDERegister.ir3, (byte) (lba & 0xFF)).Set(IDERegister.ir4, (byte) ((lba >> 8) & 0xFF))
                .Set(IDERegister.ir5, (byte) ((lba >> 16) & 0xFF)).Set(IDERegister.ir6, (byte) ((location << 4) | 0xE0))
                .Set(IDERegister.ir2, (isVolatile ? 0 : 1)).Set(IDERegister.ir7, (byte) 0x37);

        byte[] buffer = new byte[512];

        // AHCI takes both register sets in one 48-bit call.
        if (this.Channel() instanceof AHCIChannel) {
            return ((AHCIChannel) this.Channel()).ProcessATACommand48(lowRegisters, highRegisters, buffer,
                    DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0).IsOK();
        } else if (this.Channel() instanceof IDEBridgeChannel) {
            // An IDE bridge gets the high bytes first and then the low set with the opcode; only
            // the second result decides success.
            this.Channel().ProcessATACommand(highRegisters, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0);
            return this.Channel().ProcessATACommand(lowRegisters, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0)
                    .IsOK();
        }

        // Channels of any other type report failure without sending anything.
        return false;
    }

    /**
     * The 28-bit form puts LBA bits 24–27 in the low nibble of ir6, so 0x0ABCDEF1 gives ir3 0xF1,
     * ir4 0xDE, ir5 0xBC and, for ordinal 0, ir6 0xEA.
     */
    private boolean SetMaxAddress(long lba, boolean isVolatile) {
        ATARegisters registers = new ATARegisters().Set(IDERegister.ir3, (byte) (lba & 0xFF))
                .Set(IDERegister.ir4, (byte) (lba >> 8) & 0xFF).Set(IDERegister.ir5, (byte) ((lba >> 16) & 0xFF))
                .Set(IDERegister.ir6, (byte) (((lba >> 24) & 0x0F) | ((byte) (Location().ordinal() << 4)) | 0xE0))
                .Set(IDERegister.ir2, (isVolatile ? 0 : 1)).Set(IDERegister.ir7, (byte) 0xF9);

        byte[] buffer = new byte[512];
        return this.Channel().ProcessATACommand(registers, buffer, DataDirection.ddNone, DISK_DEFAULT_TIMEOUT, 0).IsOK();
    }

    protected boolean IsDiskReading() {
        return __IsDiskReading;
    }

    /**
     * For OS device id 3 on master this gives /sys/class/scsi_device/3:0:0:0/device/block.
     */
    protected void SetFedoraDeviceBlockFolder() {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix()
                + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * The old worker is stopped before a fresh one is started, and __CommonThread then points to
     * the new one.
     */
    protected void RestartThreads() {
        StopAllThreads();
        StartCommonThread();
    }

    protected void StopAllThreads() {
        if (__CommonThread != null) {
            __CommonThread.Stop();
            StopThreadUsingMonitor(__CommonThread, __CommonActionMonitor);
        }
    }

    /**
     * Any location other than master or slave throws UnsupportedOperationException.
     */
    protected String GetDirectorySuffix() {
        String directorySuffix;

        if (__Location.equals(ATADeviceLocation.dlMaster)) {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave)) {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else {
            throw new UnsupportedOperationException(__Location.toString());
        }

        return directorySuffix;
    }

    protected String GetCentOsDeviceBlockPath()// TODO have to check
    {
        String directorySuffix = GetDirectorySuffix();
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
    }

    protected boolean IsDiskWriting() {
        return __IsWritingUsingOtherThreads;
    }

    /**
     * Blocks until the worker finishes, an abort occurs, power is lost or the thread stops; the
     * wait result is dropped, and callers read the command's own result.
     */
    protected void RunInCommonThread(final ATADiskCommand command) {
        synchronized (__RunInCommonThreadLock) {
            __CommonThread.SetAction(new IMethodInvoker() {
                @Override
                public Object Run(Object... params) {
                    command.run();
                    return command.Result();
                }
            });

            __CommonThread.Notify();

            WaitCommonThreadResult();
        }
    }

    /**
     * A missing buffer becomes an Aborted buffer, so callers never receive null; only a real
     * buffer updates the last read result with its LBA and count.
     */
    protected CopyBuffer ProcessReadingResult(ReadSectorsCommand command, long LBA, int LBCount) {
        CopyBuffer result = (CopyBuffer) command.Result();

        if (result == null) {
            return new CopyBuffer(DiskResultWithData.Create(DiskResult.Aborted, 0));
        }

        __LastReadResult = new DiskResultWithData(result.Result().DiskResult(), 0, LBA, LBCount);
        return result;
    }

    /**
     * Under the lock, a power loss is turned into an abort; any pending abort, including that one,
     * is cleared and the thread interrupted. Returns whether power was present.
     */
    boolean InterruptThreadIfAborted(final Thread thread) {
        boolean result;

        synchronized (__LockObject) {
            result = GetPowerOnChannel();
            if (!result) {
                AbortCurrentOperation();
            }

            if (IsAborted()) {
                CancelAbortCurrentOperation();
                thread.interrupt();
            }
        }

        return result;
    }

    /**
     * A thread that has not started yet also counts as running; only TERMINATED is false.
     */
    boolean IsThreadRunning(Thread thread) {
        return !thread.getState().equals(Thread.State.TERMINATED);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(byte[] byteData, long LBA, int LBCount, int timeout) {
        return new WriteSectorsCommand(this, byteData, LBA, LBCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(CopyBuffer copyBuffer, long LBA, int LBCount,
            int timeout) {
        return new WriteSectorsCommand(this, copyBuffer, LBA, LBCount, timeout);
    }

    @Override
    public WriteSectorsCommand CreateWriteSectorsCommand(ByteBuffer byteBuffer, long LBA, int LBCount,
            int timeout) {
        return new WriteSectorsCommand(this, byteBuffer, LBA, LBCount, timeout);
    }

    /**
     * Every read command is bound to this disk; allocationCount is passed through to Set
     * unchanged.
     */
    @Override
    public ReadSectorsCommand CreateReadSectorsCommand(long LBA, int LBCount, IOMode mode, int timeout,
            boolean useReadLong, int allocationCount) {
        ReadSectorsCommand command = new ReadSectorsCommand(this);
        command.Set(LBA, LBCount, mode, timeout, useReadLong, allocationCount);

        return command;
    }

    public int DeviceHandle() {
        return __DeviceHandle;
    }

    @Override
    public void Uninstall() {
    }

    public abstract int OpenDevice(boolean isReadOnly, boolean isExclusive);

    public abstract void Close(int deviceHandle);

    /**
     * Uses a fixed timeout of 10000 and always runs on the common thread; an exception carried in
     * the result is rethrown as ATADeviceException.
     */
    public DiskResultWithData WriteSectors(byte[] byteData, long LBA, int LBCount) throws ATADeviceException {
        if (byteData == null) {
            throw new IllegalArgumentException("byteData");
        }

        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(byteData, LBA, LBCount, 10000);

        try {
            // Set inside try so that finally clears the flag even if the run throws.
            __IsWritingUsingOtherThreads = true;
            RunInCommonThread(command);
        } finally {
            __IsWritingUsingOtherThreads = false;
        }

        DiskResultWithData result = (DiskResultWithData) command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    /**
     * Runs on the caller's thread, unlike the four-argument WriteSectors, which uses the common
     * thread.
     */
    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout)
            throws ATADeviceException {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout, false);
    }

    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout)
            throws ATADeviceException {
        return WriteSectors(copyBuffer, lba, sectorCount, timeout, true);
    }

    public DiskResultWithData WriteSectors(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout,
            boolean useCommonThread) throws ATADeviceException {
        if (copyBuffer == null) {
            throw new IllegalArgumentException("copyBuffer");
        }

        WriteSectorsCommand command = __Factory.CreateWriteSectorsCommand(copyBuffer, lba, sectorCount,
                timeout);

        if (useCommonThread) {
            try {
                __IsWritingUsingOtherThreads = true;
                RunInCommonThread(command);
            } finally {
                __IsWritingUsingOtherThreads = false;
            }
        } else {
            // The caller's-thread path leaves the writing flag unset.
            command.run();
        }

        DiskResultWithData result = (DiskResultWithData) command.Result();
        if (result.Exception() != null) {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    /**
     * Goes through the six-argument overload and so runs on the common thread without read-long.
     */
    public CopyBuffer ReadSectors(long LBA, int LBCount, IOMode mode, int timeOut) throws ATADeviceException {
        return ReadSectors(1, LBA, LBCount, mode, timeOut, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut)
            throws ATADeviceException {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, false);
    }

    /**
     * Runs on the caller's thread; useTwoAllocationCount picks an allocation count of 2 instead of
     * 1.
     */
    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong,
            boolean useTwoAllocationCount) throws ATADeviceException {
        return ReadSectors(useTwoAllocationCount ? 2 : 1, block.LBA(), block.LBCountAsInt(), mode, timeOut,
                useReadLong, false);
    }

    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut,
            boolean useReadLong) throws ATADeviceException {
        return ReadSectors(allocationCount, LBA, LBCount, mode, timeOut, useReadLong, true);
    }

    /**
     * Only a null mode is rejected here; other arguments pass straight to the factory.
     */
    public CopyBuffer ReadSectors(int allocationCount, long LBA, int LBCount, IOMode mode, int timeOut,
            boolean useReadLong, boolean useCommonThread) throws ATADeviceException {
        if (mode == null) {
            throw new IllegalArgumentException("mode");
        }

        ReadSectorsCommand command = __Factory.CreateReadSectorsCommand(LBA, LBCount, mode, timeOut, useReadLong,
                allocationCount);
        if (useCommonThread) {
            try {
                __IsDiskReading = true;
                RunInCommonThread(command);
            } finally {
                __IsDiskReading = false;
            }
        } else {
            command.run();
        }

        CopyBuffer copyBuffer = ProcessReadingResult(command, LBA, LBCount);
        // Because ProcessReadingResult never returns null, only the inner result needs a null
        // check.
        if (copyBuffer.Result() != null && copyBuffer.Result().Exception() != null) {
            throw new ATADeviceException(copyBuffer.Result().Exception());
        }

        return copyBuffer;
    }

    @Override
    public abstract boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command);

    @Override
    public abstract boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command);

    public void SetCommandFactory(IReadWriteCommandFactory factory) {
        __Factory = factory;
    }

    public IReadWriteCommandFactory GetCommandFactory() {
        return __Factory;
    }

    public void SetWritingMode(boolean value) {
        __IsWritingUsingOtherThreads = value;
    }

    /**
     * Stops the worker before closing the handle, so no common-thread command is left using it.
     */
    @Override
    public void Stop() {
        StopAllThreads();
        Close(__DeviceHandle);
    }

    @Override
    public void AbortCurrentOperation() {
        super.AbortCurrentOperation();
    }

    /**
     * Probes the target power line for target channels and the source line otherwise, trying each
     * a second time on false.
     */
    public boolean GetPowerOnChannel() {
        boolean isPowered;
        if (__Channel.IsTarget()) {
            isPowered = GPIOMediator.Instance().DevicePower(__Channel.Index());
            if (!isPowered) {
                isPowered = GPIOMediator.Instance().DevicePower(__Channel.Index()); // Попытка 2
            }

            if (!isPowered) {
                return false;
            }
        } else {
            isPowered = GPIOMediator.Instance().SourceDevicePower();
            if (!isPowered) {
                isPowered = GPIOMediator.Instance().SourceDevicePower(); // Попытка 2
            }

            if (!isPowered) {
                return false;
            }
        }

        // During reads or writes the check adds a one-unit sleep before it returns true.
        if (IsDiskReading() || IsDiskWriting()) {
            Helper.ThreadSleep(READ_WRITE_SLEEP_TIME_FOR_GPIO);
        }

        return true;
    }

    /**
     * IDENTIFY bytes 20–39 (words 10–19); ATA stores two characters per word in swapped order, so
     * the bytes are swapped back and padding is trimmed.
     */
    public String SerialNumber() {
        byte[] serialNumberBytes = new byte[20];
        System.arraycopy(__IdentifyData, 20, serialNumberBytes, 0, serialNumberBytes.length);

        Helper.SwapWordBytes(serialNumberBytes);
        return new String(serialNumberBytes).trim();
    }

    /**
     * IDENTIFY bytes 54–93, words 27–46.
     */
    public String Model() {
        byte[] bytes = new byte[40];
        System.arraycopy(__IdentifyData, 54, bytes, 0, bytes.length);

        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    /**
     * IDENTIFY bytes 46–53, words 23–26.
     */
    public String FirmwareRevision() {
        byte[] bytes = new byte[8];
        System.arraycopy(__IdentifyData, 46, bytes, 0, bytes.length);

        Helper.SwapWordBytes(bytes);
        return new String(bytes).trim();
    }

    /**
     * An empty model yields "" rather than a string of separators.
     */
    public String ToModelString() // Пока только так
    {
        String model = Model();
        if (model == null || model.isEmpty()) {
            return "";
        }

        return model + ", " + FirmwareRevision() + ", " + SerialNumber();
    }

    /**
     * Two disks are equal when model, firmware revision and serial number all match, whatever
     * channel or location they sit on.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ATADisk)) {
            return false;
        }

        ATADisk other = (ATADisk) obj;

        return other.Model().equals(Model()) && other.FirmwareRevision().equals(FirmwareRevision())
                && other.SerialNumber().equals(SerialNumber());
    }

    public boolean MustUnreadableSectorsBeWritten() {
        return __UnreadableSectorsPattern.length() > 0;
    }

    /**
     * The empty string is accepted and turns off writing of unreadable sectors.
     */
    public void ChangeDiskToDiskCopyUnreadablePattern(String pattern) {
        if (pattern == null) {
            throw new IllegalArgumentException("pattern");
        }

        __UnreadableSectorsPattern = pattern;
    }

    public abstract int DoReadSectors(ByteBuffer buffer, int sectorCount, boolean useCache, boolean useReadLong,
                                      long LBA, int LBCount, int allocationCount);

    public abstract int DoWriteSectors(ByteBuffer buffer, int sectorCount, boolean useCache, long LBA,
                                       int timeout);

    public void SetLastReadResult(DiskResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        __LastReadResult = DiskResultWithData.Create(result, 0);
    }

    public void SetLastWriteResult(DiskResult result) {
        if (result == null) {
            throw new IllegalArgumentException("result");
        }

        __LastWriteResult = DiskResultWithData.Create(result, 0);
    }

    public DiskResultWithData LastReadResult() {
        return __LastReadResult;
    }

    public DiskResultWithData LastWriteResult() {
        return __LastWriteResult;
    }

    /**
     * Target channels are left untouched; only the source device's power is switched.
     */
    @Override
    public void SetPower(boolean value) {
        if (!this.Channel().IsTarget()) {
            GPIOMediator.Instance().SetSourceDevicePower(value);
        }
    }

    /**
     * Waits for I/O to settle before freeing buffers owned by this disk and by the current common
     * thread.
     */
    public void FreeAllCopyBuffers() {
        WaitWhileReadingOrWriting();

        CopyBufferManager.Instance().FreeAll(this);
        CopyBufferManager.Instance().FreeAll(__CommonThread);
    }

    /**
     * Gives up after 500 polls of one unit each, about 500 ms, even if I/O is still in progress.
     */
    public void WaitWhileReadingOrWriting() {
        int waitCount = 0;
        while ((IsDiskReading() || IsDiskWriting()) && (waitCount < 500)) // 500msec
        {
            Helper.ThreadSleep(READ_WRITE_SLEEP_TIME_FOR_GPIO); // нужно в 1 мс уложиться

            waitCount++;
        }
    }

    /**
     * Already unlocked returns true. No stored password or an unsupported channel returns false.
     * Otherwise the unlock command is sent with that password as a 512-byte payload.
     */
    public boolean TrySecurityUnlock() {
        if (!IsLocked()) {
            return true;
        }

        if (GetLastUsedPassword() == null) {
            return false;
        }

        if (!CanStateBeRecoveredAfterPowerCycle()) {
            return false;
        }

        // These device-select values choose master or slave in ir6.
        byte MASTER_LOCATION = (byte) 0xA0;
        byte SLAVE_LOCATION = (byte) 0xB0;

        ATARegisters securityUnlockRegisters = new ATARegisters()
                .Set(IDERegister.ir7, (byte) 0xF2)
                .Set(IDERegister.ir6, Location() == ATADeviceLocation.dlMaster ? MASTER_LOCATION : SLAVE_LOCATION);

        try {
            return Channel()
                    .ProcessATACommand(securityUnlockRegisters, GetLastUsedPassword(), DataDirection.ddOut,
                            DISK_DEFAULT_TIMEOUT, 512)
                    .Result() == ATAResult.ataOk;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Rejects a negative LBA or an unsupported channel, then reads the native maximum; a native
     * maximum of 1000 rejects 1200 but allows 800.
     */
    public boolean TrySetMaxAddress(long lba, boolean isVolatile) {
        if (!CanStateBeRecoveredAfterPowerCycle()) {
            return false;
        }

        if (lba < 0) {
            return false;
        }

        try {
            boolean isLba48Supported = LBA48Supported();

            ATAResultWithData result = isLba48Supported ? ReadNativeMaxAddressExt()
                    : ReadNativeMaxAddress();
            if (!result.IsOK() || (result.LBA() < lba)) {
                return false;
            }

            // Uses the same addressing width as the native read, so 48-bit drives get the
            // split-register form.
            return isLba48Supported ? SetMaxAddressExt(lba, isVolatile) : SetMaxAddress(lba, isVolatile);
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public abstract ATAResultWithData ReadNativeMaxAddressExt();

    @Override
    public abstract ATAResultWithData ReadNativeMaxAddress();

    @Override
    public String toString() {
        return Model() + " / " + SerialNumber();
    }

    /**
     * Arguments are checked first, then a destroyed range returns an error before any command is
     * sent.
     */
    public ATAResultWithData ReadLong(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        // The 28-bit read-long is allowed when SCT or 48-bit addressing is missing.
        boolean allowOldReadLong = !SCTSupported() || !LBA48Supported();

        // Если окрестности блока разрушены и мы не можем работать по этому адресу, то дадим ошибку
        if (DarthVader.IsRangeDestroyed(__Channel, lba, 1, false)) {
            return ATAResultWithData.Error();
        }

        // 0xFFFFFFF is 268435455, the highest 28-bit LBA; 0x10000000 skips straight to SCT.
        if (allowOldReadLong && (lba <= 0xFFFFFFF)) {
            // LBA28
            ATAResultWithData res = ReadLongLBA28(lba, timeout);

            if (res.Result() == ATAResult.ataOk) {
                return res;
            }
        }

        // Либо LBA48, либо LBA28 не удалось, будем читать через SCT
        return ReadLongSCT(lba, timeout);
    }

    /**
     * Writes 1024 random bytes as two sectors through SCT write-long at lba.
     */
    public ATAResult MakeBadSCT(long lba, int timeout) {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout < 0");
        }

        if (lba < 0) {
            throw new IllegalArgumentException("lba < 0");
        }

        // Выберем случайные данные для записи в SCT
        Random r = new Random();
        byte[] data = new byte[512 * 2];
        r.nextBytes(data);

        // Теперь пытаемся записать данные
        return WriteLongSCT(lba, data, 2, timeout);
    }

    /**
     * Any non-Ok wait result is reported as an RDY timeout.
     */
    public ATAResult WaitBeforeReadWrite() {
        ATAResult waitRes = WaitRDY(5000);
        if (waitRes != ATAResult.ataOk) {
            return ATAResult.ataRDYTimeout;
        }

        return waitRes;
    }

    /**
     * The channel index as text; it also names this disk's threads.
     */
    public String GetInformationId() {
        return Integer.toString(Channel().Index());
    }

    public boolean IsBusy() {
        return false;
    }

    /**
     * Resets through the channel for this disk's location only.
     */
    @Override
    public void Reset() {
        __Channel.Reset(__Location);
    }

    public int NativePortNumber() {
        return -1;
    }
}
