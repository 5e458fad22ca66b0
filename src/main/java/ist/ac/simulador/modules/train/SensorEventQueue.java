package ist.ac.simulador.modules.train;

import java.util.ArrayDeque;

/**
 * Sensor events in the order they happened. The track fills it on the animation thread and the
 * module empties it on the simulator thread.
 */
public class SensorEventQueue {

	private final ArrayDeque<SensorEvent> events = new ArrayDeque<SensorEvent>();

	public synchronized void enqueue(SensorEvent e) {
		events.addLast(e);
	}

	/**
	 * Returns null when empty. Every method locks the queue, because the animation and simulator
	 * threads share it.
	 */
	public synchronized SensorEvent dequeue() {
		return events.pollFirst();
	}

	public synchronized boolean hasElements() {
		return !events.isEmpty();
	}

	public synchronized int getNumberOfEvents() {
		return events.size();
	}
}
