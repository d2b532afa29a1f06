/*
 * A checked exception that carries another exception as its cause.
 */
package DalmeTix;

public class ATADeviceException extends Exception {
    public ATADeviceException(Exception cause) {
        super(cause);
    }
}
