package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IDERegister;

public abstract class HDDChannel extends ATAChannel {
    public HDDChannel(ATAController controller, byte index) {
        super(controller, index);
    }

    /**
     * LBA bytes 0-2 go to ir3-ir5; ir6 carries LBA mode (0xE0), the slave bit and LBA bits 24-27.
     */
    public static void PutLBA28ToRegisters(ATARegisters regs, long lba, ATADeviceLocation location) {
        // Example: LBA 0x0ABCDEF1 gives ir3 0xF1, ir4 0xDE, ir5 0xBC and ir6 0xEA on the master or
        // 0xFA on the slave. Bits above 27 are dropped.
        regs.Set(IDERegister.ir3, (int) (lba & 0xFF))
                .Set(IDERegister.ir4, (int) ((lba >> 8) & 0xFF))
                .Set(IDERegister.ir5, (int) ((lba >> 16) & 0xFF))
                .Set(IDERegister.ir6, 0xE0 | (location == ATADeviceLocation.dlSlave ? 0x10 : 0)
                        | (int) ((lba >> 24) & 0x0F));
    }
}
