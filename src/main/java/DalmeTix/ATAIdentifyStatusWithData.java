/*
 * Pairs the status of an identify attempt with the bytes it returned; both are set once in the
 * constructor.
 */
package DalmeTix;

import DalmeTix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData {
    private final ATAIdentifyStatus __Status;
    private final byte[] __Data;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] data) {
        __Status = status;
        __Data = data;
    }

    public ATAIdentifyStatus Status() {
        return __Status;
    }

    public byte[] Data() {
        return __Data;
    }
}
