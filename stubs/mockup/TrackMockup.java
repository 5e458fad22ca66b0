// Stand-in for the physical train mock-up: a device on a serial line that answers the protocol in
// ist.ac.simulador.modules.train.MockupController. socat makes it a serial port, e.g.
//   socat pty,raw,echo=0,link=/tmp/mockup EXEC:"java -cp target/classes mockup.TrackMockup"
// It writes "ready", then each line it gets, on stderr. Its keys, push buttons, toggle buttons and
// two sliders are its arguments (0 when left out). Its trains run round a loop 1000 long with
// sensors 0-3 every 250, at their speed in units a second.
package mockup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;

public class TrackMockup {

	static final int SENSOR_GAP = 250;
	static final int SENSORS = 4;

	public static void main(String[] args) throws IOException {
		int[] inputs = new int[5];
		for (int i = 0; i < args.length && i < inputs.length; i++) {
			inputs[i] = Integer.decode(args[i]);
		}
		double[] position = new double[16];
		int[] speed = new int[16];
		ArrayDeque<Integer> events = new ArrayDeque<Integer>();
		int train = 0;
		long last = System.nanoTime();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "US-ASCII"));
		System.err.println("ready");
		for (String line; (line = in.readLine()) != null;) {
			System.err.println(line);
			long now = System.nanoTime();
			for (int t = 0; t < speed.length; t++) {
				double p = position[t] + speed[t] * (now - last) / 1e9;
				double lo = Math.min(p, position[t]), hi = Math.max(p, position[t]);
				for (long k = (long) Math.floor(lo / SENSOR_GAP) + 1; k * SENSOR_GAP <= hi; k++) {
					events.add(2 * t + (speed[t] < 0 ? 1 : 0));
					events.add((int) Math.floorMod(k, (long) SENSORS));
				}
				position[t] = p;
			}
			last = now;
			String[] w = line.trim().split(" +");
			switch (w[0]) {
			case "ID":
				System.out.println("TRACK");
				break;
			case "TRAIN":
				train = Integer.parseInt(w[1]);
				break;
			case "SPEED":
				speed[train] = Integer.parseInt(w[1]);
				break;
			case "KEYS":
				System.out.println(inputs[0]);
				break;
			case "PUSH":
				System.out.println(inputs[1]);
				break;
			case "TOGGLE":
				System.out.println(inputs[2]);
				break;
			case "SLIDER":
				System.out.println(inputs[3 + Integer.parseInt(w[1])]);
				break;
			case "EVENTS":
				System.out.println(events.size());
				break;
			case "EVENT":
				System.out.println(events.isEmpty() ? 0 : events.poll());
				break;
			default:
				// LCD, LEDS, LIGHT, CROSSING, ELEMENT and TRAINLIGHT only show in the log.
			}
			System.out.flush();
		}
	}
}
