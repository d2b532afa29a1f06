/*
 * Disk operation outcomes; Helper maps ATA results onto Ok, Error and Timeout.
 */
package Common.Enums;

public enum DiskResult {
    Ok, Error, Timeout, Aborted
}
