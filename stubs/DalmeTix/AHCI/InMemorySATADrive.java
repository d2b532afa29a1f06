/*
 * Answers ATA register-level commands from an in-memory sector map, with set-max, security lock
 * and SCT read/write-long state kept between calls.
 */
package DalmeTix.AHCI;

import DalmeTix.ATACommands;
import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;
import DalmeTix.Enums.IDERegister;

import Common.ATAResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Stand-in for the SATA drive behind an AHCI port, which is not here: it keeps its sectors in
 * memory (unwritten ones read as zeroes) and answers the commands that the project sends.
 */
public class InMemorySATADrive implements IAHCIPort {
    private static final byte ABRT = 0x04;
    private static final byte IDNF = 0x10;
    private static final byte UNC = 0x40;

    private final Map<Long, byte[]> __Sectors = new HashMap<>();
    private final Set<Long> __UnreadableSectors = new HashSet<>();
    private final long __NativeMaxLBA;
    private long __MaxLBA;
    private final String __Model;
    private final String __SerialNumber;
    private final String __FirmwareRevision;
    private final boolean __LBA48Supported;
    private final boolean __SCTSupported;
    private final byte[] __Password;
    private boolean __IsLocked;
    private long __SCTLBA = -1;
    private short __SCTFunction;

    /**
     * password: the drive's 32-byte security password, or null; a drive with one starts locked.
     */
    public InMemorySATADrive(long capacity, String model, String serialNumber, String firmwareRevision,
            boolean lba48Supported, boolean sctSupported, byte[] password) {
        __NativeMaxLBA = capacity - 1;
        __MaxLBA = __NativeMaxLBA;
        __Model = model;
        __SerialNumber = serialNumber;
        __FirmwareRevision = firmwareRevision;
        __LBA48Supported = lba48Supported;
        __SCTSupported = sctSupported;
        __Password = password;
        __IsLocked = password != null;
    }

    @Override
    public synchronized ATAResultWithData RunCommand(ATARegisters registers, ATARegisters previous, ByteBuffer data,
            DataDirection direction, int size, int timeout) {
        int command = Helper.ToUByte(registers.Get(IDERegister.ir7));
        boolean isExt = !ATACommands.IsLba28((byte) command);
        long lba = Helper.ToUByte(registers.Get(IDERegister.ir3)) | (long) Helper.ToUByte(registers.Get(IDERegister.ir4)) << 8
                | (long) Helper.ToUByte(registers.Get(IDERegister.ir5)) << 16;
        int count = Helper.ToUByte(registers.Get(IDERegister.ir2));
        if (isExt) {
            lba |= (long) Helper.ToUByte(previous.Get(IDERegister.ir3)) << 24
                    | (long) Helper.ToUByte(previous.Get(IDERegister.ir4)) << 32
                    | (long) Helper.ToUByte(previous.Get(IDERegister.ir5)) << 40;
            count |= Helper.ToUByte(previous.Get(IDERegister.ir2)) << 8;
        } else {
            lba |= (long) (registers.Get(IDERegister.ir6) & 0x0F) << 24;
        }
        if (count == 0) {
            count = isExt ? 65536 : 256;
        }
        int device = registers.Get(IDERegister.ir6) & 0xF0;

        switch (command) {
            case 0xEC:
                data.put(0, Identify());
                return Answer(0, 0, 1, device, 512);
            case 0x20: case 0x24: case 0xC8: case 0x25:
            case 0x30: case 0x34: case 0xCA: case 0x35:
            case 0x40: case 0x42:
                return Access(command, lba, count, device, data);
            case 0x23:
                if (__IsLocked || lba > __MaxLBA) {
                    return Answer(__IsLocked ? ABRT : IDNF, lba, 1, device, 0);
                }
                data.put(0, LongSector(lba), 0, 520);
                return Answer(0, lba, 1, device, 520);
            case 0xF8:
                return Answer(0, Math.min(__NativeMaxLBA, 0x0FFFFFFF), 0, device, 0);
            case 0x27:
                return Answer(0, __NativeMaxLBA, 0, device, 0);
            // Unlike a real drive, this accepts SET MAX ADDRESS without a READ NATIVE MAX ADDRESS
            // immediately before it.
            case 0xF9:
            case 0x37:
                if (lba > __NativeMaxLBA) {
                    return Answer(IDNF, lba, 0, device, 0);
                }
                __MaxLBA = lba;
                return Answer(0, lba, 0, device, 0);
            case 0xF2:
                return Unlock(data, device);
            case 0xB0:
                return SCT(registers, data, size, device);
            default:
                return Answer(ABRT, lba, count, device, 0);
        }
    }

    private ATAResultWithData Answer(int error, long lba, int count, int device, long transferred) {
        ATAResultWithData answer = new ATAResultWithData(error == 0 ? ATAResult.ataOk : ATAResult.ataERR, 0L,
                error == 0 ? transferred : 0);
        answer.SetShadowRegisters(error, lba, count, device);
        return answer;
    }

