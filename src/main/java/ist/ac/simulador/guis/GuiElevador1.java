package ist.ac.simulador.guis;

import ist.ac.simulador.modules.ModuleElevador1;
import ist.ac.simulador.nucleo.RunningEvent;

/**
 * Window of the elevator with MOTOR, LEVEL and DOOR inputs and a RESET: the same building as
 * GuiElevador, asking ModuleElevador1 instead.
 */
public class GuiElevador1 extends GuiElevador {

    /**
     * The window is built for ModuleElevador1, so module() can always cast the base element to it.
     */
    public GuiElevador1() {
        super(ModuleElevador1.class);
    }

    /** What the module calls while its RESET input is low. */
    public void clear() {
        reset();
    }

    protected String signals(int w) {
        // MOTOR is bits 13-12 of w, LEVEL bits 15-14 and DOOR bit 0. For example, w = 0x6001 gives
        // MOTOR 2, LEVEL 1, DOOR 1.
        return "MOTOR " + bits(w >> 12 & 3, 2) + "  LEVEL " + bits(w >> 14 & 3, 2) + "  DOOR " + (w & 1);
    }

    private ModuleElevador1 module() {
        return (ModuleElevador1) getBaseElement();
    }

    protected void setOutState(int state) {
        module().setOutState(state);
    }

    protected void delay(RunningEvent ev, boolean atFloor) {
        if (atFloor) {
            module().resetDelayedSensor(ev);
        } else {
            module().setDelayedSensor(ev);
        }
    }

    protected void stopElevator(boolean on) {
        module().stopElevator(on);
    }

    protected void rtClock(boolean start) {
        if (start) {
            module().startRTClock();
        } else {
            module().stopRTClock();
        }
    }
}
