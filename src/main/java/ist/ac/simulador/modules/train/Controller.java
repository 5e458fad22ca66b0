package ist.ac.simulador.modules.train;

import ist.ac.simulador.guis.GuiTrainInterface;
import ist.ac.simulador.modules.ModuleTrack;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The window of the 2D track. Its trains run in real time, on a Swing timer, whether the
 * simulation runs or not, as the mock-up's would; a sensor event raises the module's interrupt.
 * It is shown with the module's control panel, or when the module's RESET rises.
 */
@SuppressWarnings("serial")
public class Controller extends JFrame implements Runnable {

	/**
	 * Timer period in milliseconds, so about 25 ticks and redraws a second.
	 */
	private static final int TICK = 40;

	public Track track;
	private final ModuleTrack module;
	private final Timer timer;
	/**
	 * Set at construction, so the first tick's dt counts from the window's creation, capped at 0.1
	 * s.
	 */
	private long lastTick = System.nanoTime();

	public Controller(ModuleTrack module) throws Train.VehiclePlacementException {
		super(module.getName());
		this.module = module;
		track = new Track(Controller.class.getResourceAsStream("track.txt"));
		JPanel panel = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				track.paint((Graphics2D) g);
			}
		};
		panel.setBackground(new Color(190, 220, 170));
		panel.setPreferredSize(track.getSize());
		setContentPane(panel);
		pack();
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		// A Swing timer runs tick on the event dispatch thread, the thread that also paints the
		// track.
		timer = new Timer(TICK, e -> tick());
		timer.start();
		if (module.getGUI() instanceof GuiTrainInterface) {
			((GuiTrainInterface) module.getGUI()).setTrackWindow(this);
		}
	}

	private void tick() {
		long now = System.nanoTime();
		// A late tick moves at most 0.1 s, so no train jumps over a sensor.
		double dt = Math.min((now - lastTick) / 1e9, 0.1);
		lastTick = now;
		// The interrupt is re-evaluated only when a sensor event was queued in this step.
		if (track.move(dt)) {
			module.updateInterrupt();
		}
		repaint();
	}

	/** Redraws the track. */
	public void run() {
		repaint();
	}

	public void changeTrafficLightToColor(int id, Color color) {
		synchronized (track) {
			if (track.lights.containsKey(id)) {
				track.lightColors.put(id, color);
			}
		}
	}

	public void pullElementTowardFirstPosition(int id) {
		synchronized (track) {
			if (track.elements.containsKey(id)) {
				track.positions.put(id, 0);
			}
		}
	}

	public void pullElementTowardLastPosition(int id) {
		synchronized (track) {
			if (track.elements.containsKey(id)) {
				// Entry 0 of an element is the end it switches, so its positions run from 0 to
				// length - 2.
				track.positions.put(id, track.elements.get(id).length - 2);
			}
		}
	}

	/** speed in pixels per second; trains the track does not have are left alone. */
	public void updateSpeed(int trainId, int speed, boolean reverse) {
		synchronized (track) {
			Train t = track.trains.get(trainId);
			if (t != null) {
				t.targetSpeed = reverse ? -speed : speed;
			}
		}
	}

	/** With physics on, trains speed up and slow down gradually. */
	public void togglePhysics(boolean on) {
		track.physics = on;
	}

	/**
	 * Stops the timer so that no tick moves trains after the window is gone.
	 */
	public void dispose() {
		timer.stop();
		super.dispose();
	}
}
