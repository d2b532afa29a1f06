/*
 * Passes channel, location, device id and identify data unchanged to ATADisk and adds nothing of
 * its own.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;

/**
 * A disk behind an IDE bridge.
 */
public abstract class IDEBridgeDisk extends ATADisk {
    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
    }
}
