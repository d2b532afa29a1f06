package DalmeTix.AHCI;

import DalmeTix.ATARegisters;
import DalmeTix.Enums.DataDirection;

import Common.ATAResultWithData;

import java.nio.ByteBuffer;

/**
 * The host adapter's port, which carries one command at a time to its device.
 */
public interface IAHCIPort {
    /**
     * Sends registers (with previous, the high bytes of an EXT command) and moves size bytes of
     * data, from index 0 of the buffer, in the given direction. The answer carries the device's
     * result, the transferred size as SectorInfo and its shadow registers: Feature() is the error
     * register.
     */
    ATAResultWithData RunCommand(ATARegisters registers, ATARegisters previous, ByteBuffer data,
            DataDirection direction, int size, int timeout);
}
