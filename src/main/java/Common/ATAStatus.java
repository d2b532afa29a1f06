/*
 * Wraps one status byte and one error byte; the public Error flag is taken from bit 0 of the
 * status once, at construction.
 */
package Common;

/**
 * The ATA status and error registers. Error is bit 0 (ERR) of the status.
 */
public class ATAStatus {
    public final boolean Error;

    private final byte __Status;
    private final byte __Error;

    private ATAStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
        Error = (status & 0x01) != 0;
    }

    public static ATAStatus Create(byte status, byte error) {
        return new ATAStatus(status, error);
    }

    // DRDY and DSC
    public static ATAStatus ReadyStatus() {
        return Create((byte) 0x50, (byte) 0);
    }

    /**
     * The ready value 0x50 with ERR set, so its Error flag is true.
     */
    public static ATAStatus ErrorStatus() {
        return Create((byte) 0x51, (byte) 0);
    }

    public byte StatusByte() {
        return __Status;
    }

    public byte ErrorByte() {
        return __Error;
    }

    /**
     * Status goes in the low byte and error in the next: status 0x51 with error 0x04 gives 0x0451.
     */
    public int AsInt() {
        return (__Status & 0xFF) | (__Error & 0xFF) << 8;
    }
}