    /**
     * Reads, writes and read-verifies. A write makes its sectors readable again; a read of an
     * unreadable sector answers UNC with that sector's LBA.
     */
    private ATAResultWithData Access(int command, long lba, int count, int device, ByteBuffer data) {
        if (__IsLocked) {
            return Answer(ABRT, lba, count, device, 0);
        }
        if (lba + count - 1 > __MaxLBA) {
            return Answer(IDNF, lba, count, device, 0);
        }

        boolean isWrite = command == 0x30 || command == 0x34 || command == 0xCA || command == 0x35;
        for (long sector = lba; sector < lba + count; sector++) {
            int index = (int) (sector - lba) * 512;
            if (isWrite) {
                byte[] bytes = new byte[512];
                data.get(index, bytes);
                __Sectors.put(sector, bytes);
                __UnreadableSectors.remove(sector);
            } else if (__UnreadableSectors.contains(sector)) {
                return Answer(UNC, sector, count, device, 0);
            } else if (data != null) {
                data.put(index, Sector(sector));
            }
        }
        return Answer(0, lba, count, device, (long) count * 512);
    }

    private byte[] Sector(long lba) {
        return __Sectors.getOrDefault(lba, new byte[512]);
    }

    /**
     * The sector followed by its 8 ECC bytes (here its CRC32), and zeroes to a second sector.
     */
    private byte[] LongSector(long lba) {
        byte[] bytes = Arrays.copyOf(Sector(lba), 1024);
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, 512);
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putLong(512, crc.getValue());
        return bytes;
    }

    /**
     * Words 1-16 of the sent sector hold the password.
     */
    private ATAResultWithData Unlock(ByteBuffer data, int device) {
        byte[] password = new byte[32];
        data.get(2, password);
        // A real drive decides between the user and master password from word 0 and aborts after
        // five failed attempts until reset; this stub ignores word 0 and has no attempt counter.
        if (__Password == null || !Arrays.equals(password, __Password)) {
            return Answer(ABRT, 0, 0, device, 0);
        }
        __IsLocked = false;
        return Answer(0, 0, 0, device, 512);
    }

    /**
     * SMART READ LOG (0xD5) and WRITE LOG (0xD6) of the SCT logs: 0xE0 is the status (read) and
     * the command sector (write: action code, function code and LBA), 0xE1 the data of the
     * sector that the command named, in its long form: read after function 1 (read long),
     * written after function 2 (write long). Writing that data marks the sector unreadable.
     */
    private ATAResultWithData SCT(ATARegisters registers, ByteBuffer data, int size, int device) {
        int feature = Helper.ToUByte(registers.Get(IDERegister.ir1));
        int log = Helper.ToUByte(registers.Get(IDERegister.ir3));
        boolean isSmart = registers.Get(IDERegister.ir4) == 0x4F && registers.Get(IDERegister.ir5) == (byte) 0xC2;
        if (!__SCTSupported || !isSmart || (log == 0xE1 && __SCTLBA < 0)) {
            return Answer(ABRT, 0, 0, device, 0);
        }

        ByteBuffer sector = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        if (feature == 0xD5 && log == 0xE0) {
            // A real drive fills this sector with SCT status; this stub leaves the buffer
            // untouched.
            return Answer(0, 0, 1, device, 512);
        } else if (feature == 0xD6 && log == 0xE0 && sector.getShort(0) == 1) {
            __SCTFunction = sector.getShort(2);
            __SCTLBA = sector.getLong(4);
            return Answer(0, 0, 1, device, 512);
        } else if (feature == 0xD5 && log == 0xE1 && __SCTFunction == 1) {
            data.put(0, LongSector(__SCTLBA), 0, Math.min(size, 1024));
            return Answer(0, 0, size / 512, device, size);
        } else if (feature == 0xD6 && log == 0xE1 && __SCTFunction == 2) {
            byte[] bytes = new byte[512];
            data.get(0, bytes);
            __Sectors.put(__SCTLBA, bytes);
            // A real drive stores the given ECC bytes, so the sector reads as bad only when they
            // do not match; this stub ignores them and always marks the sector unreadable.
            __UnreadableSectors.add(__SCTLBA);
            return Answer(0, 0, size / 512, device, size);
        }
        return Answer(ABRT, 0, 0, device, 0);
    }

    /**
     * Strings are space-padded with the two characters of each word swapped; the capacity is in
     * words 60-61 (28-bit) and 100-103.
     */
    private byte[] Identify() {
        byte[] identify = new byte[512];
        PutString(identify, 20, 20, __SerialNumber);
        PutString(identify, 46, 8, __FirmwareRevision);
        PutString(identify, 54, 40, __Model);

        long capacity = __MaxLBA + 1;
        ByteBuffer words = ByteBuffer.wrap(identify).order(ByteOrder.LITTLE_ENDIAN);
        words.putInt(120, (int) Math.min(capacity, 0x0FFFFFFF));
        words.putLong(200, capacity);
        if (__LBA48Supported) {
            identify[167] |= 0x04;
        }
        if (__IsLocked) {
            identify[256] |= 0x04;
        }
        if (__SCTSupported) {
            identify[412] |= 0x01;
        }
        return identify;
    }

    private static void PutString(byte[] identify, int offset, int length, String value) {
        byte[] bytes = String.format("%-" + length + "s", value).getBytes();
        Helper.SwapWordBytes(bytes);
        System.arraycopy(bytes, 0, identify, offset, length);
    }
}
