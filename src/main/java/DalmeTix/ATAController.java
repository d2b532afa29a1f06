package DalmeTix;

/**
 * The source controller of the device, or one of its target controllers.
 */
public class ATAController {
    /**
     * Fixed at construction; channels report it through ATAChannel.IsTarget.
     */
    private final boolean __IsTarget;

    public ATAController(boolean isTarget) {
        __IsTarget = isTarget;
    }

    public boolean IsTarget() {
        return __IsTarget;
    }
}
