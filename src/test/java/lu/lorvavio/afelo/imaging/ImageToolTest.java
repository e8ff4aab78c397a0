package lu.lorvavio.afelo.imaging;

import static org.junit.Assert.assertFalse;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;

import org.junit.Test;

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
}
