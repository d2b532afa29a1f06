/*
 * Outcome of an identify attempt: a disk was found, or none was.
 */
package DalmeTix.Enums;

public enum ATAIdentifyStatus {
    idsDiskDetected, idsNoDevice
}
