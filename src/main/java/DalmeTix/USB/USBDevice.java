/*
 * Reports when a USB device last ran an operation.
 */
package DalmeTix.USB;

public interface USBDevice {
    long LastOperationTime();
}
