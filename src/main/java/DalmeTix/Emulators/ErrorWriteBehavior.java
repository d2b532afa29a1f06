/*
 * Writes take their result from ErrorBehavior's GetResult for the given error LBAs, converted to a
 * DiskResult.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

public class ErrorWriteBehavior extends ErrorBehavior {
    public ErrorWriteBehavior(long... errorLbas) {
        super(errorLbas);
    }

    @Override
    public DiskResult GetWriteResult(long lba, int sectorCount, int timeout) {
        return GetResult(lba, sectorCount, timeout).ToDiskResult();
    }
}
