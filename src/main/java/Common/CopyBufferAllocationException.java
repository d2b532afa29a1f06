/*
 * Checked wrapper for the error that stopped a copy buffer allocation.
 */
package Common;

public class CopyBufferAllocationException extends Exception {
    public CopyBufferAllocationException(Throwable cause) {
        super(cause);
    }
}
