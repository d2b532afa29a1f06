/*
 * Checks how the emulated disk's factory methods shape its answers: a good disk reads zeroes,
 * becomes its channel's master and reports LBA48 with its capacity in the identify data; error
 * disks fail only the direction and LBA they were built for; timeout disks fail requests whose
 * timeout is below their operation time. Each disk gets a fresh channel, and the helpers issue one
 * request and return only its DiskResult.
 */
package DalmeTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Emulators.EmulatedDisk;
import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.DiskResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

// In package DalmeTix to read the disk's identify data.
public class EmulatedDiskTest {

    private static EmulatedChannel channel() {
        return new EmulatedChannel(new ATAController(false), (byte) 0);
    }

    /**
     * Issues one PIO read of count sectors from lba and hands the buffer back to the shared
     * manager before taking its result.
     */
    private static DiskResult read(EmulatedDisk disk, long lba, int count, int timeout, boolean readLong)
            throws ATADeviceException {
        CopyBuffer buffer = disk.Read(new Block(lba, count), IOMode.PIO, timeout, readLong, false);
        CopyBufferManager.Instance().Free(buffer);
        return buffer.Result().DiskResult();
    }

    private static DiskResult write(EmulatedDisk disk, long lba, int count, int timeout)
            throws ATADeviceException {
        // Writes a fresh zero-filled buffer of count * 512 bytes, since only the result is
        // checked.
        return disk.Write(new CopyBuffer(count * 512), lba, count, timeout).DiskResult();
    }

    @Test
    public void goodDiskReadsZeroesAsChannelMasterWithLBA48() throws ATADeviceException {
        EmulatedChannel channel = channel();
        // A capacity of 2^40 sectors is far beyond the 28-bit range, so the disk must report LBA48
        // support.
        EmulatedDisk disk = EmulatedDisk.CreateGoodDisk(channel, 1L << 40, 0);

        CopyBuffer buffer = disk.Read(new Block(5, 8), IOMode.PIO, 1000, false, false);
        ByteBuffer data = buffer.Buffer();
        assertEquals(DiskResult.Ok, buffer.Result().DiskResult());
        // Eight sectors give a buffer positioned at 0 with limit 8 * 512 = 4096.
        assertEquals(0, data.position());
        assertEquals(8 * 512, data.limit());
        for (int i = 0; i < data.limit(); i++) {
            assertEquals("byte " + i, 0, data.get(i));
        }
        CopyBufferManager.Instance().Free(buffer);

        assertSame(disk, channel.MasterDevice());
        assertTrue(disk.LBA48Supported());
        // Bytes 200-207 are identify words 100-103, the 48-bit capacity in little-endian order.
        assertEquals(1L << 40, ByteBuffer.wrap(disk.__IdentifyData).order(ByteOrder.LITTLE_ENDIAN).getLong(200));
    }

    @Test
    public void errorLbaFailsOnlyRequestsCoveringItAndOnlyInItsDirection() throws ATADeviceException {
        EmulatedDisk readErrors = EmulatedDisk.CreateWithReadErrors(channel(), 1000, 0, 10);
        // The error sits at LBA 10, so a request fails when it covers 10: LBAs 10-13 and 7-10 do,
        // but 6-9 does not.
        assertEquals(DiskResult.Error, read(readErrors, 10, 4, 1000, false));
        assertEquals(DiskResult.Error, read(readErrors, 7, 4, 1000, false));
        assertEquals(DiskResult.Ok, read(readErrors, 6, 4, 1000, false));
        // A read-long request over the same range passes, and so does a write.
        assertEquals(DiskResult.Ok, read(readErrors, 10, 4, 1000, true));
        assertEquals(DiskResult.Ok, write(readErrors, 10, 4, 1000));

        EmulatedDisk writeErrors = EmulatedDisk.CreateWithWriteErrors(channel(), 1000, 0, 10);
        assertEquals(DiskResult.Error, write(writeErrors, 10, 4, 1000));
        assertEquals(DiskResult.Ok, read(writeErrors, 10, 4, 1000, false));
    }

    @Test
    public void timeoutDiskTimesOutOnlyWhenOperationTimeExceedsTimeout() throws ATADeviceException {
        EmulatedDisk disk = EmulatedDisk.CreateWithTimeouts(channel(), 1000, 2);
        // With an operation time of 2, a timeout of 1 fails and a timeout of exactly 2 passes, so
        // only a strictly smaller timeout times out.
        assertEquals(DiskResult.Timeout, read(disk, 0, 1, 1, false));
        assertEquals(DiskResult.Ok, read(disk, 0, 1, 2, false));
        assertEquals(DiskResult.Timeout, write(disk, 0, 1, 1));
        assertEquals(DiskResult.Ok, write(disk, 0, 1, 2));
    }

    @Test
    public void customDiskAppliesTimeoutThenErrorRule() throws ATADeviceException {
        EmulatedDisk disk = EmulatedDisk.CreateCustom(channel(), 1000, 2, 10);
        // Timeout 1 at the error LBA 10 gives Timeout, not Error, so the timeout rule is checked
        // first.
        assertEquals(DiskResult.Timeout, read(disk, 10, 1, 1, false));
        assertEquals(DiskResult.Error, read(disk, 10, 1, 2, false));
        assertEquals(DiskResult.Ok, read(disk, 11, 1, 2, false));
        // The timeout also hits LBA 11, which has no error, and the error LBA fails writes as well
        // as reads.
        assertEquals(DiskResult.Timeout, write(disk, 11, 1, 1));
        assertEquals(DiskResult.Error, write(disk, 10, 1, 2));
    }
}
