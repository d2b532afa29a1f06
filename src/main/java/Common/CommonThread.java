package Common;

/**
 * Runs one action at a time: it waits on the action monitor for an action, runs it, clears it and
 * notifies the result monitor. A daemon thread, so a program that never stops it still ends.
 */
public class CommonThread extends Thread {
    private final Object __ActionMonitor;
    private final Object __ResultMonitor;
    private volatile IMethodInvoker __Action;
    private volatile boolean __Stopped;

    public CommonThread(Object actionMonitor, Object resultMonitor) {
        __ActionMonitor = actionMonitor;
        __ResultMonitor = resultMonitor;
        setDaemon(true);
    }

    public void SetThreadName(String name) {
        setName(name);
    }

    /**
     * This does not wake the thread; call Notify afterwards.
     */
    public void SetAction(IMethodInvoker action) {
        __Action = action;
    }

    public void Notify() {
        synchronized (__ActionMonitor) {
            __ActionMonitor.notifyAll();
        }
    }

    /**
     * True from SetAction until the action has run.
     */
    public boolean IsActionAllowed() {
        return __Action != null;
    }

    public boolean Stopped() {
        return __Stopped;
    }

    /**
     * A waiting thread is not woken either. A Notify or an interrupt lets it see the flag.
     */
    public void Stop() {
        __Stopped = true;
    }

    @Override
    public void run() {
        while (!__Stopped) {
            IMethodInvoker action;
            synchronized (__ActionMonitor) {
                // The loop guards against spurious wakeups.
                while (__Action == null && !__Stopped) {
                    try {
                        __ActionMonitor.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt ends the thread.
                        return;
                    }
                }
                action = __Action;
            }

            // A stop seen after the wait wins over a pending action, which then never runs.
            if (__Stopped) {
                return;
            }

            try {
                action.Run();
            } catch (RuntimeException ex) {
                AtolaLogger.WriteError(ex);
            }

            // Cleared under the result monitor so that waiters there see the action has finished.
            synchronized (__ResultMonitor) {
                __Action = null;
                __ResultMonitor.notifyAll();
            }
        }
    }
}
