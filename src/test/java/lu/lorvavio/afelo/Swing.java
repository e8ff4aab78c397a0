package lu.lorvavio.afelo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Finds the components the tests click and read.
 */
public class Swing {

	public static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/** The label whose text holds the given text. */
	public static JLabel label(Container root, String text) {
		for (JLabel label : find(root, JLabel.class)) {
			if (label.getText() != null && label.getText().contains(text)) {
				return label;
			}
		}
		return null;
	}

	/** The button whose text is the given text. */
	public static AbstractButton button(Container root, String text) {
		for (AbstractButton button : find(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		return null;
	}

	/** The program's main window that Afelo.main made last. */
	public static JFrame mainFrame() {
		JFrame last = null;
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof JFrame && "AFELO".equals(frame.getTitle()) && frame.isVisible()) {
				last = (JFrame) frame;
			}
		}
		return last;
	}

	/** Clicks the link whose text holds the given text. */
	public static void click(Container root, String text) {
		((ClickableLabel) label(root, text)).onClick();
	}
}
