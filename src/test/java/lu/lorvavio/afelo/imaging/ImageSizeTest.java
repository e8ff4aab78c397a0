/*
 * Checks the image size step and the sizes that processing makes from the width, height and
 * percent properties. Each test sets those three properties through set, where null removes a key.
 * It then either builds an ImageSizeStep and shows it on the event thread, or runs the Wizard
 * fixture's pages and processing. Every case shares the properties singleton p, so each one
 * overwrites what the last one set, and the Wizard is closed in finally.
 */
package lu.lorvavio.afelo.imaging;

import static org.junit.Assert.assertEquals;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.Swing;
import lu.lorvavio.afelo.browser.editor.ImageEditState;

/**
 * Step 2's choices and the size processing makes of them.
 */
public class ImageSizeTest {

	/**
	 * This is the single properties instance that the wizard steps read, so values set here reach
	 * them.
	 */
	private final AfeloProperties p = AfeloProperties.getInstance();

	@Test
	public void aSavedSizeSelectsThePresetGroupThatHoldsItInEitherOrientation() throws Exception {
		Wizard w = new Wizard();
		try {
			// The arguments are the saved width, height and percent, then the expected combo
			// index, whether the second button is enabled, and the preset that must be bold.
			assertPreset(w, null, null, null, 0, false, null);
			// 600x800 still selects group 0 with 800x600 bold, because a size matches a preset in
			// either orientation.
			assertPreset(w, "600", "800", null, 0, true, "800x600");
			assertPreset(w, "1280", "1024", null, 1, true, "1280x1024");
			// A size that is in no group, or any size in percent, selects index 3 and still
			// enables the second button.
			assertPreset(w, "500", "500", null, 3, true, null);
			assertPreset(w, "800", "600", "TRUE", 3, true, null);
		} finally {
			w.close();
		}
	}

	private void assertPreset(Wizard w, String width, String height, String percent, int group, boolean next, String bold) {
		set("width", width);
		set("height", height);
		set("percent", percent);
		final ImageSizeStep step = new ImageSizeStep(w.window);
		Wizard.edt(new Runnable() { public void run() { step.onShow(); } });
		assertEquals(group, Swing.find(step, JComboBox.class).get(0).getSelectedIndex());
		assertEquals(next, step.getButtons()[1].isEnabled());
		Object shown = Swing.find(step, JComboBox.class).get(0).getSelectedItem();
		// The selection is checked only when it is a container of preset labels. A label must be
		// bold exactly when its text holds the wanted size followed by <, so a null bold expects
		// every label plain.
		if (shown instanceof Container) {
			for (ClickableLabel preset : Swing.find((Container) shown, ClickableLabel.class)) {
				assertEquals(preset.getText(), preset.getText().contains(bold + "<"), preset.getFont().isBold());
			}
		}
	}

	@Test
	public void thePreviewsShowAnUprightPictureUpright() throws Exception {
		File tall = Wizard.quarters(Wizard.folder("preview-src"), "tall.png", 300, 400);
		p.setSelectedFiles(new File[] { tall });
		Wizard w = new Wizard();
		try {
			set("width", "800");
			set("height", "600");
			set("percent", null);
			final ImageSizeStep step = new ImageSizeStep(w.window);
			Wizard.edt(new Runnable() { public void run() { step.onShow(); } });
			BufferedImage preview = null;
			for (ClickableLabel preset : Swing.find(step, ClickableLabel.class)) {
				// The preview that belongs to the 800x600 preset is the label whose text holds
				// that size followed by <.
				if (preset.getText().contains("800x600<")) {
					preview = (BufferedImage) ((ImageIcon) preset.getIcon()).getImage();
				}
			}
			Rectangle picture = null;
			for (int x = 0; x < preview.getWidth(); x++) {
				for (int y = 0; y < preview.getHeight(); y++) {
					// Pixels whose name from Wizard.color is shorter than seven characters count
					// as picture, and their union gives the picture's bounds inside the preview.
					if (Wizard.color(preview, x, y).length() < 7) {
						picture = picture == null ? new Rectangle(x, y, 1, 1) : picture.union(new Rectangle(x, y, 1, 1));
					}
				}
			}
			// The source is 300x400, so an upright preview has a width to height ratio of 0.75,
			// within 0.05.
			assertEquals(0.75, picture.getWidth() / picture.getHeight(), 0.05);
		} finally {
			w.close();
		}
	}

