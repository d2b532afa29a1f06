/*
 * Carries a disk operation's result, data, size, block and any exception, all fixed at
 * construction. Status and error bytes, a long result and an operation time start at zero and are
 * filled in afterwards by setters. Data is null unless the data constructor supplies it.
 */
package Common;

import Common.Enums.DiskResult;

/**
 * The outcome of a disk read or write, with its size, block, status bytes and timing.
 */
public class DiskResultWithData {
    private final DiskResult __DiskResult;
    private final byte[] __Data;
    private final int __Size;
    private final long __LBA;
    private final int __LBCount;
    private final Exception __Exception;
    private byte __Status;
    private byte __Error;
    private long __LongResult;
    private long __OperationTime;

    public DiskResultWithData(DiskResult result, int size, long lba, int lbCount) {
        this(result, null, size, lba, lbCount, null);
    }

    public DiskResultWithData(DiskResult result, byte[] data, int size) {
        this(result, data, size, 0, 0, null);
    }

    /**
     * A failure by exception always reports Error, with zero size and block.
     */
    public DiskResultWithData(Exception exception) {
        this(DiskResult.Error, null, 0, 0, 0, exception);
    }

    private DiskResultWithData(DiskResult result, byte[] data, int size, long lba, int lbCount, Exception exception) {
        __DiskResult = result;
        __Data = data;
        __Size = size;
        __LBA = lba;
        __LBCount = lbCount;
        __Exception = exception;
    }

    /**
     * No block: LBA and count stay 0.
     */
    public static DiskResultWithData Create(DiskResult result, int size) {
        return new DiskResultWithData(result, null, size);
    }

    /**
     * Nothing has been done yet, so nothing succeeded: the result is Error.
     */
    public static DiskResultWithData CreateEmpty() {
        return Create(DiskResult.Error, 0);
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    public Exception Exception() {
        return __Exception;
    }

    public void SetStatus(byte status, byte error) {
        __Status = status;
        __Error = error;
    }

    public void SetLongResult(long value) {
        __LongResult = value;
    }

    public void SetOperationTime(long time) {
        __OperationTime = time;
    }
}
