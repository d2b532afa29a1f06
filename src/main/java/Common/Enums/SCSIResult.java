/*
 * SCSI outcomes, each tied to a DiskResult; scsiError and scsiLinuxDeviceDisabled both map to
 * Error.
 */
package Common.Enums;

public enum SCSIResult {
    scsiOk(DiskResult.Ok), scsiError(DiskResult.Error), scsiLinuxDeviceDisabled(DiskResult.Error);

    private final DiskResult __DiskResult;

    SCSIResult(DiskResult diskResult) {
        __DiskResult = diskResult;
    }

    public DiskResult ToDiskResult() {
        return __DiskResult;
    }
}
