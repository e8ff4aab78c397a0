package lu.lorvavio.afelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JFrame;

import org.junit.Test;

import lu.lorvavio.afelo.imaging.BrowserWindow;
import lu.lorvavio.afelo.imaging.ImportStepPanel;
import lu.lorvavio.afelo.welcome.LanguageStep;
import lu.lorvavio.afelo.welcome.WelcomeWizard;

public class StartTest {

	@Test
	public void firstStartShowsTheWizardAndTheHomePageOpensTheImageWizard() throws Exception {
		new File(System.getProperty("user.home"), ".afelo.properties").delete();
		Afelo.main(new String[0]);
		JFrame frame = Swing.mainFrame();
		assertEquals(Afelo.WINDOW_WIDTH, frame.getWidth());
		WelcomeWizard wizard = (WelcomeWizard) frame.getContentPane();
		assertTrue(wizard.getCurrentPage() instanceof LanguageStep);
		assertEquals(1, Swing.find(wizard, FooterPanel.class).size());

		Afelo app = new Afelo(frame);
		BasePanel home = Afelo.createHomePage(app);
		app.showPage(home);
		assertNotNull(Swing.label(home, AfeloProperties.translate("m-01-0002")));
		// ImageMagick and ExifTool are installed here
		assertNull(Swing.label(home, AfeloProperties.translate("m-03-0001")));
		assertNull(Swing.label(home, AfeloProperties.translate("m-03-0002")));
		((ClickableLabel) Swing.label(home, AfeloProperties.translate("m-01-0001"))).onClick();
		BrowserWindow images = (BrowserWindow) frame.getContentPane();
		assertTrue(images.getCurrentPage() instanceof ImportStepPanel);
	}
}
