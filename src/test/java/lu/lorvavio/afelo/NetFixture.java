package lu.lorvavio.afelo;

import java.awt.Graphics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayServer;
import lu.lorvavio.afelo.imaging.BrowserWindow;
import lu.lorvavio.afelo.imaging.SourceSelectionPanel;

/**
 * Servers on this machine, a window and the user's hands for the tests of the network destinations.
 */
public class NetFixture {

	/** The upload gateway stand-in over root, on a free port; stop it with stop(0). */
	public static HttpServer gateway(File root, String user, String password) throws Exception {
		return gateway(root, user, password, 0);
	}

	public static HttpServer gateway(File root, String user, String password, int port) throws Exception {
		Constructor<GatewayServer> handler = GatewayServer.class.getDeclaredConstructor(Path.class, String.class,
				String.class);
		handler.setAccessible(true);
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", handler.newInstance(root.toPath().toRealPath(), user, password));
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort();
	}

	/**
	 * Debian's pyftpdlib over dir on port 21, the port the program connects to; a refused login is
	 * answered at once (pyftpdlib waits 3 s by default).
	 */
	public static Process ftp(File dir, String user, String password) throws Exception {
		String script = "import sys\n"
				+ "from pyftpdlib.authorizers import DummyAuthorizer\n"
				+ "from pyftpdlib.handlers import FTPHandler\n"
				+ "from pyftpdlib.servers import FTPServer\n"
				+ "FTPHandler.authorizer = DummyAuthorizer()\n"
				+ "FTPHandler.authorizer.add_user(sys.argv[1], sys.argv[2], sys.argv[3], perm='elradfmwMT')\n"
				+ "FTPHandler.auth_failed_timeout = 0\n"
				+ "FTPServer(('', 21), FTPHandler).serve_forever()\n";
		Process server = new ProcessBuilder("/usr/bin/python3", "-c", script, user, password, dir.getPath())
				.redirectErrorStream(true)
				.redirectOutput(new File(dir.getParentFile(), "ftp.log")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", 21)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		if (!server.isAlive()) {
			throw new IllegalStateException("pyftpdlib did not start, see ftp.log");
		}
		return server;
	}

	public static void stop(Process server) throws InterruptedException {
		server.destroy();
		server.waitFor();
	}

	/** A window holding the program's page stack over a plain first page, so no page closes the JVM. */
	public static Afelo app() {
		JFrame frame = new JFrame("network test");
		frame.setSize(Afelo.WINDOW_WIDTH, Afelo.WINDOW_HEIGHT);
		Afelo app = new Afelo(frame);
		app.showPage(new BasePanel());
		frame.setVisible(true);
		return app;
	}

	public static void close(Afelo app) {
		((JFrame) app.getContentContainer()).dispose();
	}

