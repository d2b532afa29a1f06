/*
 * Compares one fixed operation time with each request's timeout, and writes follow the same rule
 * as reads.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

/**
 * Times out every request whose timeout is shorter than the operation time.
 */
public class TimeoutBehavior extends BehaviorBase {
    private final int __OperationTime;

    public TimeoutBehavior(int operationTime) {
        __OperationTime = operationTime;
    }

    @Override
    public DiskResult GetReadResult(long lba, int sectorCount, int timeout) {
        // Equal values pass: an operation time of 500 is Ok with timeout 500 and Timeout with 499.
        return __OperationTime > timeout ? DiskResult.Timeout : DiskResult.Ok;
    }

    @Override
    public DiskResult GetWriteResult(long lba, int sectorCount, int timeout) {
        return GetReadResult(lba, sectorCount, timeout);
    }
}
