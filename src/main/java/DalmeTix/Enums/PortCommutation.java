/*
 * Lists two port kinds, IDE and SATA.
 */
package DalmeTix.Enums;

public enum PortCommutation {
    IDE, SATA
}
