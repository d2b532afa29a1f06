/*
 * Whether a disk runs in standard mode or images to a target or to the host.
 */
package DalmeTix.Enums;

public enum ATADiskMode {
    Standard, ImagingSourceToTarget, ImagingSourceToHost
}
