/*
 * Static utilities for sleeping, ATA string byte order, unsigned bytes and turning an ATA result
 * into a disk result.
 */
package Common;

import Common.Enums.DiskResult;

public final class Helper {
    private Helper() {
    }

    public static void ThreadSleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that callers can still see it; the sleep may end
            // early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Swaps the two bytes of each 16-bit word, as ATA strings store them.
     */
    public static void SwapWordBytes(byte[] bytes) {
        // An odd trailing byte stays in place: {1, 2, 3} becomes {2, 1, 3}.
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            byte first = bytes[i];
            bytes[i] = bytes[i + 1];
            bytes[i + 1] = first;
        }
    }

    public static int ToUByte(byte value) {
        return value & 0xFF;
    }

    public static DiskResultWithData ConvertToDiskResultWithData(ATAResultWithData result) {
        // Ok stays Ok, either timeout becomes Timeout and anything else becomes Error; SectorInfo
        // is narrowed to int.
        DiskResult diskResult = result.IsOK() ? DiskResult.Ok : result.IsTimeout() ? DiskResult.Timeout : DiskResult.Error;
        return new DiskResultWithData(diskResult, result.Data(), (int) result.SectorInfo());
    }
}
