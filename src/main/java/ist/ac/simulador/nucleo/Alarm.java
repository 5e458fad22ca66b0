package ist.ac.simulador.nucleo;

/*
 * Runs the target's execute() in a separate thread once the given
 * time has elapsed, unless the alarm is stopped before that.
 */

public class Alarm implements Runnable {

    protected IAlarmable target;
    protected int time;
    protected Thread alarm;

    public Alarm(int time, IAlarmable target) {
        this.time = time;
        this.target = target;
    }

    /**
     * Start the alarm to run after timeout time elapses.
     */
    public synchronized void start() {
        // Only one timer thread exists at a time, so a start() while one is pending does nothing.
        if (alarm == null) {
            alarm = new Thread(this);
            alarm.start();
        }
    }

    /**
     * The alarm is canceled
     */
    public synchronized void stop() {
        if (alarm != null) {
            alarm.interrupt();
            alarm = null;
        }
    }

    public void run() {
        // wait a while ...
        try {

            // An interrupt from stop() during the sleep ends up in the catch below.
            Thread.sleep(time);
            // Try to lock it for change
            synchronized (this) {
                // Someone wants to wake us, yield
                if (Thread.interrupted()) {
                    return;
                }
                // It's our time now
                alarm = null;
            }
            // Outside the lock
            if (target != null) {
                // This runs outside the lock, so other threads calling start() or stop() are not
                // held up while the target runs.
                target.execute();
            }
        } catch (InterruptedException e) {
            // Someone wants to wake us, yield
            return;
        }
    }
}
