/*
 * A disk result built from a SCSI outcome through ToDiskResult, with no data and no block.
 */
package Common;

import Common.Enums.SCSIResult;

public class SCSIResultWithData extends DiskResultWithData {
    private SCSIResultWithData(SCSIResult result, int size) {
        super(result.ToDiskResult(), null, size);
    }

    public static SCSIResultWithData Create(SCSIResult result, int size) {
        return new SCSIResultWithData(result, size);
    }
}
