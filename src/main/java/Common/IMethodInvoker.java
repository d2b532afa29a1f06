/*
 * A callable taking any arguments; CommonThread calls Run with none.
 */
package Common;

public interface IMethodInvoker {
    Object Run(Object... params);
}
