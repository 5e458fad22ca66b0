package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.ModuleElevador;
import ist.ac.simulador.nucleo.RunningEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Window of an elevator in a four floor building. The module's button word (setOutState): bits
 * 1-3 call up at floors 0-2 and bits 4-6 call down at floors 1-3 (BUTT), bits 8-11 the cabin
 * buttons of floors 0-3 and bits 12-15 the floor sensors (SENS). The lights come the same way in
 * getUpdateMsg's word (BLEDS, CLEDS), with the door in bit 0 (1 open) and the motor in bits
 * 12-13 (1 up, 2 down, else stopped; MISC bits 0-1 of ModuleElevador). While the motor runs, the
 * cabin leaves a floor after the module's resetDelayedSensor and reaches the next one after its
 * setDelayedSensor; a floor's sensor is on while the cabin is at it. Call and cabin buttons are
 * on while held down.
 */
public class GuiElevador extends Gui {

    private static final int FLOORS = 4;
    private static final int FLOOR_HEIGHT = 70;
    // Each start gives one rising edge of RTClock 3 s later: restarting every 6 s makes a clock.
    private static final int RTCLOCK_RESTART = 6000;

    // pressed buttons, in the module's button word
    private int buttons;
    // the cabin in half floors: even at a floor, odd between two
    private volatile int pos;
    // the last word from the module
    private volatile int word;
    // the pending move of the cabin and its direction
    private RunningEvent moving;
    private int movingDir;

    /**
     * Index i holds button bit 1 + i: 0-2 call up at floors 0-2, and 3-5 call down at floors 1-3.
     */
    final JButton[] calls = new JButton[6];
    final JButton[] cabin = new JButton[FLOORS];
    final JToggleButton stop = new JToggleButton("STOP");
    private final JToggleButton clock = new JToggleButton("RTClock");
    /**
     * With an initial delay of 0, the first start is immediate, then one follows every 6 s.
     */
    private final Timer restart = new Timer(RTCLOCK_RESTART, e -> {
        if (getBaseElement() != null) {
            rtClock(true);
        }
    });
    private final JLabel signals = new JLabel();

