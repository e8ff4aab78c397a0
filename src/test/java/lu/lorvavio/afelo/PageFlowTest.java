/*
 * Drives the settings window, the language tab, the home page's update banner and a wizard's step
 * bar through their Swing components, each test on its own fresh JFrame. Each test builds pages
 * with Afelo, finds and clicks components with the Swing helper, then checks which panel the
 * frame's content pane holds and what was stored. The AfeloProperties singleton outlives each
 * test, so tests remove the keys they set, and cleanUp disposes the frame and deletes the
 * properties file in the user's home. The update banner test needs port 18931 free for its local
 * update server.
 */
package lu.lorvavio.afelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import gateway.UpdateServer;
import lu.lorvavio.afelo.server.ConfigurationWindow;

public class PageFlowTest {

	/**
	 * The properties file the program writes. Tests read it back to see what a save stored, and
	 * delete it afterwards so the next test starts without it.
	 */
	private static final File CONFIG = new File(System.getProperty("user.home"), ".afelo.properties");
	private JFrame frame = new JFrame();
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own frame and Afelo
	 * around it.
	 */
	private Afelo app = new Afelo(frame);

	@After
	public void cleanUp() {
		frame.dispose();
		CONFIG.delete();
	}

	/**
	 * Shows the home page, then clicks the link whose text holds the translation of m-01-0002. The
	 * cast assumes that click put a ConfigurationWindow in the frame. Any other page throws
	 * ClassCastException here.
	 */
	private ConfigurationWindow openSettings() {
		app.showPage(Afelo.createHomePage(app));
		Swing.click(frame.getContentPane(), AfeloProperties.translate("m-01-0002"));
		return (ConfigurationWindow) frame.getContentPane();
	}

	@Test
	public void settingsSaveTheLicenceAndBackDropsTheEdits() throws Exception {
		// Clear the author first, so the assertNull below proves the dropped edit was not stored,
		// rather than finding a value left by another test.
		AfeloProperties.getInstance().remove(AfeloProperties.EXIF_AUTHOR);
		ConfigurationWindow settings = openSettings();
		JTabbedPane tabs = Swing.find(settings, JTabbedPane.class).get(0);
		// The third tab, index 2, holds the licence fields used below.
		JComponent licence = (JComponent) tabs.getComponentAt(2);
		NetFixture.type(Swing.find(licence, JTextField.class).get(0), "Back Dropped");
		// The b-0004 button must return to the AboutPanel without storing the typed author.
		Swing.button(settings, AfeloProperties.translate("b-0004")).doClick();
		assertTrue(frame.getContentPane() instanceof AboutPanel);
		assertNull(AfeloProperties.getInstance().getProperty(AfeloProperties.EXIF_AUTHOR));

		// no licence saved yet: the free-text licence, then GPL, saves GPL
		AfeloProperties.getInstance().remove(AfeloProperties.EXIF_LICENCE);
		// A fresh settings window, so nothing typed in the dropped one carries over.
		settings = openSettings();
		licence = (JComponent) Swing.find(settings, JTabbedPane.class).get(0).getComponentAt(2);
		NetFixture.type(Swing.find(licence, JTextField.class).get(0), "Ann Author");
		JComboBox licences = Swing.find(licence, JComboBox.class).get(0);
		// Picking the last entry and typing into the third field (index 2) and then switching to
		// entry 7 must save entry 7's index and its "GPL" text, not the typed free text.
		licences.setSelectedIndex(licences.getItemCount() - 1);
		NetFixture.type(Swing.find(licence, JTextField.class).get(2), "Own terms");
		licences.setSelectedIndex(7);
		Swing.button(settings, AfeloProperties.translate("b-0005")).doClick();
		assertTrue(frame.getContentPane() instanceof AboutPanel);
		Properties saved = new Properties();
		// Read from the file rather than the singleton, to prove the b-0005 save reached disk.
		saved.load(new FileInputStream(CONFIG));
		assertEquals("Ann Author", saved.getProperty(AfeloProperties.EXIF_AUTHOR));
		assertEquals("7", saved.getProperty(AfeloProperties.EXIF_LICENCE));
		assertEquals("GPL", saved.getProperty(AfeloProperties.EXIF_LICENCE_TEXT));
		// Leave no licence keys in the shared singleton for later tests.
		AfeloProperties.getInstance().remove(AfeloProperties.EXIF_AUTHOR);
		AfeloProperties.getInstance().remove(AfeloProperties.EXIF_LICENCE);
		AfeloProperties.getInstance().remove(AfeloProperties.EXIF_LICENCE_TEXT);
	}

	@Test
	public void languageTabHighlightsTheChosenLanguage() {
		ConfigurationWindow settings = openSettings();
		// The language labels start plain. Clicking one sets only that label italic, while
		// "English" stays plain.
		JLabel deutsch = Swing.label(settings, "Deutsch");
		assertEquals(Font.PLAIN, deutsch.getFont().getStyle());
		Swing.click(settings, "Deutsch");
		assertEquals(Font.ITALIC, deutsch.getFont().getStyle());
		assertEquals(Font.PLAIN, Swing.label(settings, "English").getFont().getStyle());
	}

	@Test
	public void homePageShowsTheUpdateBannerOnlyForANewerVersion() throws Exception {
		// A local update server reporting "99.0" must make the home page show the m-01-0003a
		// banner with that version.
		HttpServer update = UpdateServer.start(18931, "99.0");
		try {
			assertNotNull(Swing.label(Afelo.createHomePage(app), AfeloProperties.translate("m-01-0003a", new Object[] { "99.0" })));
		} finally {
			// Stopped in finally so port 18931 is free for the second server.
			update.stop(0);
		}
		// Reporting the program's own Afelo.VERSION, the same banner must be absent.
		update = UpdateServer.start(18931, Afelo.VERSION);
		try {
			assertNull(Swing.label(Afelo.createHomePage(app), AfeloProperties.translate("m-01-0003a", new Object[] { Afelo.VERSION })));
		} finally {
			update.stop(0);
		}
	}

	@Test
	public void stepBarShowsItsBoxesAndGoesBackToAFinishedStepOnly() {
		MultiPage wizard = new MultiPage(app);
		for (int i = 0; i < 3; i++) {
			wizard.addPage(new SplitTextPanel("step " + i));
		}
		app.showPage(wizard);
		wizard.showPage(2);
		// The second LayerPanel in the wizard is taken as the step bar. It is sized by hand
		// because it is never laid out, then painted into an ARGB image so the alpha byte (>>> 24)
		// can be read. 255 means opaque.
		LayerPanel bar = Swing.find(wizard, LayerPanel.class).get(1);
		bar.setSize(800, 100);
		BufferedImage shown = new BufferedImage(800, 100, BufferedImage.TYPE_INT_ARGB);
		bar.paint(shown.getGraphics());
		// the finished step's box, clicked below, is painted and not see-through
		assertEquals(255, shown.getRGB(90, 25) >>> 24);

		// With step 2 current, a click at x 700 must leave the wizard on step 2. A click at (90,
		// 25), on the box of step 0, must move back to step 0 and its page.
		click(bar, 700, 20);
		assertEquals(2, wizard.getCurrentIndex());
		click(bar, 90, 25);
		assertEquals(0, wizard.getCurrentIndex());
		assertSame(wizard.getPage(0), wizard.getCurrentPage());
	}

	/**
	 * Dispatches a move and then a click at the same point, in that order, as a real pointer
	 * would. Component.dispatchEvent hands both to the bar's listeners before returning, so the
	 * asserts see the result.
	 */
	private static void click(JComponent bar, int x, int y) {
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
		bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
	}
}
