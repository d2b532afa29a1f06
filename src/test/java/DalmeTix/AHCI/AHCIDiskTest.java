/*
 * JUnit tests that drive AHCIDisk against an in-memory SATA drive. Each test creates disks through
 * the disk helpers, which register them so that stopDisks can stop them, free their copy buffers
 * and clear source write protection after the test. The tests write random sector data, read it
 * back by several routes and check results for split transfers, timeouts, destroyed ranges, max
 * address, read long, SCT bad sectors, security unlock, identify data, power, abort and write
 * protection.
 */
package DalmeTix.AHCI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import Common.ATAResultWithData;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.Enums.ATAResult;
import Common.Enums.DiskResult;
import Common.Helper;
import DalmeTix.ATAController;
import DalmeTix.ATARegisters;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Emulators.DarthVader;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class AHCIDiskTest {
    /**
     * Drive size in sectors, so valid LBAs run from 0 to 99999.
     */
    private static final int CAPACITY = 100000;
    /**
     * Timeout for every command, except where a test passes its own.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Every disk a test creates, kept so that stopDisks can stop it and free its buffers.
     */
    private final List<AHCIDisk> disks = new ArrayList<>();

    private AHCIDisk disk(InMemorySATADrive drive, boolean isTarget) {
        // The list size gives each new channel the next index. The controller flag decides whether
        // the channel counts as target, which the write-protection check lets through.
        AHCIChannel channel = new AHCIChannel(new ATAController(isTarget), (byte) 0, disks.size(), drive);
        // Model, serial and features come from the identify data the drive returns.
        AHCIDisk disk = new AHCIDisk(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, TIMEOUT).Data());
        disks.add(disk);
        return disk;
    }

    private AHCIDisk disk(boolean lba48, boolean sct) {
        // lba48 and sct pick the drive's features. Null gives a drive with no password, so it
        // starts unlocked.
        return disk(new InMemorySATADrive(CAPACITY, "MODEL X", "SN1", "FW1", lba48, sct, null), false);
    }

    @After
    public void stopDisks() {
        // Protection is cleared first, so a test that set it cannot leave later tests
        // write-protected.
        GPIOMediator.Instance().SetWriteProtectedSource(false);
        for (AHCIDisk disk : disks) {
            disk.Stop();
            // FreeAll releases the copy buffers allocated for that disk.
            CopyBufferManager.Instance().FreeAll(disk);
        }
    }

    private static byte[] data(int sectors, long seed) {
        byte[] bytes = new byte[sectors * 512];
        // A fixed seed makes the data repeatable: the same seed and size always give the same
        // bytes.
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static CopyBuffer buffer(byte[] bytes) {
        CopyBuffer buffer = new CopyBuffer(bytes.length);
        // rewind moves the position back to 0 after put, so the data is read from the start.
        buffer.Buffer().put(bytes).rewind();
        return buffer;
    }

    private static byte[] bytes(CopyBuffer buffer, int length) {
        byte[] bytes = new byte[length];
        // A cleared duplicate reads from index 0 whatever the buffer's position and limit, and
        // leaves both unchanged. A length over the capacity throws BufferUnderflowException.
        buffer.Buffer().duplicate().clear().get(bytes);
        return bytes;
    }

    private static DiskResult read(AHCIDisk disk, long lba, int count) throws Exception {
        return disk.ReadSectors(lba, count, IOMode.DMA, TIMEOUT).Result().DiskResult();
    }

    @Test
    public void writtenSectorsReadBackOnTheCommonThreadAndTheCallingThread() throws Exception {
        AHCIDisk disk = disk(true, false);
        byte[] first = data(8, 1);
        byte[] second = data(4, 2);
        // A clone is written, so that first stays an untouched copy for the comparison.
        assertEquals(DiskResult.Ok, disk.WriteSectors(first.clone(), 10, 8).DiskResult());
        assertEquals(DiskResult.Ok, disk.WriteSectors(buffer(second), 20, 4, TIMEOUT).DiskResult());

        CopyBuffer read = disk.ReadSectors(10, 8, IOMode.PIO, TIMEOUT);
        assertEquals(DiskResult.Ok, read.Result().DiskResult());
        assertArrayEquals(first, bytes(read, first.length));
        assertArrayEquals(second, bytes(disk.Read(new Block(20, 4), IOMode.DMA, TIMEOUT, false, false), second.length));

        assertEquals(DiskResult.Ok, disk.Write(buffer(first), 30, 8, TIMEOUT).DiskResult());
        assertArrayEquals(first, bytes(disk.Read(new Block(30, 8), IOMode.PIO, TIMEOUT, false, false), first.length));
    }

    @Test
    public void moreThan256SectorsMoveInPortionsWithoutLba48AndAtOnceWithIt() throws Exception {
        // One LBA28 command carries at most 256 sectors, so 300 sectors force the drive without
        // LBA48 to split the transfer.
        for (boolean lba48 : new boolean[] {false, true}) {
            AHCIDisk disk = disk(lba48, false);
            byte[] bytes = data(300, 3);
            assertEquals(DiskResult.Ok, disk.Write(buffer(bytes), 1000, 300, TIMEOUT).DiskResult());
            CopyBuffer read = disk.Read(new Block(1000, 300), IOMode.DMA, TIMEOUT, false, false);
            assertEquals(DiskResult.Ok, read.Result().DiskResult());
            assertArrayEquals("lba48 " + lba48, bytes, bytes(read, bytes.length));
        }
    }

    /**
     * A drive that takes a fixed time over each command.
     */
    private static class SlowDrive extends InMemorySATADrive {
        private final int delay;

        SlowDrive(int delay) {
            super(CAPACITY, "M", "S", "F", false, false, null);
            this.delay = delay;
        }

        @Override
        public ATAResultWithData RunCommand(ATARegisters registers, ATARegisters previous, ByteBuffer data,
                DataDirection direction, int size, int timeout) {
            // The pause comes before the real command, so every command, each portion included,
            // takes at least that long.
            Helper.ThreadSleep(delay);
            return super.RunCommand(registers, previous, data, direction, size, timeout);
        }
    }

    @Test
    public void portionsEndInTimeoutWhenTheWholeTransferRunsPastTheTimeout() throws Exception {
        // One 300 pause fits inside the 500 timeout, but 300 sectors without LBA48 need at least
        // two commands, 600 or more in all. The timeout therefore counts over the whole transfer,
        // and both the write and the read report Timeout.
        AHCIDisk disk = disk(new SlowDrive(300), false);
        assertEquals(DiskResult.Timeout, disk.Write(buffer(data(300, 10)), 0, 300, 500).DiskResult());
        assertEquals(DiskResult.Timeout,
                disk.Read(new Block(0, 300), IOMode.DMA, 500, false, false).Result().DiskResult());
    }

    @Test
    public void nativeBufferPathsWriteAndReadAndReportADriveErrorAsError() {
        AHCIDisk disk = disk(false, false);
        byte[] bytes = data(3, 4);
        // The ByteBuffer overload builds a command, and run executes it on this thread.
        WriteSectorsCommand write = disk.CreateWriteSectorsCommand(ByteBuffer.wrap(bytes), 40, 3, TIMEOUT);
        write.run();
        assertEquals(DiskResult.Ok, ((Common.DiskResultWithData) write.Result()).DiskResult());

        // A plain ReadSectorsCommand, built directly rather than through the disk's factory.
        ReadSectorsCommand read = new ReadSectorsCommand(disk);
        read.Set(40, 3, IOMode.DMA, TIMEOUT, false);
        read.run();
        CopyBuffer result = (CopyBuffer) read.Result();
        assertEquals(DiskResult.Ok, result.Result().DiskResult());
        assertArrayEquals(bytes, bytes(result, bytes.length));

        // Three sectors from the last LBA, 99999, run two sectors past the end, so the drive fails
        // both this write and the read below.
        write = disk.CreateWriteSectorsCommand(ByteBuffer.wrap(bytes), CAPACITY - 1, 3, TIMEOUT);
        write.run();
        assertEquals(DiskResult.Error, ((Common.DiskResultWithData) write.Result()).DiskResult());
        read.Set(CAPACITY - 1, 3, IOMode.DMA, TIMEOUT, false);
        read.run();
        assertEquals(DiskResult.Error, ((CopyBuffer) read.Result()).Result().DiskResult());
    }

    @Test
    public void destroyedRangesFailUntilRestored() throws Exception {
        AHCIDisk disk = disk(true, false);
        AHCIChannel channel = disk.AHCIChannel();
        // Ranges come as parallel arrays of first LBA, last LBA and a flag that, as the checks
        // below show, also blocks writes. Ranges set before Activate have no effect.
        DarthVader.Destroy(channel, new long[] {50}, new long[] {59}, new boolean[] {true});
        assertFalse("not activated", DarthVader.IsRangeDestroyed(channel, 50, 1, true));
        DarthVader.Activate(channel);
        try {
            assertTrue(DarthVader.GetStatus(channel));
            // Range 50-59 blocks reads and writes; range 70-79 blocks only reads.
            DarthVader.Destroy(channel, new long[] {50, 70}, new long[] {59, 79}, new boolean[] {true, false});
            // LBA 45 with 6 sectors ends at 50 and hits the range; with 5 sectors it ends at 49
            // and passes.
            assertEquals(DiskResult.Error, read(disk, 45, 5 + 1));
            assertEquals(DiskResult.Ok, read(disk, 45, 5));
            assertEquals(DiskResult.Error, read(disk, 59, 1));
            // Verify, write and read long also fail on any overlap: the verify covers 40-59 and
            // the write covers 58-59.
            assertEquals(ATAResult.ataERR, disk.ReadVerifyLBA28(55, (short) 1, TIMEOUT).Result());
            assertEquals(ATAResult.ataERR, disk.ReadVerifyLBA48(40, (short) 20, TIMEOUT).Result());
            assertEquals(DiskResult.Error, disk.WriteSectors(data(2, 5), 58, 2).DiskResult());
            assertEquals(ATAResult.ataERR, disk.ReadLong(52, TIMEOUT).Result());
            assertEquals(DiskResult.Error, read(disk, 75, 1));
            assertEquals("writes pass a range without the write flag", DiskResult.Ok,
                    disk.WriteSectors(data(1, 6), 75, 1).DiskResult());

            // Restore lifts the ranges, but the feature stays active, as GetStatus shows.
            DarthVader.Restore(channel);
            assertTrue(DarthVader.GetStatus(channel));
            assertEquals(DiskResult.Ok, read(disk, 50, 10));
            assertTrue(disk.ReadVerifyLBA28(55, (short) 1, TIMEOUT).IsOK());
        } finally {
            // Placed in finally, so the channel is deactivated even when an assertion fails.
            DarthVader.Deactivate(channel);
        }
        assertFalse(DarthVader.GetStatus(channel));
    }

    @Test
    public void maxAddressIsReadAndLoweredWithinTheNativeMax() throws Exception {
        for (boolean lba48 : new boolean[] {false, true}) {
            AHCIDisk disk = disk(lba48, false);
            // The native max is the last LBA, one below the capacity.
            assertEquals(CAPACITY - 1, disk.ReadNativeMaxAddress().LBA());
            assertEquals(CAPACITY - 1, disk.ReadNativeMaxAddressExt().LBA());
            // CAPACITY lies past the native max and -1 is negative, so both are refused.
            assertFalse(disk.TrySetMaxAddress(CAPACITY, false));
            assertFalse(disk.TrySetMaxAddress(-1, false));
            assertEquals(DiskResult.Ok, read(disk, 70000, 1));

            // After the max is lowered to 0x1234, that LBA still reads and 0x1235 lies past it.
            // 0x1230 with 8 sectors runs to 0x1237 and crosses it.
            assertTrue(disk.TrySetMaxAddress(0x1234, true));
            assertEquals(DiskResult.Ok, read(disk, 0x1234, 1));
            assertEquals("lba48 " + lba48, DiskResult.Error, read(disk, 0x1235, 1));
            assertEquals(DiskResult.Error, read(disk, 0x1230, 8));
            assertEquals("the native max stays", CAPACITY - 1, disk.ReadNativeMaxAddressExt().LBA());
        }
    }

    @Test
    public void readLongGoesThroughReadLongOrSct() throws Exception {
        byte[] sector = data(1, 7);
        // This drive lacks LBA48, and its ReadLong returns 520 bytes with the 512-byte sector
        // first. The LBA48 SCT drive below returns only the 512.
        AHCIDisk old = disk(false, true);
        old.WriteSectors(sector.clone(), 5, 1);
        ATAResultWithData result = old.ReadLong(5, TIMEOUT);
        assertTrue(result.IsOK());
        assertEquals(520, result.Data().length);
        assertArrayEquals(sector, Arrays.copyOf(result.Data(), 512));
        // With useReadLong set, ReadSectors and a plain command both give a buffer of limit 520
        // that holds the ReadLong bytes.
        CopyBuffer readLong = old.ReadSectors(1, 5, 1, IOMode.PIO, TIMEOUT, true);
        assertEquals("the sector and its ECC bytes", 520, readLong.Buffer().limit());
        assertArrayEquals(result.Data(), bytes(readLong, 520));
        ReadSectorsCommand command = new ReadSectorsCommand(old);
        command.Set(5, 1, IOMode.PIO, TIMEOUT, true);
        command.run();
        assertEquals(520, ((CopyBuffer) command.Result()).Buffer().limit());

        AHCIDisk sct = disk(true, true);
        sct.WriteSectors(sector.clone(), 6, 1);
        result = sct.ReadLong(6, TIMEOUT);
        assertTrue(result.IsOK());
        assertArrayEquals(sector, result.Data());

        // On the SCT drive, a read-long ReadSectors reports Ok and holds just the sector.
        CopyBuffer read = sct.ReadSectors(1, 6, 1, IOMode.PIO, TIMEOUT, true);
        assertEquals(DiskResult.Ok, read.Result().DiskResult());
        assertArrayEquals(sector, bytes(read, 512));
    }

    @Test
    public void makeBadSctMakesThatSectorUnreadableUntilItIsWritten() throws Exception {
        AHCIDisk disk = disk(true, true);
        // Only LBA 31 is marked. LBA 31 and the range 28-35 that covers it fail to read, while its
        // neighbours 30 and 32 read.
        assertEquals(ATAResult.ataOk, disk.MakeBadSCT(31, TIMEOUT));
        assertEquals(DiskResult.Error, read(disk, 31, 1));
        assertEquals(DiskResult.Error, read(disk, 28, 8));
        assertEquals(DiskResult.Ok, read(disk, 30, 1));
        assertEquals(DiskResult.Ok, read(disk, 32, 1));

        byte[] sector = data(1, 8);
        // Writing the sector clears the mark, and the new data reads back.
        assertEquals(DiskResult.Ok, disk.WriteSectors(sector.clone(), 31, 1).DiskResult());
        assertArrayEquals(sector, bytes(disk.ReadSectors(31, 1, IOMode.DMA, TIMEOUT), 512));

        assertEquals("no SCT", ATAResult.ataERR, disk(true, false).MakeBadSCT(31, TIMEOUT));
    }

    /**
     * Builds an unlock sector: the password bytes, zero-padded or cut to 32, go at offsets 2 to
     * 33, and every other byte stays zero.
     */
    private static byte[] unlockSector(String password) {
        byte[] sector = new byte[512];
        System.arraycopy(Arrays.copyOf(password.getBytes(), 32), 0, sector, 2, 32);
        return sector;
    }

    @Test
    public void securityUnlockOpensALockedDriveOnlyWithItsPassword() throws Exception {
        // A drive built without a password unlocks at once.
        assertTrue(disk(false, false).TrySecurityUnlock());

        // A 32-byte password makes the drive start locked.
        InMemorySATADrive drive = new InMemorySATADrive(CAPACITY, "M", "S", "F", false, false,
                Arrays.copyOf("secret".getBytes(), 32));
        AHCIDisk disk = disk(drive, false);
        assertTrue(disk.IsLocked());
        // With no password set, or with a wrong one, unlock fails and reads are refused.
        assertFalse("no password", disk.TrySecurityUnlock());
        disk.SetLastUsedPassword(unlockSector("wrong"));
        assertFalse(disk.TrySecurityUnlock());
        assertEquals(DiskResult.Error, read(disk, 0, 1));

        disk.SetLastUsedPassword(unlockSector("secret"));
        assertTrue(disk.TrySecurityUnlock());
        assertEquals(DiskResult.Ok, read(disk, 0, 1));
    }

    @Test
    public void identityComesFromIdentify() {
        AHCIDisk disk = disk(false, false);
        assertEquals("MODEL X", disk.Model());
        assertEquals("SN1", disk.SerialNumber());
        assertEquals("FW1", disk.FirmwareRevision());
        assertEquals("MODEL X, FW1, SN1", disk.ToModelString());
        assertEquals("MODEL X / SN1", disk.toString());
        assertTrue(disk.IsIdentified());
        // Equality ignores the SCT feature but not the serial: same model, serial and firmware
        // compare equal, and a different serial does not.
        assertEquals(disk, disk(false, true));
        AHCIDisk other = disk(new InMemorySATADrive(CAPACITY, "MODEL X", "SN2", "FW1", false, false, null), false);
        assertNotEquals(disk, other);
        // A drive with no serial number leaves the disk unidentified.
        assertFalse(disk(new InMemorySATADrive(CAPACITY, "MODEL X", "", "FW1", false, false, null), false).IsIdentified());
    }

    @Test
    public void powerAbortAndWriteProtection() throws Exception {
        AHCIDisk source = disk(false, false);
        // Built on a target controller, which matters for the write-protection checks at the end.
        AHCIDisk target = disk(new InMemorySATADrive(CAPACITY, "M", "S", "F", false, false, null), true);
        // Target power switches per disk, while source power follows the GPIO source power
        // setting.
        assertTrue(target.GetPowerOnChannel());
        target.SetPower(false);
        assertFalse(target.GetPowerOnChannel());
        target.SetPower(true);
        assertTrue(target.GetPowerOnChannel());
        GPIOMediator.Instance().SetSourceDevicePower(false);
        try {
            assertFalse(source.GetPowerOnChannel());
        } finally {
            // Restored in finally, so source power comes back on even if the check fails.
            GPIOMediator.Instance().SetSourceDevicePower(true);
        }

        // The abort affects only the next operation: that read returns Aborted and the one after
        // it Ok.
        source.AbortCurrentOperation();
        assertEquals(DiskResult.Aborted,
                source.Read(new Block(0, 1), IOMode.DMA, TIMEOUT, false, false).Result().DiskResult());
        assertEquals(DiskResult.Ok, source.Read(new Block(0, 1), IOMode.DMA, TIMEOUT, false, false).Result().DiskResult());

        // With source protection on, the write to the non-target source fails and its sector still
        // reads as zeros, while the target still takes the write.
        GPIOMediator.Instance().SetWriteProtectedSource(true);
        byte[] sector = data(1, 9);
        assertEquals(DiskResult.Error, source.WriteSectors(sector.clone(), 3, 1).DiskResult());
        assertArrayEquals(new byte[512], bytes(source.ReadSectors(3, 1, IOMode.DMA, TIMEOUT), 512));
        assertEquals(DiskResult.Ok, target.WriteSectors(sector.clone(), 3, 1).DiskResult());
        assertArrayEquals(sector, bytes(target.ReadSectors(3, 1, IOMode.DMA, TIMEOUT), 512));
    }
}
