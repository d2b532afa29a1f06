/*
 * Adds nothing to BehaviorBase, so its reads and writes report Ok.
 */
package DalmeTix.Emulators;

public class GoodDiskBehavior extends BehaviorBase {
}
