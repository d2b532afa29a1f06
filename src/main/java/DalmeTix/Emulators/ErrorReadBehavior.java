/*
 * Reads take their result from ErrorBehavior's GetResult for the given error LBAs, converted to a
 * DiskResult.
 */
package DalmeTix.Emulators;

import Common.Enums.DiskResult;

public class ErrorReadBehavior extends ErrorBehavior {
    public ErrorReadBehavior(long... errorLbas) {
        super(errorLbas);
    }

    @Override
    public DiskResult GetReadResult(long lba, int sectorCount, int timeout) {
        return GetResult(lba, sectorCount, timeout).ToDiskResult();
    }
}
