/*
 * Keeps one byte per IDERegister, indexed by the enum ordinal, with a Set that returns this for
 * chaining.
 */
package DalmeTix;

import DalmeTix.Enums.IDERegister;

public class ATARegisters {
    private final byte[] __Values = new byte[IDERegister.values().length];

    public ATARegisters Set(IDERegister register, int value) {
        // The cast keeps only the low 8 bits, so 0x1E0 is stored as 0xE0.
        __Values[register.ordinal()] = (byte) value;
        return this;
    }

    public byte Get(IDERegister register) {
        return __Values[register.ordinal()];
    }
}
