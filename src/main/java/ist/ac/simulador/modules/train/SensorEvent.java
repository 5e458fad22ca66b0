package ist.ac.simulador.modules.train;

/**
 * What a sensor saw: a train reaching it (the train, and whether it was running forward) or, once
 * the train has gone past, the sensor itself being cleared ("removed").
 */
public class SensorEvent {

	private final int sensorId;
	private final int trainId;
	private final boolean forward;
	private final boolean removed;

	/**
	 * removed is true when the sensor was cleared; trainId and forward then tell which train left
	 * it.
	 */
	public SensorEvent(int sensorId, int trainId, boolean forward, boolean removed) {
		this.sensorId = sensorId;
		this.trainId = trainId;
		this.forward = forward;
		this.removed = removed;
	}

	public boolean wasRemoved() {
		return removed;
	}

	public int getSensorId() {
		return sensorId;
	}

	public int getTrainId() {
		return trainId;
	}

	/**
	 * Taken from the sign of the train's speed at the event, not from which way the train faces.
	 */
	public boolean isForwardSensor() {
		return forward;
	}

	public String toString() {
		return "sensor " + sensorId + (removed ? " cleared" : ": train " + trainId + (forward ? " forward" : " backward"));
	}
}
