/*
 * The two places a device can hold on a channel: master or slave.
 */
package DalmeTix.Enums;

public enum ATADeviceLocation {
    dlMaster, dlSlave
}
