/*
 * Checks how gateway addresses are entered, placed in the list, saved and removed through the
 * welcome wizard, the settings window and the destination step. It also checks the message each
 * kind of unusable address brings up. Before each test a local gateway is started from a temporary
 * folder and its address kept in url. After each test the dialog catcher is ended, the app closed,
 * the gateway stopped, SERVER_LIST removed from the singleton and the properties file deleted. The
 * saved list is a ';'-joined string read back from the file. The entries and offered strings
 * asserted here end in ';', while the saved one does not.
 */
package lu.lorvavio.afelo;

import static lu.lorvavio.afelo.NetFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import lu.lorvavio.afelo.NetFixture.Dialogs;
import lu.lorvavio.afelo.imaging.SourceSelectionPanel;
import lu.lorvavio.afelo.server.ConfigurationWindow;
import lu.lorvavio.afelo.server.ServerListPanel;
import lu.lorvavio.afelo.welcome.ServerEntryStep;
import lu.lorvavio.afelo.welcome.WelcomeWizard;

public class ServersTest {

	private static final File CONFIG = new File(System.getProperty("user.home"), ".afelo.properties");

	/**
	 * JUnit makes and deletes this folder around each test. It holds the gateway's site and the
	 * FTP server's folder.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer gateway;
	private String url;
	private Afelo app = app();
	/**
	 * Gathers the dialog messages shown during a test. The last test compares them, and stopAll
	 * ends it.
	 */
	private Dialogs dialogs = new Dialogs();

	@Before
	public void startGateway() throws Exception {
		// The gateway serves the "site" folder and is started with a user name and password.
		gateway = gateway(tmp.newFolder("site"), "alice", "secret");
		url = url(gateway);
	}

	@After
	public void stopAll() {
		dialogs.end();
		close(app);
		gateway.stop(0);
		// Deleting the file alone would leave the list in the in-memory singleton for the next
		// test.
		AfeloProperties.getInstance().remove(AfeloProperties.SERVER_LIST);
		CONFIG.delete();
	}

	/**
	 * Returns null when the file has no SERVER_LIST key.
	 */
	private static String saved() throws Exception {
		Properties saved = new Properties();
		saved.load(new FileInputStream(CONFIG));
		return saved.getProperty(AfeloProperties.SERVER_LIST);
	}

	private SourceSelectionPanel destinationStep() {
		// A destination step for no files at 640 by 480, cast from the page it shows first.
		return (SourceSelectionPanel) NetFixture.destinationStep(app, new File[0], 640, 480).getCurrentPage();
	}

	@Test
	public void welcomeWizardStoresTheGatewayInOrder() throws Exception {
		// Two addresses are stored beforehand, so the saved list shows where the new one goes:
		// between them, not at either end.
		AfeloProperties.getInstance().setProperty(AfeloProperties.SERVER_LIST, "ftp://a.example;http://zz.example");
		WelcomeWizard wizard = new WelcomeWizard(app);
		app.showPage(wizard);
		wizard.next();
		// Moving to the wizard's second step and clicking the welc-02-0001 link must open the
		// ServerEntryStep as the content pane.
		Swing.click(wizard, AfeloProperties.translate("welc-02-0001"));
		ServerEntryStep entry = (ServerEntryStep) app.getContentContainer().getContentPane();
		Swing.find(entry, JTextField.class).get(0).setText(url);

		// what the OK button runs before it restarts the program
		assertTrue(entry.saveServer());
		// After a successful save the wizard is shown again.
		assertSame(wizard, app.getContentContainer().getContentPane());
		assertEquals("ftp://a.example;" + url + ";http://zz.example", saved());
	}

