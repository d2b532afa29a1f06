/*
 * Direction of a command's data transfer: none, in or out.
 */
package DalmeTix.Enums;

public enum DataDirection {
    ddNone, ddIn, ddOut
}
