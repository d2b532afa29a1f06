/*
 * Base for disk commands: it holds the target disk, the timeout (10 minutes by default), the start
 * time and the "new" flag. It also supplies helpers for opening and closing the device and for
 * emulating an error status; subclasses override run. The 2 MiB scratch buffers are shared by
 * name. A thread named THREAD_THAT_USES_COMMON_BUFFERS uses the static common pair. Any other
 * thread lazily gets its own pair in the static maps, kept until RemoveBuffers is called for it.
 */
package DalmeTix.Commands;

import DalmeTix.ATADisk;
import DalmeTix.SCSI.SCSIDisk;

import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.util.HashMap;

public abstract class ATADiskCommand extends CommandBase {
    /**
     * Matched against the thread name with equals, so every thread carrying this exact name shares
     * the common buffers.
     */
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";

    private static final int DEFAULT_COMMAND_TIMEOUT = 600000; // 10 min

    protected ATADisk __Disk;
    /**
     * volatile so a flag set by Set on one thread is seen by IsNew on another.
     */
    protected volatile boolean __IsNew;
    protected int __Timeout;
    protected long __StartTime;

    /**
     * Keyed by the Thread object itself; an entry stays until RemoveBuffers is called for that
     * thread.
     */
    protected static final HashMap<Thread, byte[]> __ThreadToArrayBufferMap = new HashMap<>();
    protected static final HashMap<Thread, ByteBuffer> __ThreadToByteBufferMap = new HashMap<>();
    protected static byte[] __CommonArrayBuffer = new byte[2 * 1024 * 1024];
    protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);

    public ATADiskCommand(ATADisk device) {
        if(device == null)
            throw new IllegalArgumentException("device");

        __Disk = device;
        __Timeout = DEFAULT_COMMAND_TIMEOUT;
        __StartTime = 0;
    }

    /**
     * Only the sign counts: -5 gives Error, 0 or any positive value gives Ok.
     */
    protected DiskResult DetermineSCSIResult(int operationResult, long time) {
        DiskResult result = DiskResult.Ok;

        if (operationResult < 0) {
            result = DiskResult.Error;
        }

        return result;
    }

    protected int OpenDevice(boolean readMode, boolean writeMode) {
        int deviceId = __Disk.OpenDevice(readMode, writeMode);
        // -1 signals failure; for SCSI disks the message also gets "sd" followed by the device
        // letters.
        if(deviceId == -1) {
            throw new UnsupportedOperationException("Open device error" + (__Disk instanceof SCSIDisk ? ": sd" + ((SCSIDisk) __Disk).DeviceLetters() : ""));
        }
        return deviceId;
    }

    protected void CloseDevice(int deviceId) {
        __Disk.Close(deviceId);
    }

    protected ByteBuffer GetByteBuffer() {
        Thread currentThread = Thread.currentThread();
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonByteBuffer;
        }
        else {
            ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);
            // First call on a thread allocates a direct 2 MiB buffer and remembers it; later calls
            // on that thread return the same one.
            if (result == null) {
                result = ByteBuffer.allocateDirect(2 * 1024 * 1024);
                __ThreadToByteBufferMap.put(currentThread, result);
            }

            return result;
        }
    }

    protected byte[] GetArrayBuffer() {
        Thread currentThread = Thread.currentThread();
        if(currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) {
            return __CommonArrayBuffer;
        }
        else {
            byte[] result = __ThreadToArrayBufferMap.get(currentThread);
            // Same lazy per-thread scheme as GetByteBuffer, using a heap array.
            if (result == null) {
                result = new byte[2 * 1024 * 1024];
                __ThreadToArrayBufferMap.put(currentThread, result);
            }

            return result;
        }
    }

    /**
     * Makes the channel report status byte 1.
     */
    protected void SetErrorStatus() {
        __Disk.Channel().EmulateStatus((byte) 1);
    }

    /**
     * Subclasses must override; the base run always throws.
     */
    public void run() {
        throw new UnsupportedOperationException("Implement in child classes.");
    }

    public boolean IsNew() {
        return __IsNew;
    }

    public void MakeOld() {
        __IsNew = false;
    }

    public static void RemoveBuffers(Thread thread) {
        if(thread == null)
            throw new IllegalArgumentException("thread");

        __ThreadToArrayBufferMap.remove(thread);
        __ThreadToByteBufferMap.remove(thread);
    }

    public int Timeout() {
        return __Timeout;
    }

    public void SetTimeout(int timeout) {
        __Timeout = timeout;
    }

    /**
     * Expects a System.nanoTime value and returns microseconds, e.g. 3,000,000 ns elapsed gives
     * 3000.
     */
    public static long CalculateCommandTime(long startTime) {
        return (System.nanoTime() - startTime) / 1000;
    }
}
