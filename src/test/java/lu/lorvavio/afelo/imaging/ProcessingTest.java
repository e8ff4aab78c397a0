/*
 * Runs the image wizard through the Wizard helper and checks what processing leaves behind: the
 * saved files, the process's open descriptors, and the windows shown after a cancel. Each test
 * closes its Wizard in finally, which disposes the frame and deletes the properties file even when
 * an assertion fails.
 */
package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.imaging.Wizard.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.swing.JList;

import org.junit.Before;
import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.NetFixture;
import lu.lorvavio.afelo.Swing;
import lu.lorvavio.afelo.browser.editor.AdjustPanel;
import lu.lorvavio.afelo.browser.editor.ImageCropPanel;

/**
 * Processing rules beyond the job: GIF palettes, cancel, start again and back to the main menu.
 */
public class ProcessingTest {

	@Before
	public void sizeOfTheStepBefore() {
		// Runs before each test; the palette test's expected width of 200 and its corner pixel at
		// 199,149 rest on this size.
		NetFixture.pixelSize(200, 150);
	}

	@Test
	public void aGifWithMoreColoursThanAPaletteHoldsIsSavedWithAReducedPalette() throws Exception {
		// a photo that only bears a GIF name
		BufferedImage photo = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				// Red rises with x and green with y, so pixel 399,299 is 255,255,128, and the
				// picture has thousands of colours, far more than a GIF palette holds.
				photo.setRGB(x, y, new Color(x * 255 / 399, y * 255 / 299, 128).getRGB());
			}
		}
		File src = Wizard.folder("palette-src");
		File file = new File(src, "photo.gif");
		// These are JPEG bytes under a .gif name, and the reader check below shows the output is a
		// real GIF, so the format follows the name rather than the content.
		ImageIO.write(photo, "jpg", file);
		File out = Wizard.folder("palette-out");
		Wizard w = new Wizard();
		try {
			w.process(out, file);
			File saved = new File(out, "photo.gif");
			// The reader is chosen from the file's bytes, not from its extension.
			ImageReader reader = ImageIO.getImageReaders(ImageIO.createImageInputStream(saved)).next();
			assertEquals("gif", reader.getFormatName().toLowerCase());
			BufferedImage gif = ImageIO.read(saved);
			assertEquals(200, gif.getWidth());
			Set<Integer> colours = new HashSet<Integer>();
			for (int x = 0; x < gif.getWidth(); x++) {
				for (int y = 0; y < gif.getHeight(); y++) {
					colours.add(gif.getRGB(x, y));
				}
			}
			// More than 100 keeps the gradient from collapsing to a few colours, and at most 256
			// is the GIF palette limit.
			assertTrue(colours.size() + " colours", colours.size() > 100 && colours.size() <= 256);
			Color corner = new Color(gif.getRGB(199, 149));
			// After scaling and palette reduction, the bottom-right corner must still be near
			// 255,255,128.
			assertTrue(corner.toString(), corner.getRed() > 220 && corner.getGreen() > 220 && Math.abs(corner.getBlue() - 128) < 30);
		} finally {
			w.close();
		}
	}

	@Test
	public void aProcessedPhotoIsNoLongerHeldOpen() throws Exception {
		File photo = Wizard.quarters(Wizard.folder("open-src"), "photo.jpg", 400, 300);
		Wizard w = new Wizard();
		try {
			w.process(Wizard.folder("open-out"), photo);
			StringBuilder open = new StringBuilder();
			// Lists this JVM's open descriptors through Linux procfs; a descriptor that closes
			// between listing and reading throws and is skipped.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				try { open.append(Files.readSymbolicLink(fd.toPath())).append('\n'); } catch (Exception closed) { }
			}
			assertFalse(open.toString(), open.toString().contains(photo.getCanonicalPath()));
		} finally {
			w.close();
		}
	}

	@Test
	public void cancelStopsTheRunAndStartAgainOpensAFreshWizard() throws Exception {
		File src = Wizard.folder("cancel-src");
		File[] files = new File[20];
		for (int i = 0; i < files.length; i++) {
			// Twenty files, pa.jpg to pt.jpg, so the run is still going when it is cancelled.
			files[i] = Wizard.quarters(src, "p" + (char) ('a' + i) + ".jpg", 400, 300);
		}
		File out = Wizard.folder("cancel-out");
		Wizard w = new Wizard();
		try {
			AfeloProperties.getInstance().setSelectedFiles(files);
			// Takes the same steps as Wizard.process but does not call start, so the run can be
			// interrupted.
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(3); } });
			w.chooseLocalFolder(out);
			w.press(t("b-0006"));
			// Waits up to 100 x 10 ms for the button to become enabled before pressing it.
			for (int i = 0; i < 100 && !Swing.button(w.page(), t("b-0004")).isEnabled(); i++) {
				Thread.sleep(10);
			}
			w.press(t("b-0004"));
			w.results();
			// Gives any work still running after the cancel a second to write, so the count below
			// would see it.
			Thread.sleep(1000);
			assertTrue(out.list().length + " files", out.list().length < files.length);
			assertEquals(t("err-0013"), Swing.label(w.window, t("err-0013")).getText());

			w.press(t("b-0009"));
			final BrowserWindow fresh = (BrowserWindow) w.frame.getContentPane();
			assertNotSame(w.window, fresh);
			assertEquals(0, fresh.getCurrentIndex());
			assertTrue(fresh.getCurrentPage() instanceof ImportStepPanel);

			// "Main menu", then the home page's link opens the first wizard: its edit step's controls work
			Wizard.edt(new Runnable() { public void run() { Swing.button(fresh.getCurrentPage(), t("b-0008")).doClick(); } });
			assertSame(w.home, w.frame.getContentPane());
			// Goes back to the original window at step index 2 to check that the old wizard still
			// works after the fresh one was built.
			Wizard.edt(new Runnable() { public void run() { w.app.showPage(w.window); w.window.showPage(2); w.frame.validate(); } });
			final JList list = w.find(JList.class).get(0);
			final AdjustPanel adjust = w.find(AdjustPanel.class).get(0);
			Wizard.edt(new Runnable() { public void run() {
				list.setSelectedIndex(0);
				adjust.advancedButton.onClick();
				adjust.zoomSpinner.setValue(50);
			} });
			assertTrue(adjust.brightnessSlider.isShowing());
			// A zoom of 50 gives a scale of exactly 0.5, hence the zero delta.
			assertEquals(0.5, w.find(ImageCropPanel.class).get(0).getScale(), 0);
		} finally {
			w.close();
		}
	}
}
