/*
 * Builds a SATA channel around an in-memory drive and wraps the channel's IDENTIFY data in an
 * AHCIDisk. It then writes four 512-byte sectors of 0x5A at LBA 100, reads them back by DMA, and
 * prints each result and whether the bytes match. Stop runs in finally, so the disk is stopped
 * even when a step inside the try throws.
 */
import Common.Buffers.CopyBuffer;
import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.AHCI.InMemorySATADrive;
import DalmeTix.ATAController;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import java.util.Arrays;

/**
 * Writes four sectors to the disk on an AHCI port and reads them back. The port holds the
 * in-memory drive of stubs/, standing in for a real one.
 */
public class ReadWriteExample {
    public static void main(String[] args) throws Exception {
        InMemorySATADrive drive = new InMemorySATADrive(1 << 20, "EXAMPLE DRIVE", "SN0001", "FW1.0", true, true, null);
        AHCIChannel channel = new AHCIChannel(new ATAController(false), (byte) 0, 0, drive);
        AHCIDisk disk = new AHCIDisk(channel, channel.IdentifyDevice(ATADeviceLocation.dlMaster, 10000).Data());
        try {
            System.out.println("Disk: " + disk.ToModelString());

            byte[] data = new byte[4 * 512];
            Arrays.fill(data, (byte) 0x5A);
            System.out.println("Write of 4 sectors at LBA 100: " + disk.WriteSectors(data, 100, 4).DiskResult());

            CopyBuffer read = disk.ReadSectors(100, 4, IOMode.DMA, 10000);
            byte[] readBack = new byte[data.length];
            // duplicate().clear() reads from index 0 through a separate view, so the buffer's own
            // position and limit stay as ReadSectors left them; get then fills all 2048 bytes of
            // readBack.
            read.Buffer().duplicate().clear().get(readBack);
            System.out.println("Read of 4 sectors at LBA 100: " + read.Result().DiskResult());
            System.out.println("Data matches: " + Arrays.equals(data, readBack));
        } finally {
            disk.Stop();
        }
    }
}
