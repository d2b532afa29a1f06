/*
 * Static helpers over one java.util.logging logger named DalmeTix. Write logs at INFO, and
 * WriteError and WriteCritical log at SEVERE. Exceptions are passed along so that their stack
 * traces are kept.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device's log, handed on to java.util.logging.
 */
public final class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger("DalmeTix");

    private AtolaLogger() {
    }

    public static void Write(String message) {
        __Logger.info(message);
    }

    public static void Write(Exception ex) {
        __Logger.log(Level.INFO, ex.toString(), ex);
    }

    public static void Write(boolean isError, long lba, int count, String message) {
        // Example: Write(true, 100, 4, "bad") logs "Block (100, 4): bad" at WARNING.
        __Logger.log(isError ? Level.WARNING : Level.INFO, String.format("Block (%d, %d): %s", lba, count, message));
    }

    public static void WriteError(String message) {
        __Logger.severe(message);
    }

    public static void WriteError(Exception ex) {
        __Logger.log(Level.SEVERE, ex.toString(), ex);
    }

    public static void WriteCritical(Exception ex) {
        __Logger.log(Level.SEVERE, "Critical: " + ex, ex);
    }
}
