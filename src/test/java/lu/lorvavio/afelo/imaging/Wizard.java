package lu.lorvavio.afelo.imaging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lu.lorvavio.afelo.AboutPanel;
import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.NetFixture;
import lu.lorvavio.afelo.Swing;

/**
 * Opens the image wizard in a window of its own over a home page and does what the user's clicks
 * do, on the event thread.
 */
public class Wizard {

	public final JFrame frame = new JFrame();
	public final Afelo app = new Afelo(frame);
	public final AboutPanel home = new AboutPanel(app);
	public final BrowserWindow window = new BrowserWindow(app);

	public Wizard() {
		frame.setSize(Afelo.WINDOW_WIDTH, Afelo.WINDOW_HEIGHT);
		frame.setVisible(true);
		edt(new Runnable() {
			public void run() {
				app.showPage(home);
				app.showPage(window);
				frame.validate();
			}
		});
	}

	public static String t(String key) {
		return AfeloProperties.translate(key);
	}

	public static void edt(Runnable r) {
		NetFixture.edt(r);
	}

	public Container page() {
		return window.getCurrentPage();
	}

	/** Clicks the link whose text holds the given text. */
	public void click(final String text) {
		edt(new Runnable() {
			public void run() {
				((ClickableLabel) Swing.label(page(), text)).onClick();
				frame.validate();
			}
		});
	}

	public void press(final String button) {
		edt(new Runnable() {
			public void run() {
				Swing.button(page(), button).doClick();
				frame.validate();
			}
		});
	}

	/** Types into the field and presses Enter, or only releases a key when enter is false. */
	public static void type(final JTextField field, final String text, final boolean enter) {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
				if (enter) {
					field.postActionEvent();
				}
				field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_0, '0'));
			}
		});
	}

	public static void choose(final JComboBox combo, final int index) {
		edt(new Runnable() {
			public void run() {
				combo.setSelectedIndex(index);
			}
		});
	}

	/** The showing components of a type in the current step, in layout order. */
	public <T extends Component> List<T> find(Class<T> type) {
		List<T> showing = new ArrayList<T>();
		for (T c : Swing.find(page(), type)) {
			if (c.isShowing()) {
				showing.add(c);
			}
		}
		return showing;
	}

	public JComboBox combo(int itemCount) {
		for (JComboBox c : find(JComboBox.class)) {
			if (c.getItemCount() == itemCount) {
				return c;
			}
		}
		return null;
	}

	public static void mouse(Component c, int id, int x, int y, int clicks) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED
				? MouseEvent.BUTTON1_DOWN_MASK : 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	/** Drags with the left button from one point of the component to another. */
	public static void drag(final Component c, final int x1, final int y1, final int x2, final int y2) {
		edt(new Runnable() {
			public void run() {
				mouse(c, MouseEvent.MOUSE_MOVED, x1, y1, 0);
				mouse(c, MouseEvent.MOUSE_PRESSED, x1, y1, 1);
				mouse(c, MouseEvent.MOUSE_DRAGGED, x2, y2, 0);
				mouse(c, MouseEvent.MOUSE_RELEASED, x2, y2, 1);
			}
		});
	}

	/** Opens the folder in the 'all images in a folder' view of step 1 and goes on. */
	public void chooseFolder(File folder) {
		click(t("img-01-0001"));
		type(find(JTextField.class).get(0), folder.getAbsolutePath(), true);
		press(t("b-0001"));
	}

	/** Types the folder into the local destination panel, which the step shows first. */
	public void chooseLocalFolder(File folder) {
		click(t("img-03-0005"));
		type(find(JTextField.class).get(0), folder.getAbsolutePath(), true);
	}

	/** Answers the next dialog with the button of the given text, from a thread of its own. */
	public static void answer(final String button) {
		Thread answer = new Thread() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					for (java.awt.Window window : java.awt.Window.getWindows()) {
						if (window instanceof javax.swing.JDialog && window.isShowing()) {
							final javax.swing.AbstractButton b = Swing.button((Container) window, button);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									b.doClick();
								}
							});
							return;
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		answer.setDaemon(true);
		answer.start();
	}

	/** Waits until processing has shown its results, and returns the summary's texts. */
	public String results() throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			JButton[] buttons = page().getClass() == ImageProcessPanel.class
					? ((ImageProcessPanel) page()).getButtons() : null;
			if (buttons != null && buttons[0].getText().equals(t("b-0009"))) {
				final StringBuilder text = new StringBuilder();
				edt(new Runnable() {
					public void run() {
						for (javax.swing.text.JTextComponent c : Swing.find(page(), javax.swing.text.JTextComponent.class)) {
							text.append(c.getText()).append('\n');
						}
						for (JLabel l : Swing.find(page(), JLabel.class)) {
							text.append(l.getText()).append('\n');
						}
					}
				});
				return text.toString();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("processing did not end");
	}

	/** Processes the files into the folder chosen in the destination step, and returns the summary. */
	public String process(File out, File... files) throws InterruptedException {
		AfeloProperties.getInstance().setSelectedFiles(files);
		edt(new Runnable() {
			public void run() {
				window.showPage(3);
			}
		});
		chooseLocalFolder(out);
		return start();
	}

	/** Starts processing from the destination step, and returns the summary. */
	public String start() throws InterruptedException {
		press(t("b-0006"));
		return results();
	}

	public void close() {
		frame.dispose();
		new File(System.getProperty("user.home"), ".afelo.properties").delete();
	}

	/** A picture with four coloured quarters: red top left, green top right, blue bottom left, yellow bottom right. */
	public static File quarters(File dir, String name, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };
		for (int i = 0; i < 4; i++) {
			g.setColor(colors[i]);
			g.fillRect(i % 2 * width / 2, i / 2 * height / 2, width / 2, height / 2);
		}
		File file = new File(dir, name);
		dir.mkdirs();
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
		return file;
	}

	public static File broken(File dir, String name) throws IOException {
		File file = new File(dir, name);
		FileWriter w = new FileWriter(file);
		w.write("not an image");
		w.close();
		return file;
	}

	public static File folder(String name) {
		File dir = new File(System.getProperty("user.home"), name);
		deleteAll(dir);
		dir.mkdirs();
		return dir;
	}

	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	/** The colour name of a pixel: the quarter colour it is nearest to. */
	public static String color(BufferedImage image, int x, int y) {
		Color c = new Color(image.getRGB(x, y));
		if (c.getRed() > 150 && c.getGreen() > 150 && c.getBlue() < 100) return "yellow";
		if (c.getRed() > 150 && c.getGreen() < 100 && c.getBlue() < 100) return "red";
		if (c.getGreen() > 150 && c.getRed() < 100 && c.getBlue() < 100) return "green";
		if (c.getBlue() > 150 && c.getRed() < 100 && c.getGreen() < 100) return "blue";
		return c.toString();
	}

	/** One tag as ExifTool reads it. */
	public static String tag(File image, String tag) throws IOException {
		Process p = new ProcessBuilder("exiftool", "-s3", "-" + tag, image.getAbsolutePath()).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = in.readLine();
		in.close();
		return line;
	}
}
