/*
 * Checks single calls into FileUtils, ImageUtils and NetworkUtils against a throwaway folder that
 * JUnit's TemporaryFolder rule creates before each test and deletes after it.
 */
package lu.lorvavio.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copies, crops, thumbnails and addresses as the jobs ask this package for them.
 */
public class FilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aCopyUnderANewNameIsMadeInTheGivenFolder() throws Exception {
		File dir = new File(tmp.getRoot(), "work");
		// The work folder does not exist yet, so the copy can only be found there if copyFileAs
		// creates it; the source is an empty file.
		File copy = FileUtils.copyFileAs(tmp.newFile("photo.jpg"), dir, "photo_1.jpg");
		assertEquals(new File(dir, "photo_1.jpg"), copy);
		assertTrue(copy.isFile());
	}

	@Test
	public void imagesFromDiskAreCroppedAndAFileWithoutAnImageGetsAPlaceholderThumbnail() throws Exception {
		// a grey PNG with transparency reads back as an image of no predefined type
		ColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		File png = new File(tmp.getRoot(), "grey.png");
		ImageIO.write(new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(40, 30), false, null),
				"png", png);
		// A 20x10 region starting at 5,5 lies wholly inside the 40x30 image.
		BufferedImage crop = ImageUtils.cropImage(ImageIO.read(png), new Rectangle(5, 5, 20, 10));
		assertEquals("20x10", crop.getWidth() + "x" + crop.getHeight());

		// A zero-byte file holds no image, yet a full 200x200 thumbnail comes back.
		BufferedImage thumbnail = ImageUtils.readThumbnail(tmp.newFile("empty.jpg"), 200, 200);
		assertEquals("200x200", thumbnail.getWidth() + "x" + thumbnail.getHeight());
	}

	@Test
	public void theRedirectTargetIsAQueryValue() throws Exception {
		// new URL throws on a relative address, so the result must be absolute, with the target as
		// its whole query.
		assertEquals("target=news", new URL(NetworkUtils.buildRedirectUrl("news")).getQuery());
	}
}
