/*
 * Reads a line-based layout into sections, joins, rotating elements, sensors, lights, roads and
 * trains, then animates and draws it. move advances each train along its section's polyline and
 * carries the overshoot into whichever end next chooses, where an element's setting comes before a
 * plain join. When neither exists, the train stops at a buffer. move also queues an event whenever
 * a train enters or leaves a sensor's reach. move and paint hold the track's lock, which
 * Controller's light, element and speed setters also take.
 */
package ist.ac.simulador.modules.train;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The 2D track as track.txt (beside this class) describes it: sections joined end to end, rotating
 * elements that choose which join an end takes, sensors, lights and trains. A section end is
 * written as its id and S or E, e.g. "2E".
 */
public class Track {

	/** A train is over a sensor while it is this close to it. */
	private static final int SENSOR_REACH = 8;

	/**
	 * move adds one event per sensor entry or exit; the queue locks itself for other threads.
	 */
	public SensorEventQueue sensorEventQueue = new SensorEventQueue();

	/**
	 * Section id to its polyline as x,y pairs; the first point is its S end, the last its E end.
	 */
	final Map<Integer, int[]> sections = new HashMap<Integer, int[]>();
	/**
	 * From one section end to the end it leads into, e.g. "1E" to "2S"; stored only in the
	 * direction written.
	 */
	final Map<String, String> joins = new HashMap<String, String>();
	/** Per element id: the end it switches, then the join of each of its positions. */
	final Map<Integer, String[]> elements = new HashMap<Integer, String[]>();
	final Map<Integer, Integer> positions = new HashMap<Integer, Integer>();
	/**
	 * Sorted, so move checks and paint draws sensors by ascending id.
	 */
	final Map<Integer, int[]> sensors = new TreeMap<Integer, int[]>();
	final Map<Integer, int[]> lights = new TreeMap<Integer, int[]>();
	final Map<Integer, Color> lightColors = new HashMap<Integer, Color>();
	final List<int[]> roads = new ArrayList<int[]>();
	final Map<Integer, Train> trains = new TreeMap<Integer, Train>();
	volatile boolean physics;

