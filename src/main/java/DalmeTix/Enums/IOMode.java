/*
 * Transfer mode for sector commands: programmed I/O or DMA.
 */
package DalmeTix.Enums;

public enum IOMode {
    PIO, DMA
}
