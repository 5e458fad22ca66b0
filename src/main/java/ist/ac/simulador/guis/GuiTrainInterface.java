package ist.ac.simulador.guis;

import ist.ac.simulador.application.Gui;
import ist.ac.simulador.modules.ModuleTrack;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicIntegerArray;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * The control panel of a track module: two LCD lines, two speed sliders (-7 to 7), two grids of
 * eight keys, five arrows (bits 0-4: up, down, left, right, centre), eight push buttons, eight
 * toggle buttons and eight LEDs. The module reads and writes it from the simulator thread, so
 * what it reads is kept apart from the widgets.
 */
@SuppressWarnings("serial")
public class GuiTrainInterface extends Gui {

	private static final int LCD_WIDTH = 16;

	private final JTextField[] lcds = new JTextField[2];
	/**
	 * Each line's builder is also its lock, so characters from the simulator thread append in
	 * order and the shown text is taken whole.
	 */
	private final StringBuilder[] lcdTexts = { new StringBuilder(), new StringBuilder() };
	private final JSlider[] sliders = new JSlider[2];
	/** Key grid 1, key grid 2, arrows, push buttons, toggle buttons. */
	private final AbstractButton[][] buttons = new AbstractButton[5][];
	/** The two sliders, then the mask of each button group. */
	private final AtomicIntegerArray values = new AtomicIntegerArray(7);
	private final JLabel[] leds = new JLabel[8];
	private JFrame trackWindow;

	public GuiTrainInterface() {
		super(ModuleTrack.class);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (int i = 0; i < 2; i++) {
			lcds[i] = new JTextField(LCD_WIDTH);
			lcds[i].setName("LCD" + i);
			lcds[i].setEditable(false);
			lcds[i].setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
			lcds[i].setBackground(new Color(40, 70, 20));
			lcds[i].setForeground(new Color(170, 240, 90));
			panel.add(lcds[i]);
		}
		for (int i = 0; i < 2; i++) {
			final int n = i;
			sliders[i] = new JSlider(-7, 7, 0);
			sliders[i].setMajorTickSpacing(1);
			sliders[i].setPaintTicks(true);
			sliders[i].setPaintLabels(true);
			// The simulator reads sliders through values, never the widget; this also fires when
			// setSliderValue moves the slider.
			sliders[i].addChangeListener(e -> values.set(n, sliders[n].getValue()));
			panel.add(sliders[i]);
		}
		AbstractButton[] a = buttons(2, "\u2191 \u2193 \u2190 \u2192 \u25cf", false);
		JPanel row = new JPanel(new GridLayout(1, 0));
		row.add(group("Keys 0-7", 4, buttons(0, "0 1 2 3 4 5 6 7", false)));
		row.add(group("Keys 8-F", 4, buttons(1, "8 9 A B C D E F", false)));
		// A 3x3 cross: up on top, left, centre and right across the middle, down below; the nulls
		// fill the corners.
		row.add(group("Arrows", 3, null, a[0], null, a[2], a[4], a[3], null, a[1], null));
		panel.add(row);
		row = new JPanel(new GridLayout(1, 0));
		row.add(group("Push buttons", 4, buttons(3, "0 1 2 3 4 5 6 7", false)));
		row.add(group("Toggle buttons", 4, buttons(4, "0 1 2 3 4 5 6 7", true)));
		panel.add(row);
		for (int i = 0; i < leds.length; i++) {
			leds[i] = new JLabel(Integer.toString(i), JLabel.CENTER);
			leds[i].setOpaque(true);
			leds[i].setBackground(Color.darkGray);
			leds[i].setForeground(Color.white);
		}
		panel.add(group("LEDs", 8, leds));
		setContentPane(panel);
		pack();
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	private AbstractButton[] buttons(final int group, String labels, boolean toggle) {
		String[] l = labels.split(" ");
		final AbstractButton[] b = buttons[group] = new AbstractButton[l.length];
		for (int i = 0; i < l.length; i++) {
			b[i] = toggle ? new JToggleButton(l[i]) : new JButton(l[i]);
			b[i].setMargin(new Insets(2, 2, 2, 2));
			// Fires on every model change (armed, pressed, rollover), so the whole mask is rebuilt
			// from all buttons each time. Keys 0 and 3 held give 0b1001 = 9.
			b[i].addChangeListener(e -> {
				int mask = 0;
				for (int j = 0; j < b.length; j++) {
					// Push buttons count only while held down; toggle buttons count while
					// selected.
					if (toggle ? b[j].isSelected() : b[j].getModel().isPressed()) {
						mask |= 1 << j;
					}
				}
				// Group g lands at index 2 + g, the index the getters below read.
				values.set(2 + group, mask);
			});
		}
		return b;
	}

	/** A titled grid of these components; a null leaves a gap. */
	private static JPanel group(String title, int columns, Component... c) {
		JPanel p = new JPanel(new GridLayout(0, columns, 2, 2));
		p.setBorder(BorderFactory.createTitledBorder(title));
		for (Component x : c) {
			p.add(x == null ? new JLabel() : x);
		}
		return p;
	}

	/** The track window comes and goes with this panel, at its right. */
	public void setTrackWindow(JFrame w) {
		trackWindow = w;
		// Re-applies the current visibility, so a window set while the panel is shown appears at
		// once.
		setVisible(isVisible());
	}

	public void setVisible(boolean v) {
		super.setVisible(v);
		if (trackWindow != null) {
			if (v) {
				// Moved before it is shown, so it never appears at its old place.
				trackWindow.setLocation(getX() + getWidth(), getY());
			}
			trackWindow.setVisible(v);
		}
	}

	/** Writes at the cursor; a full line scrolls to the left. */
	public void writeCharOnLcd(int display, char c) {
		StringBuilder s = lcdTexts[display];
		synchronized (s) {
			s.append(c);
			// Keeps the last 16 characters: the 17th drops the first.
			if (s.length() > LCD_WIDTH) {
				s.deleteCharAt(0);
			}
			showLcd(display, s.toString());
		}
	}

	public void clearLcd(int display) {
		synchronized (lcdTexts[display]) {
			lcdTexts[display].setLength(0);
			showLcd(display, "");
		}
	}

	private void showLcd(final int display, final String text) {
		SwingUtilities.invokeLater(() -> lcds[display].setText(text));
	}

	public void setSliderValue(final int slider, final int value) {
		// Stored at once, so a read right after sees the value before the Swing thread moves the
		// slider.
		values.set(slider, value);
		SwingUtilities.invokeLater(() -> sliders[slider].setValue(value));
	}

	public int getSliderValue(int slider) {
		return values.get(slider);
	}

	public int getButtonPadLowerByteValue() {
		return values.get(2);
	}

	public int getButtonPadUpperByteValue() {
		return values.get(3);
	}

	public int getDirectionalPadValue() {
		return values.get(4);
	}

	public int getPushButtonsValue() {
		return values.get(5);
	}

	public int getToggleButtonsValue() {
		return values.get(6);
	}

	public void setLedsValue(final int value) {
		SwingUtilities.invokeLater(() -> {
			for (int i = 0; i < leds.length; i++) {
				// Bit i lights LED i: 0x05 lights LEDs 0 and 2; bits above 7 are ignored.
				leds[i].setBackground((value >> i & 1) != 0 ? Color.red : Color.darkGray);
			}
		});
	}
}
