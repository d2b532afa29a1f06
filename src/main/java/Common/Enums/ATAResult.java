/*
 * Command outcomes; the RDY and DRQ timeouts both count as IsTimeout.
 */
package Common.Enums;

public enum ATAResult {
    ataOk, ataERR, ataRDYTimeout, ataDRQTimeout
}
