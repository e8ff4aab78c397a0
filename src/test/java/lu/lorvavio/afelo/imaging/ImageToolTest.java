/*
 * Calls two image tools and the metadata writer directly on files in the Wizard fixture's folders.
 * The first test expects false both from scaling an unreadable file and from cropping a missing
 * one. The second tags a source with exiftool, then checks that the writer copies its tags into
 * one output, adds the author property to both outputs, and leaves no other file behind.
 */
package lu.lorvavio.afelo.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;

/**
 * The image tools and the metadata writer, as the processing step calls them.
 */
public class ImageToolTest {

	@Test
	public void anImageThatCannotBeReadIsReportedNotDone() throws Exception {
		File dir = Wizard.folder("tools");
		File broken = Wizard.broken(dir, "c.jpg");
		File out = new File(dir, "out.jpg");
		assertFalse(new ImageMagickTool().scaleImage(broken, out, 80, new Dimension(200, 150), 0, broken));
		assertFalse(new CoreImageProcessor().crop(new File(dir, "gone.jpg"), out, new Rectangle(0, 0, 10, 10)));
	}

	@Test
	public void theWriterCopiesTheSourcesTagsInPlaceAndTagsEachImageItIsGiven() throws Exception {
		File src = Wizard.quarters(Wizard.folder("tags-src"), "a.jpg", 40, 30);
		// exiftool puts a Make tag on the source, so its copy into a.jpg can be checked; waitFor
		// holds the test until the tag is written.
		new ProcessBuilder("exiftool", "-q", "-overwrite_original", "-Make=Canon", src.getAbsolutePath()).start().waitFor();
		File out = Wizard.folder("tags-out");
		File a = Wizard.quarters(out, "a.jpg", 20, 15);
		File b = Wizard.quarters(out, "b.jpg", 20, 15);
		AfeloProperties p = AfeloProperties.getInstance();
		p.setProperty("exif_author", "Jane Roe");
		p.remove("exif_address");
		p.remove("exif_licence_text");
		ExifWriter writer = new ExifWriter();
		writer.writeMetadata(src, a, src);
		writer.addMetadata(b);
		writer.execute(b);
		assertEquals("Canon", Wizard.tag(a, "Make"));
		assertEquals("Jane Roe", Wizard.tag(a, "Author"));
		assertEquals("Jane Roe", Wizard.tag(b, "Author"));
		String[] names = out.list();
		Arrays.sort(names);
		// Only the two images remain, with no file made by the writer beside them.
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), Arrays.asList(names));
	}
}
