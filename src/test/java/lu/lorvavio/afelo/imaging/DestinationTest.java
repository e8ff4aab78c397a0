/*
 * Runs the image wizard's destination step and checks the files it writes. The tests cover four
 * things: the name each naming scheme gives, a missing folder typed with its full path being made
 * together with its parent, a name asked for while processing runs, and that such a name never
 * overwrites an existing file. Each test makes a Wizard, shows page 3 on the event thread, chooses
 * a local folder and closes the wizard in finally. Before each test the step is given an 800 by
 * 600 size.
 */
package lu.lorvavio.afelo.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.NetFixture;
import lu.lorvavio.afelo.Swing;

/**
 * The destination step's folder and naming schemes, as the saved files show them.
 */
public class DestinationTest {

	@Before
	public void sizeOfTheStepBefore() {
		NetFixture.pixelSize(800, 600);
	}

	@Test
	public void eachSchemeNamesTheFilesItsWay() throws Exception {
		File src = Wizard.folder("naming-src");
		File[] files = { Wizard.quarters(src, "a.jpg", 40, 30), Wizard.quarters(src, "b.gif", 40, 30) };
		// Today's date in the yyyyMMdd form the date schemes put in names.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		Wizard w = new Wizard();
		try {
			// Schemes 4 to 7 on combo 8 combine the typed text "trip" and the date with a counter
			// from 001 in file order. Each file keeps its own extension, as with "trip_002.gif".
			assertNames(w, files, new int[] { 4 }, "trip_001.jpg", "trip_002.gif");
			assertNames(w, files, new int[] { 5 }, day + "_001.jpg", day + "_002.gif");
			assertNames(w, files, new int[] { 6 }, day + "_trip_001.jpg", day + "_trip_002.gif");
			assertNames(w, files, new int[] { 7 }, "trip_" + day + "_001.jpg", "trip_" + day + "_002.gif");
			// keeping the names after 'a name for each image' asks for none
			assertNames(w, files, new int[] { 2, 0 }, "a.jpg", "b.gif");
		} finally {
			w.close();
		}
	}

	/**
	 * Selects the files, shows page 3, chooses a fresh output folder and types "trip" into the
	 * second text field. It then picks each scheme in the given order and starts, and compares the
	 * names written.
	 */
	private void assertNames(final Wizard w, File[] files, int[] schemes, String... names) throws Exception {
		File out = Wizard.folder("naming-out");
		AfeloProperties.getInstance().setSelectedFiles(files);
		// Page changes are made on the event dispatch thread.
		Wizard.edt(new Runnable() { public void run() { w.window.showPage(3); } });
		w.chooseLocalFolder(out);
		Wizard.type(w.find(JTextField.class).get(1), "trip", false);
		for (int scheme : schemes) {
			Wizard.choose(w.combo(8), scheme);
		}
		w.start();
		List<String> made = Arrays.asList(out.list());
		// File.list gives no set order, so the names are sorted before comparing.
		java.util.Collections.sort(made);
		assertEquals(Arrays.asList(names), made);
	}

	@Test
	public void aMissingFolderTypedWithItsWholePathIsMadeThereWithItsParent() throws Exception {
		// A folder two levels deep beside the user's home. It is removed first so neither level
		// exists.
		File typed = new File(new File(System.getProperty("user.home")).getParentFile(), "typed-folder/day1");
		Wizard.deleteAll(typed.getParentFile());
		Wizard w = new Wizard();
		try {
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(3); } });
			// The yes answer is set up before the folder is chosen, so the question that choice
			// raises is answered yes.
			Wizard.answer(javax.swing.UIManager.getString("OptionPane.yesButtonText"));
			w.chooseLocalFolder(typed);
			// The step stores the absolute path under "target directory" and makes both missing
			// folders.
			assertEquals(typed.getAbsolutePath(), AfeloProperties.getInstance().getProperty("target directory"));
			assertTrue(typed.isDirectory());
		} finally {
			w.close();
			Wizard.deleteAll(typed.getParentFile());
		}
	}

	@Test
	public void aNameAskedForIsUsedAndNeverOverwritesAFile() throws Exception {
		File src = Wizard.folder("ask-src");
		File image = Wizard.quarters(src, "a.jpg", 40, 30);
		File out = Wizard.folder("ask-out");
		// A file already named "mine.jpg" in the output folder, so the name typed below would
		// clash.
		Wizard.quarters(out, "mine.jpg", 40, 30);
		Wizard w = new Wizard();
		try {
			AfeloProperties.getInstance().setSelectedFiles(new File[] { image });
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(3); } });
			w.chooseLocalFolder(out);
			// Scheme 2 asks for a name for each image, and the b-0006 button starts processing.
			Wizard.choose(w.combo(8), 2);
			w.press(Wizard.t("b-0006"));
			JTextField name = null;
			// Polls up to 100 times at 50 ms, about five seconds, for a showing field that holds
			// text. If none shows, name stays null and the next assert fails.
			for (int i = 0; i < 100 && name == null; i++) {
				Thread.sleep(50);
				for (JTextField field : Swing.find(w.page(), JTextField.class)) {
					// the field shows before the name is put in it
					if (field.isShowing() && field.getText().length() > 0) {
						name = field;
					}
				}
			}
			// The suggested name is the file's name without its extension.
			assertEquals("a", name.getText());
			// processing waits while the user types
			Thread.sleep(1500);
			Wizard.type(name, "mine", true);
			w.results();
			List<String> made = Arrays.asList(out.list());
			java.util.Collections.sort(made);
			// The typed name is used, and because "mine.jpg" exists the new file is saved as
			// "mine_1.jpg".
			assertEquals(Arrays.asList("mine.jpg", "mine_1.jpg"), made);
		} finally {
			w.close();
		}
	}
}
