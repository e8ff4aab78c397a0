package lu.lorvavio.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
		File copy = FileUtils.copyFileAs(tmp.newFile("photo.jpg"), dir, "photo_1.jpg");
		assertEquals(new File(dir, "photo_1.jpg"), copy);
		assertTrue(copy.isFile());
	}
}