	/** A photo-sized JPEG (1600x1200). */
	public static File image(File dir, String name) throws Exception {
		BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, java.awt.Color.RED, 0, 1200, java.awt.Color.BLUE));
		g.fillRect(0, 0, 1600, 1200);
		g.dispose();
		File file = new File(dir, name);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * The image wizard at its destination step, with the files chosen and the size set as its
	 * first two steps leave them.
	 */
	public static BrowserWindow destinationStep(final Afelo app, File[] images, int width, int height) {
		AfeloProperties.getInstance().setSelectedFiles(images);
		pixelSize(width, height);
		final BrowserWindow[] wizard = new BrowserWindow[1];
		edt(new Runnable() {
			public void run() {
				wizard[0] = new BrowserWindow(app);
				app.showPage(wizard[0]);
				wizard[0].showPage(3);
			}
		});
		return wizard[0];
	}

	/** The size the size step leaves when a size in pixels is chosen. */
	public static void pixelSize(int width, int height) {
		AfeloProperties.getInstance().setProperty(AfeloProperties.WIDTH, "" + width);
		AfeloProperties.getInstance().setProperty(AfeloProperties.HEIGHT, "" + height);
		AfeloProperties.getInstance().remove("percent");
	}

	/** Picks the destination of that name in the step's destination list, as the user does. */
	public static JPanel choose(SourceSelectionPanel step, String name) {
		final JComboBox<?> combo = Swing.find(step, JComboBox.class).get(0);
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).toString().equals(name)) {
				final int index = i;
				edt(new Runnable() {
					public void run() {
						combo.setSelectedIndex(index);
					}
				});
				return (JPanel) combo.getItemAt(i);
			}
		}
		return null;
	}

	/** The servers the step's destination list offers. */
	public static String offered(SourceSelectionPanel step) {
		StringBuilder names = new StringBuilder();
		JComboBox<?> combo = Swing.find(step, JComboBox.class).get(0);
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItemAt(i).toString().contains("://")) {
				names.append(combo.getItemAt(i)).append(';');
			}
		}
		return names.toString();
	}

	/** Runs a user's action on the event thread, where clicks and keys run. */
	public static void edt(Runnable action) {
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void click(final AbstractButton button) {
		edt(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Types into a field: the text, then the key release the program listens to. */
	public static void type(final JTextComponent field, final String text) {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
				for (KeyListener listener : field.getKeyListeners()) {
					listener.keyReleased(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
				}
			}
		});
	}

	/** Enters text in a field and presses Enter. */
	public static void enter(final JTextField field, final String text) {
		edt(new Runnable() {
			public void run() {
				field.setText(text);
				field.postActionEvent();
			}
		});
	}

	/** Double-clicks the entry of that name in a list. */
	public static void doubleClick(final JList<?> list, final String entry) {
		edt(new Runnable() {
			public void run() {
				SwingUtilities.getWindowAncestor(list).validate();
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (list.getModel().getElementAt(i).toString().equals(entry)) {
						Rectangle cell = list.getCellBounds(i, i);
						MouseEvent click = new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 1,
								cell.y + cell.height / 2, 2, false, MouseEvent.BUTTON1);
						for (MouseListener listener : list.getMouseListeners()) {
							listener.mouseClicked(click);
						}
						return;
					}
				}
				throw new AssertionError(entry + " is not listed");
			}
		});
	}

	/** The names of the files in a folder, sorted. */
	public static String files(File folder) {
		List<String> names = new ArrayList<String>();
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				names.add(file.getName());
			}
		}
		Collections.sort(names);
		return names.toString();
	}

	/** Selects the entry of that name in a list. */
	public static void select(final JList<?> list, final String entry) {
		edt(new Runnable() {
			public void run() {
				for (int i = 0; i < list.getModel().getSize(); i++) {
					if (list.getModel().getElementAt(i).toString().equals(entry)) {
						list.setSelectedIndex(i);
					}
				}
			}
		});
	}

	public static String entries(JList<?> list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.append(list.getModel().getElementAt(i)).append(';');
		}
		return names.toString();
	}

	public static AbstractButton buttonWithTip(JPanel panel, String tip) {
		for (AbstractButton button : Swing.find(panel, AbstractButton.class)) {
			if (tip.equals(button.getToolTipText())) {
				return button;
			}
		}
		return null;
	}

	/** Paints a panel, so labels that are filled in while painting show their text. */
	public static void paint(final JPanel panel) {
		edt(new Runnable() {
			public void run() {
				Graphics g = new BufferedImage(Afelo.WINDOW_WIDTH, Afelo.WINDOW_HEIGHT,
						BufferedImage.TYPE_INT_ARGB).getGraphics();
				panel.paint(g);
				g.dispose();
			}
		});
	}

	/** Waits until the image wizard's processing thread has finished. */
	public static void awaitProcessing() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Processing Thread".equals(thread.getName())) {
				thread.join(60000);
			}
		}
	}

	/** Waits until the wizard shows its destination step again, as after a login refused at processing. */
	public static boolean backAtDestinationStep(BrowserWindow wizard) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (wizard.getCurrentPage() instanceof SourceSelectionPanel && wizard.getCurrentPage().isShowing()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Answers the program's message and input dialogs while the test runs: records the text of each
	 * message dialog, gives an input dialog the next answer, and closes the dialog with OK.
	 */
	public static class Dialogs extends Thread {

		public final List<String> messages = new CopyOnWriteArrayList<String>();

		private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<String>();

		private final Set<Window> answered = Collections
				.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>()));

		private volatile boolean running = true;

		public Dialogs(String... answers) {
			Collections.addAll(this.answers, answers);
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (running) {
				for (final Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing() && !answered.contains(window)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								answer((JDialog) window);
							}
						});
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		/**
		 * On the event thread, and only once the dialog's modal loop runs: a dialog a background
		 * thread shows and that is closed before its loop starts leaves that thread waiting.
		 */
		private void answer(JDialog dialog) {
			List<JOptionPane> panes = Swing.find(dialog.getContentPane(), JOptionPane.class);
			if (panes.isEmpty() || !dialog.isShowing() || !inModalLoop() || !answered.add(dialog)) {
				return;
			}
			JOptionPane pane = panes.get(0);
			if (pane.getWantsInput()) {
				pane.setInputValue(answers.poll());
			} else {
				messages.add(String.valueOf(pane.getMessage()));
			}
			pane.setValue(JOptionPane.OK_OPTION);
		}

		private static boolean inModalLoop() {
			for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
				if (frame.getClassName().startsWith("java.awt.WaitDispatchSupport")) {
					return true;
				}
			}
			return false;
		}

		public void end() {
			running = false;
		}
	}
}
