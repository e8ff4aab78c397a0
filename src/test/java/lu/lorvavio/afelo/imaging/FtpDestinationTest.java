/*
 * Drives the image wizard's destination step against a local FTP server. The server is started for
 * each test with user bob and password pass, and it serves a temporary folder that holds an empty
 * pub directory. startFtp starts the server and lists its address as the only server. Each test
 * reaches the destination step through NetFixture, logs in through login, and then either uploads
 * or walks the folder list. stopAll ends the dialog answers, closes the app, stops the server and
 * removes every property the tests set.
 */
package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.NetFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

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

import lu.lorvavio.afelo.Afelo;
import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.NetFixture.Dialogs;
import lu.lorvavio.afelo.Swing;

public class FtpDestinationTest {

	/**
	 * This address is the one entry of the server list, and it is also a property key that stopAll
	 * removes.
	 */
	private static final String SERVER = "ftp://localhost";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;
	private Process ftp;
	private Afelo app = app();
	/**
	 * Dialogs is given the text holiday, and the upload test expects its files under pub/holiday.
	 */
	private Dialogs dialogs = new Dialogs("holiday");

	@Before
	public void startFtp() throws Exception {
		root = tmp.newFolder("ftp");
		new File(root, "pub").mkdir();
		// Only the password given here is accepted; the second test restarts the server with
		// another one.
		ftp = ftp(root, "bob", "pass");
		AfeloProperties.getInstance().setProperty(AfeloProperties.SERVER_LIST, SERVER);
	}

	@After
	public void stopAll() throws Exception {
		dialogs.end();
		close(app);
		stop(ftp);
		AfeloProperties.getInstance().remove(AfeloProperties.SERVER_LIST);
		AfeloProperties.getInstance().remove(SERVER);
		AfeloProperties.getInstance().remove("error");
		// Deletes the properties file in the user's home, so a later test does not find a file
		// this one left.
		new File(System.getProperty("user.home"), ".afelo.properties").delete();
	}

	/** The destination step after choosing the FTP server and logging in with that password. */
	private JPanel login(BrowserWindow wizard, String password) {
		JPanel panel = choose((SourceSelectionPanel) wizard.getCurrentPage(), SERVER);
		// The user name goes into the second text field; the password field is the only one of its
		// kind.
		type(Swing.find(panel, JTextField.class).get(1), "bob");
		type(Swing.find(panel, JPasswordField.class).get(0), password);
		click(Swing.button(panel, AfeloProperties.translate("img-03-0024")));
		return panel;
	}

	@Test
	public void uploadsEachImageAndItsThumbnailIntoTheChosenFolder() throws Exception {
		File[] images = { image(tmp.getRoot(), "a.jpg"), image(tmp.getRoot(), "b.jpg") };
		BrowserWindow wizard = destinationStep(app, images, 640, 480);
		JPanel panel = login(wizard, "pass");
		doubleClick(Swing.find(panel, JList.class).get(0), "pub");
		click(buttonWithTip(panel, AfeloProperties.translate("img-03-0022")));
		click(Swing.button(wizard.getCurrentPage(), AfeloProperties.translate("b-0006")));
		awaitProcessing();

		File folder = new File(root, "pub/holiday");
		// Two images give four files: each image keeps its name and gets a copy prefixed with tn_.
		assertEquals("[a.jpg, b.jpg, tn_a.jpg, tn_b.jpg]", files(folder));
		assertEquals(640, ImageIO.read(new File(folder, "b.jpg")).getWidth());
		// The image keeps the 640 width passed to destinationStep, while the thumbnail is 100
		// pixels wide.
		assertEquals(100, ImageIO.read(new File(folder, "tn_b.jpg")).getWidth());
	}

	@Test
	public void loginAndFolderAnswers() throws Exception {
		BrowserWindow wizard = destinationStep(app, new File[] { image(tmp.getRoot(), "a.jpg") }, 640, 480);
		JPanel panel = login(wizard, "wrong");
		paint(panel);
		assertNotNull(Swing.label(panel, AfeloProperties.translate("err-0006")));
		assertTrue(Swing.find(panel, JPasswordField.class).get(0).isEnabled());
		// A failed login shows the error label, leaves the password field editable and adds no
		// folder list.
		assertTrue(Swing.find(panel, JList.class).isEmpty());

		type(Swing.find(panel, JPasswordField.class).get(0), "pass");
		click(Swing.button(panel, AfeloProperties.translate("img-03-0024")));
		JList<?> folders = Swing.find(panel, JList.class).get(0);
		// entries joins the items with semicolons: at / the list holds .. and pub, and inside pub
		// only .. remains; the target property follows each move.
		assertEquals("..;pub;", entries(folders));
		assertEquals("/", AfeloProperties.getInstance().getProperty(AfeloProperties.FTP_TARGET_DIRECTORY));
		doubleClick(folders, "pub");
		assertEquals("/pub", AfeloProperties.getInstance().getProperty(AfeloProperties.FTP_TARGET_DIRECTORY));
		assertEquals("..;", entries(folders));
		doubleClick(folders, "..");
		assertEquals("/", AfeloProperties.getInstance().getProperty(AfeloProperties.FTP_TARGET_DIRECTORY));
		assertEquals("..;pub;", entries(folders));

		// processing logs in again: a password changed meanwhile goes back to this step with the error
		stop(ftp);
		// The server restarts with a new password on the same root, so the login the wizard
		// already passed fails once processing begins.
		ftp = ftp(root, "bob", "changed");
		click(Swing.button(wizard.getCurrentPage(), AfeloProperties.translate("b-0006")));
		assertTrue(backAtDestinationStep(wizard));
		assertEquals(AfeloProperties.translate("err-0006"), AfeloProperties.getInstance().getProperty("error"));
	}
}
