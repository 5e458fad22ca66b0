package ist.ac.simulador.modules.train;

import java.util.HashSet;
import java.util.Set;

/**
 * A train of the 2D track: where it is (a section, the distance from its start and which way along
 * it the train's front points) and how fast it runs, in pixels per second, negative in reverse.
 */
public class Train {

	/** The 2D speed of a train given the mock-up's top speed. */
	public static int topSimulatorSpeed = 120;

	/** With physics on, speeds change by at most this many pixels per second, each second. */
	private static final double ACCELERATION = 60;

	/** Thrown when the track places a train off its sections or on another train. */
	public static class VehiclePlacementException extends Exception {
		public VehiclePlacementException(String msg) {
			super(msg);
		}
	}

	final int id;
	int section;
	double position;
	/**
	 * +1 along the section from start to end, -1 the other way; position changes by speed times
	 * direction.
	 */
	int direction = 1;
	double speed;
	double targetSpeed;
	/** The sensors the train is over now. */
	final Set<Integer> sensors = new HashSet<Integer>();

	Train(int id, int section, double position) {
		this.id = id;
		this.section = section;
		this.position = position;
	}

	/** Brings the speed to the target at once, or with physics on, at the acceleration. */
	void accelerate(double dt, boolean physics) {
		// Without physics the step is unbounded and the speed jumps to the target; with physics a
		// 0.04 s tick changes it by at most 2.4 px/s.
		double step = physics ? ACCELERATION * dt : Double.MAX_VALUE;
		speed += Math.max(-step, Math.min(step, targetSpeed - speed));
	}
}