    private final JPanel shaft = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Floor f's line is at base - f * FLOOR_HEIGHT, so floor 0 is at the bottom.
            int w = getWidth(), base = FLOORS * FLOOR_HEIGHT;
            for (int f = 0; f < FLOORS; f++) {
                int y = base - f * FLOOR_HEIGHT;
                g.setColor(Color.GRAY);
                g.drawLine(0, y, w, y);
                g.setColor(pos == 2 * f ? Color.GREEN : Color.DARK_GRAY);
                g.fillOval(2, y - 12, 8, 8);
            }
            // A half floor is FLOOR_HEIGHT / 2. For example, pos 0 gives y = 280 - 0 - 70 + 8 =
            // 218, and pos 3 gives y = 280 - 105 - 70 + 8 = 113.
            int y = base - pos * FLOOR_HEIGHT / 2 - FLOOR_HEIGHT + 8, x = 16, cw = w - 24;
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(x, y, cw, FLOOR_HEIGHT - 8);
            g.setColor(Color.BLACK);
            g.drawRect(x, y, cw, FLOOR_HEIGHT - 8);
            // the door: two leaves, apart when open
            int gap = (word & 1) != 0 ? cw / 2 : 0;
            g.setColor(Color.DARK_GRAY);
            g.fillRect(x + 4, y + 4, (cw - gap) / 2 - 4, FLOOR_HEIGHT - 16);
            g.fillRect(x + (cw + gap) / 2, y + 4, (cw - gap) / 2 - 4, FLOOR_HEIGHT - 16);
        }
    };

    public GuiElevador() {
        this(ModuleElevador.class);
    }

    /**
     * Lets a subclass use another module class.
     */
    protected GuiElevador(Class cls) {
        super(cls);
        JPanel floors = new JPanel(new GridLayout(FLOORS, 1));
        JPanel inside = new JPanel(new GridLayout(FLOORS, 1));
        for (int f = FLOORS - 1; f >= 0; f--) {
            JPanel row = new JPanel();
            row.add(new JLabel(Integer.toString(f)));
            if (f < FLOORS - 1) {
                // '+' binds tighter than '<<', so this is bit 1 + f. Down at floor f uses bit 3 +
                // f (floor 1 is bit 4), and the cabin uses bit 8 + f.
                row.add(calls[f] = button("\u25B2", 1 << 1 + f));
            }
            if (f > 0) {
                row.add(calls[f + 2] = button("\u25BC", 1 << 3 + f));
            }
            floors.add(row);
            inside.add(cabin[f] = button(Integer.toString(f), 1 << 8 + f));
        }
        shaft.setPreferredSize(new Dimension(90, FLOORS * FLOOR_HEIGHT + 4));
        stop.addActionListener(e -> {
            if (getBaseElement() != null) {
                stopElevator(stop.isSelected());
            }
        });
        restart.setInitialDelay(0);
        clock.addActionListener(e -> {
            if (clock.isSelected()) {
                restart.start();
            } else {
                restart.stop();
                if (getBaseElement() != null) {
                    rtClock(false);
                }
            }
        });
        JPanel south = new JPanel();
        south.add(stop);
        south.add(clock);
        south.add(signals);
        getContentPane().add(floors, BorderLayout.WEST);
        getContentPane().add(shaft, BorderLayout.CENTER);
        getContentPane().add(inside, BorderLayout.EAST);
        getContentPane().add(south, BorderLayout.SOUTH);
        refresh();
        pack();
    }

    /** A button that holds bit of the button word on while pressed. */
    private JButton button(String text, final int bit) {
        final JButton b = new JButton(text);
        // The model also fires on arm and rollover changes; press ignores those because the
        // pressed state hasn't changed.
        b.getModel().addChangeListener(e -> press(bit, b.getModel().isPressed()));
        return b;
    }

    private synchronized void press(int bit, boolean down) {
        int old = buttons;
        // The module is told only when the button word changes.
        buttons = down ? buttons | bit : buttons & ~bit;
        if (buttons != old) {
            out();
        }
    }

    /** Hands the module the buttons and the sensor of the floor the cabin is at. */
    private void out() {
        if (getBaseElement() != null) {
            // The sensor is on only at a floor (even pos). For example, pos 4 is floor 2, which
            // gives bit 14.
            setOutState(buttons | (pos % 2 == 0 ? 1 << 12 + pos / 2 : 0));
        }
    }

    /**
     * The event carries w, and show runs when the simulator performs it.
     */
    public RunningEvent getUpdateMsg(final int w) {
        return new RunningEvent() {
            protected void perform() {
                show(w);
            }
        };
    }

    private synchronized void show(int w) {
        if (w != word) {
            word = w;
            refresh();
        }
        // Called even when the word hasn't changed; move() keeps a pending move in the same
        // direction.
        move();
    }

    /** Starts, keeps, or drops the cabin's next move as the motor commands. */
    private synchronized void move() {
        // This is (word >> 12) & 3.
        int motor = word >> 12 & 3;
        int dir = motor == 1 ? 1 : motor == 2 ? -1 : 0;
        // The same direction keeps the pending move; a new direction or a stop drops it.
        if (moving != null && movingDir == dir) {
            return;
        }
        if (moving != null) {
            moving.disable();
        }
        moving = null;
        // pos stays in 0 .. 2 * (FLOORS - 1), which is 0-6.
        if (dir == 0 || pos + dir < 0 || pos + dir > 2 * (FLOORS - 1) || getBaseElement() == null) {
            return;
        }
        movingDir = dir;
        moving = new RunningEvent() {
            protected void perform() {
                arrive(this);
            }
        };
        // From a floor (even pos) the move waits to leave; between floors it waits to reach the
        // next floor.
        delay(moving, pos % 2 == 0);
    }

    private synchronized void arrive(RunningEvent ev) {
        // Only the current move counts; a replaced event that still runs does nothing.
        if (ev != moving) {
            return;
        }
        moving = null;
        pos += movingDir;
        // The sensor is sent after pos changes. move() then takes the next half floor while the
        // motor stays on.
        out();
        refresh();
        move();
    }

    private void refresh() {
        // Taken once, so the event thread draws with a single word.
        final int w = word;
        SwingUtilities.invokeLater(() -> {
            for (int i = 0; i < calls.length; i++) {
                if (calls[i] != null) {
                    calls[i].setBackground((w >> 1 + i & 1) != 0 ? Color.YELLOW : null);
                }
            }
            for (int f = 0; f < FLOORS; f++) {
                cabin[f].setBackground((w >> 8 + f & 1) != 0 ? Color.YELLOW : null);
            }
            signals.setText(signals(w));
            shaft.repaint();
        });
    }

    /** Back to the idle state: cabin at floor 0, no button, light, STOP or RTClock. */
    @Override
    public synchronized void reset() {
        if (moving != null) {
            moving.disable();
        }
        moving = null;
        buttons = 0;
        pos = 0;
        word = 0;
        // Stops the RTClock restarts; the toggle is cleared on the event thread.
        restart.stop();
        SwingUtilities.invokeLater(() -> {
            stop.setSelected(false);
            clock.setSelected(false);
        });
        out();
        refresh();
    }

    static String bits(int v, int n) {
        // OR-ing in 1 << n forces n + 1 digits; dropping the leading 1 leaves n digits with
        // leading zeros. For example, bits(5, 5) gives "00101" (v must be below 1 << n).
        String s = Integer.toBinaryString(v | 1 << n);
        return s.substring(1);
    }

    /** The module's other signals, as the window shows them. */
    protected String signals(int w) {
        // The door goes to bit 4 and word bits 12-15 to bits 0-3. For example, w = 0x1001 gives
        // 17, shown as "10001".
        return "MISC " + bits((w & 1) << 4 | w >> 12 & 15, 5);
    }

    // What the window asks of its module, which is set.

    private ModuleElevador module() {
        // The helpers below assume the element is set; their callers check getBaseElement first.
        return (ModuleElevador) getBaseElement();
    }

    protected void setOutState(int state) {
        module().setOutState(state);
    }

    /** ev runs once the cabin has left the floor (atFloor) or reached the next one. */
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
