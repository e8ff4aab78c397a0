package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.imaging.Wizard.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.Before;
import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.Swing;

/**
 * Processing rules beyond the job: GIF palettes, cancel and start again.
 */
public class ProcessingTest {

	@Before
	public void sizeOfTheStepBefore() {
		AfeloProperties.getInstance().setProperty("width", "200");
		AfeloProperties.getInstance().setProperty("height", "150");
		AfeloProperties.getInstance().remove("percent");
	}

	@Test
	public void aGifWithMoreColoursThanAPaletteHoldsIsSavedWithAReducedPalette() throws Exception {
		// a photo that only bears a GIF name
		BufferedImage photo = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 400; x++) {
			for (int y = 0; y < 300; y++) {
				photo.setRGB(x, y, new Color(x * 255 / 399, y * 255 / 299, 128).getRGB());
			}
		}
		File src = Wizard.folder("palette-src");
		File file = new File(src, "photo.gif");
		ImageIO.write(photo, "jpg", file);
		File out = Wizard.folder("palette-out");
		Wizard w = new Wizard();
		try {
			w.process(out, file);
			File saved = new File(out, "photo.gif");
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
			assertTrue(colours.size() + " colours", colours.size() > 100 && colours.size() <= 256);
			Color corner = new Color(gif.getRGB(199, 149));
			assertTrue(corner.toString(), corner.getRed() > 220 && corner.getGreen() > 220 && Math.abs(corner.getBlue() - 128) < 30);
		} finally {
			w.close();
		}
	}

	@Test
	public void cancelStopsTheRunAndStartAgainOpensAFreshWizard() throws Exception {
		File src = Wizard.folder("cancel-src");
		File[] files = new File[20];
		for (int i = 0; i < files.length; i++) {
			files[i] = Wizard.quarters(src, "p" + (char) ('a' + i) + ".jpg", 400, 300);
		}
		File out = Wizard.folder("cancel-out");
		Wizard w = new Wizard();
		try {
			AfeloProperties.getInstance().setSelectedFiles(files);
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(3); } });
			w.chooseLocalFolder(out);
			w.press(t("b-0006"));
			for (int i = 0; i < 100 && !Swing.button(w.page(), t("b-0004")).isEnabled(); i++) {
				Thread.sleep(10);
			}
			w.press(t("b-0004"));
			w.results();
			Thread.sleep(1000);
			assertTrue(out.list().length + " files", out.list().length < files.length);
			assertEquals(t("err-0013"), Swing.label(w.window, t("err-0013")).getText());

			w.press(t("b-0009"));
			BrowserWindow fresh = (BrowserWindow) w.frame.getContentPane();
			assertNotSame(w.window, fresh);
			assertEquals(0, fresh.getCurrentIndex());
			assertTrue(fresh.getCurrentPage() instanceof ImportStepPanel);
		} finally {
			w.close();
		}
	}
}
