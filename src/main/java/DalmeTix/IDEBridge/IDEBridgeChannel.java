package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATAController;

/**
 * A channel behind an IDE bridge.
 */
public abstract class IDEBridgeChannel extends ATAChannel {
    /**
     * Only forwards to ATAChannel; the abstract members are left to subclasses.
     */
    public IDEBridgeChannel(ATAController controller, byte index) {
        super(controller, index);
    }
}
