package DalmeTix.Emulators;

import Common.Enums.DiskResult;

/**
 * Decides the result of an emulated disk's reads and writes; the base answers Ok.
 */
public abstract class BehaviorBase {
    /**
     * The base ignores lba, count and timeout, so every request succeeds.
     */
    public DiskResult GetReadResult(long lba, int sectorCount, int timeout) {
        return DiskResult.Ok;
    }

    public DiskResult GetWriteResult(long lba, int sectorCount, int timeout) {
        return DiskResult.Ok;
    }
}