	Track(InputStream in) throws Train.VehiclePlacementException {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "US-ASCII"))) {
			for (String line; (line = r.readLine()) != null;) {
				// Strips '#' comments and splits on whitespace; a blank line gives the word ""
				// and, like any unknown keyword, is skipped.
				String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
				switch (w[0]) {
				case "S":
					sections.put(num(w[1]), nums(w, 2));
					break;
				case "J":
					joins.put(w[1] + w[2], w[3] + w[4]);
					break;
				case "E":
					// For "E 5 3 E 4 S 6 S", e is {"3E","4S","6S"}: end 3E is switched, position 0
					// leads to 4S, position 1 to 6S.
					String[] e = new String[(w.length - 2) / 2];
					for (int i = 0; i < e.length; i++) {
						e[i] = w[2 + 2 * i] + w[3 + 2 * i];
					}
					elements.put(num(w[1]), e);
					positions.put(num(w[1]), 0);
					break;
				case "N":
					sensors.put(num(w[1]), nums(w, 2));
					break;
				case "L":
					lights.put(num(w[1]), nums(w, 2));
					lightColors.put(num(w[1]), Color.gray);
					break;
				case "R":
					roads.add(nums(w, 1));
					break;
				case "T":
					place(new Train(num(w[1]), num(w[2]), num(w[3])));
				}
			}
		} catch (IOException ex) {
			// The constructor declares only the placement exception, so read errors leave
			// unchecked.
			throw new UncheckedIOException(ex);
		}
	}

	private static int num(String s) {
		return Integer.parseInt(s);
	}

	private static int[] nums(String[] w, int from) {
		int[] v = new int[w.length - from];
		for (int i = 0; i < v.length; i++) {
			v[i] = num(w[from + i]);
		}
		return v;
	}

	private void place(Train t) throws Train.VehiclePlacementException {
		if (!sections.containsKey(t.section) || t.position < 0 || t.position > length(t.section)) {
			throw new Train.VehiclePlacementException("Train " + t.id + " is off the track");
		}
		for (Train o : trains.values()) {
			// Only trains on the same section are compared; closer than 2 * 8 = 16 pixels is
			// rejected.
			if (o.section == t.section && Math.abs(o.position - t.position) < 2 * SENSOR_REACH) {
				throw new Train.VehiclePlacementException("Trains " + o.id + " and " + t.id + " are in the same place");
			}
		}
		trains.put(t.id, t);
	}

	/**
	 * Sum of segment lengths: points (0,0),(30,40),(30,100) give 50 + 60 = 110.
	 */
	double length(int section) {
		int[] p = sections.get(section);
		double l = 0;
		for (int i = 2; i < p.length; i += 2) {
			l += Point2D.distance(p[i - 2], p[i - 1], p[i], p[i + 1]);
		}
		return l;
	}

	/** The point d pixels along a section from its start. */
	Point2D.Double at(int section, double d) {
		// With the section above, d = 70 passes the first segment (50) and lands 20 of 60 along
		// the second, at (30,60); the last segment takes any remainder, clamped to its end, and a
		// single point falls back to p[0],p[1].
		int[] p = sections.get(section);
		for (int i = 2; i < p.length; i += 2) {
			double l = Point2D.distance(p[i - 2], p[i - 1], p[i], p[i + 1]);
			if (d <= l || i == p.length - 2) {
				double f = l == 0 ? 0 : Math.min(d, l) / l;
				return new Point2D.Double(p[i - 2] + f * (p[i] - p[i - 2]), p[i - 1] + f * (p[i + 1] - p[i - 1]));
			}
			d -= l;
		}
		return new Point2D.Double(p[0], p[1]);
	}

	/** Where a train leaving by this end goes: the element's position there, or the join. */
	String next(String end) {
		// Elements come before joins, so a switched end ignores any join written for it.
		for (Map.Entry<Integer, String[]> e : elements.entrySet()) {
			if (e.getValue()[0].equals(end)) {
				return e.getValue()[1 + positions.get(e.getKey())];
			}
		}
		return joins.get(end);
	}

	/** Moves the trains dt seconds on; true when a sensor event was queued. */
	synchronized boolean move(double dt) {
		boolean events = false;
		for (Train t : trains.values()) {
			t.accelerate(dt, physics);
			// direction is +1 toward the E end and -1 toward S; a negative speed runs the train
			// the other way.
			t.position += t.speed * t.direction * dt;
			// Loops because one step can cross several short sections; l is recomputed for each
			// new section.
			for (double l = length(t.section); t.position < 0 || t.position > l; l = length(t.section)) {
				boolean atEnd = t.position > l;
				String next = next(t.section + (atEnd ? "E" : "S"));
				if (next == null) {
					// A buffer stop.
					t.position = atEnd ? l : 0;
					t.speed = 0;
					break;
				}
				double over = atEnd ? t.position - l : -t.position;
				t.section = num(next.substring(0, next.length() - 1));
				boolean fromStart = next.endsWith("S");
				// Keeps speed * direction pointing into the new section: entering at S with speed
				// -30 needs direction -1, so position grows from over.
				t.direction = (fromStart ? 1 : -1) * (t.speed < 0 ? -1 : 1);
				t.position = fromStart ? over : length(t.section) - over;
			}
			for (Map.Entry<Integer, int[]> s : sensors.entrySet()) {
				int id = s.getKey();
				boolean over = s.getValue()[0] == t.section && Math.abs(t.position - s.getValue()[1]) <= SENSOR_REACH;
				// add is true only on entry and remove only on exit, so a long stay gives one
				// event each way.
				if (over && t.sensors.add(id)) {
					sensorEventQueue.enqueue(new SensorEvent(id, t.id, t.speed > 0, false));
					events = true;
				} else if (!over && t.sensors.remove(id)) {
					sensorEventQueue.enqueue(new SensorEvent(id, t.id, t.speed > 0, true));
					events = true;
				}
			}
		}
		return events;
	}

	Dimension getSize() {
		int w = 0, h = 0;
		for (int[] p : sections.values()) {
			for (int i = 0; i < p.length; i += 2) {
				w = Math.max(w, p[i]);
				h = Math.max(h, p[i + 1]);
			}
		}
		return new Dimension(w + 40, h + 40);
	}

	synchronized void paint(Graphics2D g) {
		g.setStroke(new BasicStroke(10));
		g.setColor(Color.darkGray);
		for (int[] r : roads) {
			g.drawLine(r[0], r[1], r[2], r[3]);
		}
		g.setStroke(new BasicStroke(4));
		g.setColor(Color.lightGray);
		for (int[] p : sections.values()) {
			for (int i = 2; i < p.length; i += 2) {
				g.drawLine(p[i - 2], p[i - 1], p[i], p[i + 1]);
			}
		}
		// Each rotating element shows the way it is set.
		g.setColor(Color.blue);
		for (String[] e : elements.values()) {
			// Draws a stub of up to 20 pixels from the end the element now leads into, inward
			// along that section.
			String to = next(e[0]);
			int s = num(to.substring(0, to.length() - 1));
			double l = length(s), d = Math.min(20, l);
			Point2D a = at(s, to.endsWith("S") ? 0 : l), b = at(s, to.endsWith("S") ? d : l - d);
			g.drawLine((int) a.getX(), (int) a.getY(), (int) b.getX(), (int) b.getY());
		}
		g.setStroke(new BasicStroke(1));
		for (Map.Entry<Integer, int[]> s : sensors.entrySet()) {
			Point2D p = at(s.getValue()[0], s.getValue()[1]);
			boolean busy = false;
			for (Train t : trains.values()) {
				busy |= t.sensors.contains(s.getKey());
			}
			g.setColor(busy ? Color.orange : Color.black);
			g.fillRect((int) p.getX() - 4, (int) p.getY() - 4, 8, 8);
			g.drawString("S" + s.getKey(), (int) p.getX() - 6, (int) p.getY() + 18);
		}
		for (Map.Entry<Integer, int[]> l : lights.entrySet()) {
			int[] p = l.getValue();
			g.setColor(lightColors.get(l.getKey()));
			g.fillOval(p[0] - 6, p[1] - 6, 12, 12);
			g.setColor(Color.black);
			g.drawOval(p[0] - 6, p[1] - 6, 12, 12);
			g.drawString("L" + l.getKey(), p[0] + 8, p[1] + 5);
		}
		for (Train t : trains.values()) {
			Point2D p = at(t.section, t.position);
			// Hue is id/5, so ids 0 to 4 get different colours and id 5 wraps to id 0's hue.
			g.setColor(Color.getHSBColor(t.id / 5f, 0.8f, 0.7f));
			g.fillOval((int) p.getX() - 9, (int) p.getY() - 9, 18, 18);
			g.setColor(Color.white);
			g.drawString(Integer.toString(t.id), (int) p.getX() - 4, (int) p.getY() + 5);
		}
	}
}
