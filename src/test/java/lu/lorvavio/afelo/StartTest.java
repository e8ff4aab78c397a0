/*
 * Starts the whole program with Afelo.main and checks what the main frame shows at first start and
 * after an update. Swing.mainFrame picks the visible frame titled AFELO made last. After each test
 * that frame is disposed and the properties file in the user's home deleted.
 */
package lu.lorvavio.afelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Test;

import lu.lorvavio.afelo.imaging.BrowserWindow;
import lu.lorvavio.afelo.imaging.ImportStepPanel;
import lu.lorvavio.afelo.welcome.ChangelogStep;
import lu.lorvavio.afelo.welcome.LanguageStep;
import lu.lorvavio.afelo.welcome.SaveChoiceStep;
import lu.lorvavio.afelo.welcome.WelcomeWizard;

public class StartTest {

	private static final File CONFIG = new File(System.getProperty("user.home"), ".afelo.properties");

	@After
	public void closeWindow() {
		Swing.mainFrame().dispose();
		CONFIG.delete();
	}

	@Test
	public void firstStartRunsTheWelcomeWizardOntoTheHomePage() throws Exception {
		// With no properties file, main must start the WelcomeWizard on its LanguageStep.
		CONFIG.delete();
		Afelo.main(new String[0]);
		JFrame frame = Swing.mainFrame();
		assertEquals(Afelo.WINDOW_WIDTH, frame.getWidth());
		WelcomeWizard wizard = (WelcomeWizard) frame.getContentPane();
		assertTrue(wizard.getCurrentPage() instanceof LanguageStep);
		// The wizard must hold exactly one FooterPanel.
		assertEquals(1, Swing.find(wizard, FooterPanel.class).size());

		Swing.click(wizard, "English");
		assertTrue(wizard.getCurrentPage() instanceof SaveChoiceStep);
		// The welc-02-0002 choice writes the properties file and ends on the home AboutPanel.
		Swing.click(wizard, AfeloProperties.translate("welc-02-0002"));
		assertTrue(CONFIG.exists());
		AboutPanel home = (AboutPanel) frame.getContentPane();
		assertNotNull(Swing.label(home, AfeloProperties.translate("m-01-0002")));
		// ImageMagick and ExifTool are installed here
		assertNull(Swing.label(home, AfeloProperties.translate("m-03-0001")));
		assertNull(Swing.label(home, AfeloProperties.translate("m-03-0002")));

		// The m-01-0001 link opens a BrowserWindow on its ImportStepPanel.
		Swing.click(home, AfeloProperties.translate("m-01-0001"));
		BrowserWindow images = (BrowserWindow) frame.getContentPane();
		assertTrue(images.getCurrentPage() instanceof ImportStepPanel);
	}

	@Test
	public void afterAnUpdateTheChangelogOpensOnceOverTheHomePage() throws Exception {
		Properties saved = new Properties();
		// With version "11.9" stored, main must open the ChangelogStep in place of the home page.
		saved.setProperty(AfeloProperties.AFELO_VERSION, "11.9");
		saved.store(new FileOutputStream(CONFIG), null);
		Afelo.main(new String[0]);
		JFrame frame = Swing.mainFrame();
		ChangelogStep changelog = (ChangelogStep) frame.getContentPane();

		// Leaving the changelog with the b-0003 button shows the home page and stores
		// Afelo.VERSION in the file.
		Swing.button(changelog, AfeloProperties.translate("b-0003")).doClick();
		assertTrue(frame.getContentPane() instanceof AboutPanel);
		saved.load(new FileInputStream(CONFIG));
		assertEquals(Afelo.VERSION, saved.getProperty(AfeloProperties.AFELO_VERSION));

		frame.dispose();
		// A second start with the updated version goes straight to the home page, so the changelog
		// shows once.
		Afelo.main(new String[0]);
		assertTrue(Swing.mainFrame().getContentPane() instanceof AboutPanel);
	}
}
