package DalmeTix;

public final class ATACommands {
    private ATACommands() {
    }

    /**
     * False for the EXT (48-bit) opcodes: READ SECTORS/DMA EXT, READ NATIVE MAX EXT, WRITE
     * SECTORS/DMA EXT, SET MAX EXT and READ VERIFY EXT.
     */
    public static boolean IsLba28(byte command) {
        // Compared unsigned. Any opcode not listed, unknown ones included, counts as 28-bit.
        switch (command & 0xFF) {
            case 0x24:
            case 0x25:
            case 0x27:
            case 0x34:
            case 0x35:
            case 0x37:
            case 0x42:
                return false;
            default:
                return true;
        }
    }
}
