package DalmeTix.Enums;

/**
 * ir1 features/error, ir2 sector count, ir3-ir5 LBA low/mid/high, ir6 device, ir7 command/status,
 * irAlt device control/alternate status.
 */
public enum IDERegister {
    /**
     * Order matters: ATARegisters stores each register at its ordinal.
     */
    ir1, ir2, ir3, ir4, ir5, ir6, ir7, irAlt
}
