/*
 * Exercises SCSIDisk against a 64-sector, zero-filled regular file in a temporary folder: setUp
 * sets the device-file prefix property to the folder's "sd" and creates "sdx", so the disk built
 * with name "x" works on that file. The tests write and read back through both write overloads and
 * compare with the file's bytes at lba * 512. They also run the read and write commands directly
 * on a deleted file, read past the end, and check that writes are refused while the GPIO source
 * write-protect switch is on. tearDown undoes the switch and the property, which outlive each
 * test.
 */
package DalmeTix.SCSI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferManager;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import DalmeTix.ATAController;
import DalmeTix.Commands.SCSIReadSectorsCommand;
import DalmeTix.Commands.SCSIWriteSectorsCommand;
import DalmeTix.Emulators.EmulatedChannel;
import DalmeTix.Enums.IOMode;
import DalmeTix.GPIO.GPIOMediator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCSIDiskTest {
    private static final int TIMEOUT = 10000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path file;
    private SCSIDisk disk;

    @Before
    public void setUp() throws Exception {
        System.setProperty(SCSIDisk.DEVICE_FILE_PREFIX_PROPERTY, folder.getRoot() + "/sd");
        file = Files.write(folder.getRoot().toPath().resolve("sdx"), new byte[64 * 512]);
        disk = new SCSIDisk(new EmulatedChannel(new ATAController(false), (byte) 0), new byte[512], "x");
    }

    @After
    public void tearDown() {
        // GPIOMediator is one shared instance, so a write-protect flag left on would make writes
        // in later tests fail.
        GPIOMediator.Instance().SetWriteProtectedSource(false);
        disk.Stop();
        System.clearProperty(SCSIDisk.DEVICE_FILE_PREFIX_PROPERTY);
    }

    /**
     * Byte i is (i * 31 + seed) cut to 8 bits; for seed 7 that gives 7, 38, 69, so different seeds
     * give different patterns.
     */
    private static byte[] sectors(int count, int seed) {
        byte[] data = new byte[count * 512];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private CopyBuffer buffer(byte[] data) throws Exception {
        CopyBuffer buffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this);
        // Filling a duplicate leaves the CopyBuffer's own position and limit as they were
        // allocated.
        buffer.Buffer().duplicate().put(data);
        return buffer;
    }

    private static byte[] data(CopyBuffer buffer, int count) {
        byte[] data = new byte[count * 512];
        // Reads from index 0 of a duplicate, wherever the read left the original's position.
        buffer.Buffer().duplicate().position(0).get(data);
        return data;
    }

    private byte[] fileSectors(long lba, int count) throws Exception {
        // Sectors lba to lba + count - 1 are bytes lba * 512 up to (lba + count) * 512; for lba 5
        // and count 3 that is 2560 to 4096.
        return Arrays.copyOfRange(Files.readAllBytes(file), (int) lba * 512, (int) (lba + count) * 512);
    }

    private DiskResult read(long lba, int count) throws Exception {
        return disk.ReadSectors(lba, count, IOMode.PIO, TIMEOUT).Result().DiskResult();
    }

    @Test
    public void writtenSectorsReadBackAndLieInTheDeviceFileAtLbaTimes512() throws Exception {
        byte[] written = sectors(3, 7);
        assertEquals(DiskResult.Ok, disk.WriteSectors(buffer(written), 5, 3, TIMEOUT).DiskResult());

        CopyBuffer read = disk.ReadSectors(5, 3, IOMode.PIO, TIMEOUT);
        assertEquals(DiskResult.Ok, read.Result().DiskResult());
        assertArrayEquals(written, data(read, 3));
        assertArrayEquals(written, fileSectors(5, 3));

        byte[] bytes = sectors(2, 99);
        // The byte-array overload takes no timeout; passing a copy keeps the expected bytes apart
        // from whatever the call does with its array.
        assertEquals(DiskResult.Ok, disk.WriteSectors(bytes.clone(), 20, 2).DiskResult());
        assertArrayEquals(bytes, data(disk.ReadSectors(20, 2, IOMode.PIO, TIMEOUT), 2));
    }

    @Test
    public void missingDeviceFileGivesErrorFromBothCommandsWithoutThrowing() throws Exception {
        // The file is deleted after the disk was built, so both commands below find no device
        // file.
        Files.delete(file);

        SCSIReadSectorsCommand read = new SCSIReadSectorsCommand(buffer(new byte[0]), disk);
        read.Set(0, 1, IOMode.PIO, TIMEOUT, false);
        // run() executes each command on this thread, so its Result is ready at once: the read's
        // is its CopyBuffer, the write's a DiskResultWithData.
        read.run();
        assertEquals(DiskResult.Error, ((CopyBuffer) read.Result()).Result().DiskResult());

        SCSIWriteSectorsCommand write = new SCSIWriteSectorsCommand(disk, buffer(sectors(1, 1)), 0, 1, TIMEOUT);
        write.run();
        assertEquals(DiskResult.Error, ((DiskResultWithData) write.Result()).DiskResult());
    }

    @Test
    public void readRunningPastTheEndOfTheDeviceFileGivesError() throws Exception {
        // The file holds LBAs 0-63, so a two-sector read from 63 needs LBA 64, which lies past the
        // end.
        assertEquals(DiskResult.Error, read(63, 2));
    }

    @Test
    public void writeProtectedSourceRefusesWriteAndLeavesFileUnchanged() throws Exception {
        GPIOMediator.Instance().SetWriteProtectedSource(true);
        assertEquals(DiskResult.Error, disk.WriteSectors(buffer(sectors(1, 3)), 0, 1, TIMEOUT).DiskResult());
        // The file is still all 64 * 512 zero bytes after the refused write.
        assertArrayEquals(new byte[64 * 512], Files.readAllBytes(file));
    }
}
