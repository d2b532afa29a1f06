package DalmeTix.Emulators;

import Common.Enums.DiskResult;

/**
 * Reads and writes time out as TimeoutBehavior does; those that do not, fail on the error LBAs.
 */
public class ErrorWithTimeoutBehavior extends ErrorBehavior {
    private final TimeoutBehavior __TimeoutBehavior;

    public ErrorWithTimeoutBehavior(int operationTime, long... errorLbas) {
        super(errorLbas);
        __TimeoutBehavior = new TimeoutBehavior(operationTime);
    }

    @Override
    public DiskResult GetReadResult(long lba, int sectorCount, int timeout) {
        DiskResult result = __TimeoutBehavior.GetReadResult(lba, sectorCount, timeout);
        return result == DiskResult.Ok ? GetResult(lba, sectorCount, timeout).ToDiskResult() : result;
    }

    @Override
    public DiskResult GetWriteResult(long lba, int sectorCount, int timeout) {
        return GetReadResult(lba, sectorCount, timeout);
    }
}