	@Test
	public void theCustomSizeKeepsItsRatioOrTakesPercents() throws Exception {
		set("width", "800");
		set("height", "600");
		set("percent", null);
		Wizard w = new Wizard();
		try {
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(1); } });
			Wizard.choose(w.combo(4), 3);
			JTextField width = w.find(JTextField.class).get(0);
			JTextField height = w.find(JTextField.class).get(1);
			Wizard.type(width, "1024", false);
			// The lock keeps the saved 800x600 ratio: 1024 x 600 / 800 = 768.
			assertEquals("768", height.getText());
			assertEquals("1024", p.getProperty("width"));
			assertEquals("768", p.getProperty("height"));

			// Switching to percent sets width to 100 and percent to TRUE, and the lock then copies
			// 40 from height to width.
			Wizard.choose(w.combo(2), 1);
			assertEquals("100", p.getProperty("width"));
			assertEquals("TRUE", p.getProperty("percent"));
			Wizard.type(height, "40", false);
			assertEquals("40", width.getText());
			assertEquals("40", p.getProperty("width"));

			// a preset is always in pixels
			Wizard.choose(w.combo(4), 0);
			w.click("320x240");
			assertEquals(null, p.getProperty("percent"));
			assertEquals("320", p.getProperty("width"));

			// back at the custom size, the lock keeps the ratio of the size it shows
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(1); } });
			Wizard.choose(w.combo(4), 3);
			// After the 320x240 preset, a width of 160 gives 160 x 240 / 320 = 120.
			Wizard.type(width, "160", false);
			assertEquals("120", height.getText());
		} finally {
			w.close();
		}
	}

	@Test
	public void theLongSideFitsTheLongerTargetSideAndNothingIsEnlarged() throws Exception {
		File src = Wizard.folder("size-src");
		File[] files = { Wizard.quarters(src, "land.jpg", 400, 300), Wizard.quarters(src, "port.png", 300, 400),
				Wizard.quarters(src, "small.gif", 100, 76), Wizard.quarters(src, "port.gif", 300, 400) };
		Wizard w = new Wizard();
		try {
			// 400x300 and 300x400 are halved so their long side fits 200, whichever way the target
			// is turned; 100x76 already fits and is not enlarged.
			assertSizes(w, "200", "150", null, files, "200x150", "150x200", "100x76", "150x200");
			assertSizes(w, "150", "200", null, files, "200x150", "150x200", "100x76", "150x200");
			// At 50 percent each side is halved: 400x300 becomes 200x150 and 100x76 becomes 50x38.
			assertSizes(w, "50", "50", "TRUE", files, "200x150", "150x200", "50x38", "150x200");
			// a crop is what the percents and the fit are taken of, turned when the image is
			ImageEditState cropped = new ImageEditState(ImageIO.read(files[0]));
			cropped.setCropRect(new Rectangle(0, 0, 200, 100));
			cropped.rotateLeft();
			p.getFileMap().put(files[0], cropped);
			ImageEditState croppedGif = new ImageEditState(ImageIO.read(files[3]));
			croppedGif.setCropRect(new Rectangle(0, 0, 300, 100));
			p.getFileMap().put(files[3], croppedGif);
			// land.jpg's 200x100 crop, turned left, is 100x200 and halves to 50x100; port.gif's
			// 300x100 crop halves to 150x50.
			assertSizes(w, "50", "50", "TRUE", files, "50x100", "150x200", "50x38", "150x50");
		} finally {
			w.close();
		}
	}

	private void assertSizes(Wizard w, String width, String height, String percent, File[] files, String... sizes) throws Exception {
		set("width", width);
		set("height", height);
		set("percent", percent);
		File out = Wizard.folder("size-out");
		// process writes each file under its own name into out, where the loop reads it back.
		w.process(out, files);
		for (int i = 0; i < files.length; i++) {
			BufferedImage image = ImageIO.read(new File(out, files[i].getName()));
			assertEquals(files[i].getName(), sizes[i], image.getWidth() + "x" + image.getHeight());
		}
	}

	private void set(String key, String value) {
		if (value == null) {
			p.remove(key);
		} else {
			p.setProperty(key, value);
		}
	}
}
