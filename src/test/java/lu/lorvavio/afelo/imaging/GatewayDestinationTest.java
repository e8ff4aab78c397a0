/*
 * Drives the destination step against a local HTTP gateway that NetFixture builds over a temporary
 * site with photos/2024 and public. The gateway accepts alice with password p+ss&1. startGateway
 * lists the gateway's URL as the only server, and stopAll ends the dialog answers, closes the app,
 * stops the server and clears the properties. Dialogs holds the answers bad name, trip and gone,
 * which the folder test uses up in that order, and its messages list records what the user is
 * told. login is shared by every test, and start begins processing and waits for it to end.
 */
package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.NetFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.NetFixture.Dialogs;
import lu.lorvavio.afelo.Swing;
import lu.lorvavio.files.NetworkUtils;

public class GatewayDestinationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private HttpServer gateway;
	private String url;
	private Afelo app = app();
	private Dialogs dialogs = new Dialogs("bad name", "trip", "gone");

	@Before
	public void startGateway() throws Exception {
		root = tmp.newFolder("site");
		new File(root, "photos/2024").mkdirs();
		new File(root, "public").mkdirs();
		// The + and & both carry meaning in form and query encoding, so the login only passes if
		// the password reaches the gateway intact.
		gateway = gateway(root, "alice", "p+ss&1");
		url = url(gateway);
		AfeloProperties.getInstance().setProperty(AfeloProperties.SERVER_LIST, url);
	}

	@After
	public void stopAll() {
		dialogs.end();
		close(app);
		// stop(0) stops the server without waiting for open exchanges.
		gateway.stop(0);
		AfeloProperties.getInstance().remove(AfeloProperties.SERVER_LIST);
		AfeloProperties.getInstance().remove(url);
		AfeloProperties.getInstance().remove("error");
		new File(System.getProperty("user.home"), ".afelo.properties").delete();
	}

	/** The destination step after choosing the gateway and logging in with that password. */
	private JPanel login(BrowserWindow wizard, String password) {
		JPanel panel = choose((SourceSelectionPanel) wizard.getCurrentPage(), url);
		type(Swing.find(panel, JTextField.class).get(1), "alice");
		type(Swing.find(panel, JPasswordField.class).get(0), password);
		click(Swing.button(panel, AfeloProperties.translate("img-03-0024")));
		return panel;
	}

	private void start(BrowserWindow wizard) throws InterruptedException {
		click(Swing.button(wizard.getCurrentPage(), AfeloProperties.translate("b-0006")));
		awaitProcessing();
	}

	@Test
	public void uploadsEachImageAndItsThumbnailIntoTheChosenFolder() throws Exception {
		File[] images = { image(tmp.getRoot(), "a.jpg"), image(tmp.getRoot(), "b.jpg") };
		BrowserWindow wizard = destinationStep(app, images, 640, 480);
		JPanel panel = login(wizard, "p+ss&1");
		doubleClick(Swing.find(panel, JList.class).get(0), "2024");
		start(wizard);

		File folder = new File(root, "photos/2024");
		assertEquals("[a.jpg, b.jpg, tn_a.jpg, tn_b.jpg]", files(folder));
		assertEquals(640, ImageIO.read(new File(folder, "b.jpg")).getWidth());
		assertEquals(100, ImageIO.read(new File(folder, "tn_b.jpg")).getWidth());
	}

	@Test
	public void loginAndFolderAnswers() throws Exception {
		// the addresses the login check asks for, as a cache sees them, hold no password
		final List<URI> asked = new CopyOnWriteArrayList<URI>();
		// Each URLConnection asks the default ResponseCache before fetching, so this cache records
		// every URI the login checks request; returning null lets each request go on to the
		// gateway.
		ResponseCache.setDefault(new ResponseCache() {
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				asked.add(uri);
				return null;
			}

			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			assertTrue(NetworkUtils.checkLogin(url, "alice", "p+ss&1"));
			assertFalse(NetworkUtils.checkLogin(url, "alice", "wrong"));
		} finally {
			// The default cache is reset in finally, so later connections in this JVM are not
			// recorded even when an assertion fails.
			ResponseCache.setDefault(null);
		}
		assertFalse(asked.toString(), asked.toString().contains("password"));

		// With no images, the destination step still logs in and lists folders.
		BrowserWindow wizard = destinationStep(app, new File[0], 640, 480);
		JPanel panel = login(wizard, "wrong");
		paint(panel);
		assertNotNull(Swing.label(panel, AfeloProperties.translate("err-0006")));
		assertTrue(Swing.find(panel, JPasswordField.class).get(0).isEnabled());
		assertTrue(Swing.find(panel, JList.class).isEmpty());

		type(Swing.find(panel, JPasswordField.class).get(0), "p+ss&1");
		click(Swing.button(panel, AfeloProperties.translate("img-03-0024")));
		JList<?> folders = Swing.find(panel, JList.class).get(0);
		// The listing starts at /photos, which shows only 2024 and no .. entry.
		assertEquals("2024;", entries(folders));
		assertEquals("/photos", AfeloProperties.getInstance().getProperty(AfeloProperties.AGATE_DESTINATION));
		doubleClick(folders, "2024");
		assertEquals("..;", entries(folders));
		doubleClick(folders, "..");
		assertEquals("/photos", AfeloProperties.getInstance().getProperty(AfeloProperties.AGATE_DESTINATION));

		// a refused name, then a new folder, which opens
		click(buttonWithTip(panel, AfeloProperties.translate("img-03-0022")));
		// This click and the one before it are answered bad name, which is refused, and then trip,
		// which is created and opened.
		click(buttonWithTip(panel, AfeloProperties.translate("img-03-0022")));
		assertTrue(new File(root, "photos/trip").isDirectory());
		assertEquals("/photos/trip", AfeloProperties.getInstance().getProperty(AfeloProperties.AGATE_DESTINATION));
		// a folder removed meanwhile can be neither written to nor opened
		new File(root, "photos/trip").delete();
		// This third click gets the answer gone inside photos/trip, which was just deleted.
		click(buttonWithTip(panel, AfeloProperties.translate("img-03-0022")));
		doubleClick(folders, "..");
		new File(root, "photos/2024").delete();
		doubleClick(folders, "2024");
		// One message is recorded for each failed step, in the order the steps ran: the refused
		// name, the write into the deleted folder, and the opening of the deleted 2024.
		assertEquals(Arrays.asList(AfeloProperties.translate("err-0019"), AfeloProperties.translate("err-0021"),
				AfeloProperties.translate("err-0020")), dialogs.messages);
		// After these failures the destination stays at /photos.
		assertEquals("/photos", AfeloProperties.getInstance().getProperty(AfeloProperties.AGATE_DESTINATION));
	}

	@Test
	public void uploadAnswers() throws Exception {
		// a name the gateway refuses is cleaned and sent again
		File[] images = { image(tmp.getRoot(), "my photo!.jpg") };
		BrowserWindow wizard = destinationStep(app, images, 640, 480);
		login(wizard, "p+ss&1");
		start(wizard);
		// The cleaned name puts an underscore for the space and drops the !, and the thumbnail
		// takes the same cleaned name under the default /photos.
		assertEquals("[my_photo.jpg, tn_my_photo.jpg]", files(new File(root, "photos")));
		assertTrue(dialogs.messages.isEmpty());

		// a folder that is gone refuses both files, and the user is told
		wizard = destinationStep(app, images, 640, 480);
		JPanel panel = login(wizard, "p+ss&1");
		doubleClick(Swing.find(panel, JList.class).get(0), "2024");
		new File(root, "photos/2024").delete();
		start(wizard);
		// The image and its thumbnail both fail, so err-0025 appears twice.
		assertEquals(Arrays.asList(AfeloProperties.translate("err-0025"), AfeloProperties.translate("err-0025")),
				dialogs.messages);

		// processing checks the login again: a password changed meanwhile goes back with the error
		wizard = destinationStep(app, images, 640, 480);
		login(wizard, "p+ss&1");
		gateway.stop(0);
		// The restarted gateway keeps the same port, so the URL in the server list still reaches
		// it.
		gateway = gateway(root, "alice", "changed", gateway.getAddress().getPort());
		click(Swing.button(wizard.getCurrentPage(), AfeloProperties.translate("b-0006")));
		assertTrue(backAtDestinationStep(wizard));
		// Unlike the FTP case, this error is stored wrapped in html tags.
		assertEquals("<html>" + AfeloProperties.translate("err-0006") + "</html>",
				AfeloProperties.getInstance().getProperty("error"));

		// a gateway that takes no files of this type: the user is told once for each file
		AfeloProperties.getInstance().remove("error");
		wizard = destinationStep(app, new File[] { image(tmp.getRoot(), "c.jpg") }, 640, 480);
		// The gateway now running was started with the password changed, so the login uses that
		// password.
		login(wizard, "changed");
		gateway.stop(0);
		// A stub replaces the gateway on the same address and answers every request with a valid
		// user and a bad_file_type error.
		gateway = HttpServer.create(gateway.getAddress(), 0);
		gateway.createContext("/", exchange -> {
			// The request body is read to its end before the answer is sent.
			exchange.getRequestBody().readAllBytes();
			byte[] answer = ("<?xml version=\"1.0\"?>\n<meta name=\"afelo_gateway\" content=\"/g\" />\n"
					+ "<valid_user>yes</valid_user>\n<error>bad_file_type</error>\n").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		gateway.start();
		// Earlier messages are cleared, so only this run's messages are compared.
		dialogs.messages.clear();
		start(wizard);
		// The thumbnail is reported before the image; each message is the err-0024 text followed
		// by the file name.
		assertEquals(Arrays.asList(AfeloProperties.translate("err-0024") + "tn_c.jpg",
				AfeloProperties.translate("err-0024") + "c.jpg"), dialogs.messages);
	}
}
