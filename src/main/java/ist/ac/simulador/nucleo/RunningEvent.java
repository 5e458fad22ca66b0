/*
 * Runs perform() when started as a Runnable or fired through execute(), but only until disable()
 * clears the volatile flag.
 */
package ist.ac.simulador.nucleo;

public abstract class RunningEvent implements Runnable, IAlarmable {

    volatile boolean enable = true;

    public void disable() {
        enable = false;
    }

    public void run() {
        if (enable) {
            perform();
        }
    }

    public void execute() {
        run();
    }

    protected abstract void perform();
}
