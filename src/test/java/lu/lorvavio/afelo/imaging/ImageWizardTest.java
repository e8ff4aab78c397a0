/*
 * Runs the whole image wizard through the Wizard fixture and checks the files it writes. The first
 * test picks a folder and a preset, edits one image, sets the output options and processes, then
 * checks pixels, sizes, thumbnails and tags. The second starts from the single-image option and
 * ends in a new dated folder inside a Desktop folder. The properties the tests rely on are set or
 * removed first, and the Wizard is closed in finally.
 */
package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.imaging.Wizard.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.browser.editor.AdjustPanel;
import lu.lorvavio.afelo.browser.editor.ImageCropPanel;

/**
 * The image wizard's job: images in, sized, edited, marked and tagged into a folder.
 */
public class ImageWizardTest {

	@Test
	public void theWizardSavesEditedSizedMarkedAndTaggedImagesInAFolder() throws Exception {
		File src = Wizard.folder("job-src");
		Wizard.quarters(src, "a.jpg", 400, 300);
		Wizard.quarters(src, "b.gif", 200, 150);
		// The two unreadable files must be named in the summary and counted as 2.
		Wizard.broken(src, "c.jpg");
		Wizard.broken(src, "d.gif");
		File out = Wizard.folder("job-out");
		AfeloProperties p = AfeloProperties.getInstance();
		p.setProperty("exif_author", "Jane Roe");
		p.setProperty("exif_address", "Main Street 1");
		p.setProperty("exif_licence_text", "CC BY");
		p.remove("width");
		p.remove("thumbnail_generation");
		Wizard w = new Wizard();
		try {
			w.chooseFolder(src);
			w.click("320x240");
			// edit a.jpg: drag the frame's right edge to the middle, then rotate left
			final JList list = w.find(JList.class).get(0);
			Wizard.edt(new Runnable() { public void run() { list.setSelectedIndex(0); w.frame.validate(); } });
			ImageCropPanel crop = w.find(ImageCropPanel.class).get(0);
			// At scale 1 the drag coordinates are image pixels, so moving the right edge from 397
			// to 197 keeps roughly the left half.
			assertEquals(1.0, crop.getScale(), 0);
			Wizard.drag(crop, 397, 150, 197, 150);
			Wizard.edt(new Runnable() { public void run() { w.find(AdjustPanel.class).get(0).rotateLeftButton.onClick(); } });
			w.press(t("b-0001"));

			w.chooseLocalFolder(out);
			// The combos and text fields are picked by the order the fixture finds them on this
			// page; trip becomes the prefix of the numbered output names.
			Wizard.edt(new Runnable() { public void run() { w.find(JCheckBox.class).get(0).doClick(); } });
			Wizard.type(w.find(JTextField.class).get(1), "trip", false);
			Wizard.choose(w.combo(8), 4);
			Wizard.choose(w.combo(3), 2);
			Wizard.type(w.find(JTextField.class).get(2), "Watermark", false);
			Wizard.choose(w.combo(5), 3);
			w.press(t("b-0006"));
			String summary = w.results();
			assertTrue(summary, summary.contains("c.jpg\nd.gif") && summary.contains(t("img-04-0020") + " 2"));

			// cropped to its left half, turned left, not enlarged: red left, blue right
			BufferedImage a = ImageIO.read(new File(out, "trip_001.jpg"));
			// The left half of 400x300 is 200x300, and turned left it is 300x200, which fits the
			// 320x240 preset without enlargement.
			assertEquals(300, a.getWidth());
			assertEquals(200, a.getHeight());
			assertEquals("red", Wizard.color(a, 20, 100));
			assertEquals("blue", Wizard.color(a, 200, 40));
			// The corner region from (240,160) holds 60x40 pixels, and more than 20 of them with
			// red and green above 120 shows the watermark there.
			assertTrue("watermark at the bottom right: " + lightPixels(a, 240, 160), lightPixels(a, 240, 160) > 20);
			// b.gif keeps its 200 width because it is smaller than the preset.
			BufferedImage b = ImageIO.read(new File(out, "trip_002.gif"));
			assertEquals(200, b.getWidth());
			assertEquals("yellow", Wizard.color(b, 150, 40 + 75));
			// Both thumbnails are JPEG files, and the longer side of each is 100.
			for (String thumb : new String[] { "tn_trip_001.jpg", "tn_trip_002.jpg" }) {
				BufferedImage tn = ImageIO.read(new File(out, thumb));
				assertEquals(100, Math.max(tn.getWidth(), tn.getHeight()));
			}
			for (String name : new String[] { "trip_001.jpg", "trip_002.gif" }) {
				assertEquals("Jane Roe - Main Street 1", Wizard.tag(new File(out, name), "Author"));
				assertEquals("Copyright by Jane Roe - licensed under CC BY", Wizard.tag(new File(out, name), "Copyright"));
			}
			// The folder holds two images and two thumbnails, and nothing for the broken files.
			assertEquals(4, out.list().length);
		} finally {
			w.close();
		}
	}

	@Test
	public void theDesktopTakesOneImageStraightToADatedFolder() throws Exception {
		File src = Wizard.folder("desk-src");
		Wizard.quarters(src, "a.png", 400, 300);
		Wizard.quarters(src, "b.png", 40, 30);
		// The dated output folder is looked for inside this folder.
		File desktop = Wizard.folder("Desktop");
		AfeloProperties.getInstance().setProperty("thumbnail_generation", "true");
		AfeloProperties.getInstance().remove("width");
		Wizard w = new Wizard();
		try {
			w.click(t("img-01-0028"));
			Wizard.type(w.find(JTextField.class).get(0), src.getAbsolutePath(), true);
			final JList files = w.find(JList.class).get(0);
			// A double click on the selected first entry takes a.png alone and moves on.
			Wizard.edt(new Runnable() { public void run() {
				files.setSelectedIndex(0);
				Wizard.mouse(files, java.awt.event.MouseEvent.MOUSE_CLICKED, 5, 5, 2);
			} });
			assertEquals(Arrays.asList(new File(src, "a.png")), Arrays.asList(AfeloProperties.getInstance().getSelectedFiles()));
			w.click("160x120");
			w.press(t("b-0001"));
			w.click(t("img-03-0004"));
			w.results();
			File[] made = desktop.listFiles();
			assertEquals(1, made.length);
			// One folder is made, its name starting with AFELO_IMG_, and it holds only a.png at
			// 160 wide, with no tn file even though thumbnail_generation is true.
			assertTrue(made[0].getName(), made[0].getName().startsWith("AFELO_IMG_"));
			assertEquals(Arrays.asList("a.png"), Arrays.asList(made[0].list()));
			assertEquals(160, ImageIO.read(new File(made[0], "a.png")).getWidth());
		} finally {
			w.close();
		}
	}

	/**
	 * Counts the pixels from (x0, y0) to the bottom right whose red and green channels both exceed
	 * 120; pure red or blue pixels fail this test.
	 */
	private static int lightPixels(BufferedImage image, int x0, int y0) {
		int n = 0;
		for (int x = x0; x < image.getWidth(); x++) {
			for (int y = y0; y < image.getHeight(); y++) {
				int rgb = image.getRGB(x, y);
				if ((rgb >> 16 & 0xff) > 120 && (rgb >> 8 & 0xff) > 120) {
					n++;
				}
			}
		}
		return n;
	}
}
