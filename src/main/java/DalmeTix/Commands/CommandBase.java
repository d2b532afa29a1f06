/*
 * Base for commands that keep their outcome in __Result for callers to read.
 */
package DalmeTix.Commands;

public abstract class CommandBase {
    protected Object __Result;

    public Object Result() {
        return __Result;
    }
}