	@Test
	public void settingsAddAndRemoveAServerForTheDestinationStep() throws Exception {
		AfeloProperties.getInstance().setProperty(AfeloProperties.SERVER_LIST, "http://zz.example");
		app.showPage(new ConfigurationWindow(app));
		ServerListPanel servers = Swing.find(app.getContentContainer().getContentPane(), ServerListPanel.class).get(0);
		// Entering the address puts it before the existing one in the list. It reaches the file
		// only when the b-0005 button is clicked, and the destination step then offers the same
		// list.
		enter(Swing.find(servers, JTextField.class).get(0), url);
		assertEquals(url + ";http://zz.example;", entries(Swing.find(servers, JList.class).get(0)));
		click(Swing.button(app.getContentContainer().getContentPane(), AfeloProperties.translate("b-0005")));
		assertEquals(url + ";http://zz.example", saved());
		assertEquals(url + ";http://zz.example;", offered(destinationStep()));

		// A second settings window removes the address with "-" and saves, leaving only the stored
		// entry in the file and the offers.
		app.showPage(new ConfigurationWindow(app));
		servers = Swing.find(app.getContentContainer().getContentPane(), ServerListPanel.class).get(0);
		select(Swing.find(servers, JList.class).get(0), url);
		click(Swing.button(servers, "-"));
		click(Swing.button(app.getContentContainer().getContentPane(), AfeloProperties.translate("b-0005")));
		assertEquals("http://zz.example", saved());
		assertEquals("http://zz.example;", offered(destinationStep()));
	}

	@Test
	public void destinationStepAddsAndRemovesServers() throws Exception {
		Process ftp = ftp(tmp.newFolder("ftp"), "bob", "pass");
		try {
			SourceSelectionPanel step = destinationStep();
			// Choosing the img-03-0003 entry yields the panel for editing the list. Each address
			// entered there is offered and saved at once, with no separate save.
			JPanel list = choose(step, AfeloProperties.translate("img-03-0003"));
			enter(Swing.find(list, JTextField.class).get(0), url);
			enter(Swing.find(list, JTextField.class).get(0), "ftp://localhost");
			assertEquals("ftp://localhost;" + url + ";", offered(step));
			assertEquals("ftp://localhost;" + url, saved());
			// Each address picks its own panel type: a NetworkSourcePanel for the gateway, and a
			// panel named FtpSourcePanel for the FTP address.
			assertTrue(choose(step, url) instanceof SourceSelectionPanel.NetworkSourcePanel);
			assertEquals("FtpSourcePanel", choose(step, "ftp://localhost").getClass().getSimpleName());

			list = choose(step, AfeloProperties.translate("img-03-0003"));
			select(Swing.find(list, JList.class).get(0), url);
			click(Swing.button(list, "-"));
			assertEquals("ftp://localhost;", offered(step));
			assertEquals("ftp://localhost", saved());
		} finally {
			stop(ftp);
		}
	}

	@Test
	public void anUnknownHostAPageWithoutGatewayAndNoAnswerEachGiveTheirMessage() throws Exception {
		// Port 0 lets the system pick a free port. The server answers every path with a page that
		// has no gateway.
		HttpServer plain = HttpServer.create(new InetSocketAddress(0), 0);
		plain.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] page = "<html><head><title>no gateway</title></head></html>\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, page.length);
				exchange.getResponseBody().write(page);
				exchange.close();
			}
		});
		plain.start();
		// Opening and closing a socket gives a port with nothing listening, for the "no answer"
		// case.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		ServerEntryStep entry = new ServerEntryStep(new WelcomeWizard(app));
		// populate builds the step's components, so the text field can be found.
		entry.populate();
		JTextField field = Swing.find(entry, JTextField.class).get(0);
		try {
			// a host name that no resolver knows, without asking one outside this machine
			for (String typed : new String[] { "http://no..such.host", url(plain),
					"http://localhost:" + closed.getLocalPort() }) {
				field.setText(typed);
				// Each address is refused, with one dialog message for each.
				assertFalse(entry.saveServer());
			}
		} finally {
			plain.stop(0);
		}
		// The messages must come in the order the addresses were typed: unknown host, page without
		// gateway, no answer.
		assertEquals(Arrays.asList(AfeloProperties.translate("err-0003"), AfeloProperties.translate("err-0004"),
				AfeloProperties.translate("err-0005")), dialogs.messages);
		assertNull(AfeloProperties.getInstance().getProperty(AfeloProperties.SERVER_LIST));
	}
}
