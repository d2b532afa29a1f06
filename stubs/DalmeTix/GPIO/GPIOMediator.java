package DalmeTix.GPIO;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the device's GPIO board, which is not here: it keeps the power lines of the target
 * ports and of the source, all on at start, and the source's write-protect switch, off at start.
 */
public class GPIOMediator {
    private static final GPIOMediator __Instance = new GPIOMediator();

    private final Map<Integer, Boolean> __DevicePower = new HashMap<>();
    private volatile boolean __SourceDevicePower = true;
    private volatile boolean __IsWriteProtectedSource;

    public static GPIOMediator Instance() {
        return __Instance;
    }

    public synchronized boolean DevicePower(int index) {
        return __DevicePower.getOrDefault(index, true);
    }

    public synchronized void SetPower(int index, boolean value) {
        __DevicePower.put(index, value);
    }

    public boolean SourceDevicePower() {
        return __SourceDevicePower;
    }

    public void SetSourceDevicePower(boolean value) {
        __SourceDevicePower = value;
    }

    public boolean IsWriteProtectedSource() {
        return __IsWriteProtectedSource;
    }

    public void SetWriteProtectedSource(boolean value) {
        __IsWriteProtectedSource = value;
    }
}
