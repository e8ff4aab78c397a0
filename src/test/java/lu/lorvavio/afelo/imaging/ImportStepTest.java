/*
 * Checks the wizard's first step, which fills AfeloProperties' selected files with one image, a
 * whole folder, or a set picked from the folder tree. Tests drive the Wizard fixture, running each
 * Swing action on the event thread through Wizard.edt. The helpers find a folder in the
 * FolderTree, read list names, select, double click, pick a view from the menu, and poll the
 * chosen list's model, which fills after the press. One test swaps user.home to check where the
 * file browser opens.
 */
package lu.lorvavio.afelo.imaging;

import static lu.lorvavio.afelo.imaging.Wizard.t;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.Swing;
import lu.lorvavio.afelo.browser.imaging.FolderTree;

/**
 * Step 1: a single image, a whole folder or a selection from the folder tree.
 */
public class ImportStepTest {

	@Test
	public void aSingleImageIsTakenByEnterAndAFolderWhole() throws Exception {
		File src = Wizard.folder("import-src");
		Wizard.quarters(src, "a.jpg", 40, 30);
		Wizard.quarters(src, "b.png", 40, 30);
		Wizard w = new Wizard();
		try {
			// Next is held from the start, so its enabled state can be checked across the views.
			final JButton next = (JButton) Swing.button(w.page(), t("b-0001"));
			w.click(t("img-01-0028"));
			Wizard.type(w.find(JTextField.class).get(0), src.getAbsolutePath(), true);
			// A typed folder alone does not enable next; an image must be picked first.
			assertFalse(next.isEnabled());
			final JList files = w.find(JList.class).get(0);
			Wizard.edt(new Runnable() { public void run() {
				files.setSelectedIndex(1);
				// Releasing Enter on the selected second entry takes b.png alone and moves to page
				// index 1.
				files.dispatchEvent(new KeyEvent(files, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			} });
			assertEquals(Arrays.asList(new File(src, "b.png")), Arrays.asList(AfeloProperties.getInstance().getSelectedFiles()));
			assertEquals(1, w.window.getCurrentIndex());

			Wizard.edt(new Runnable() { public void run() { w.window.previous(); } });
			w.click(t("img-01-0001"));
			// The whole-folder option enables next at once and takes every image in name order.
			assertTrue(next.isEnabled());
			w.press(t("b-0001"));
			assertEquals(Arrays.asList(new File(src, "a.jpg"), new File(src, "b.png")), Arrays.asList(AfeloProperties.getInstance().getSelectedFiles()));

			// the left button: from a sub-view back to the options, from the options home
			Wizard.edt(new Runnable() { public void run() { w.window.previous(); } });
			w.click(t("img-01-0001"));
			w.press(t("b-0002"));
			assertTrue(Swing.label(w.page(), t("img-01-0028")).isShowing());
			// On the options view the left button, labelled b-0008, returns the frame to its home
			// content pane.
			w.press(t("b-0008"));
			assertSame(w.home, w.frame.getContentPane());
		} finally {
			w.close();
		}
	}

	@Test
	public void theSelectionListsTheChosenFoldersImagesAndKeepsTheChosenOnes() throws Exception {
		File src = Wizard.folder("selection-src");
		Wizard.broken(src, "0.jpg");
		Wizard.quarters(src, "a.jpg", 40, 30);
		Wizard.quarters(src, "b.png", 40, 30);
		Wizard.quarters(src, "c.gif", 40, 30);
		// A directory with an image name and a text file must both be left out of the source list,
		// while the unreadable 0.jpg is still listed.
		new File(src, "d.jpg").mkdir();
		Wizard.broken(src, "notes.txt");
		Wizard w = new Wizard();
		try {
			w.click(t("img-01-0002"));
			open(w.find(FolderTree.class).get(0), src);
			final JList source = w.find(JList.class).get(0);
			final JList chosen = w.find(JList.class).get(1);
			final DefaultListModel model = (DefaultListModel) chosen.getModel();
			assertEquals(Arrays.asList("0.jpg", "a.jpg", "b.png", "c.gif"), names(source));
			// thumbnails load past a file no reader takes
			FileCellRenderer thumbnails = (FileCellRenderer) source.getCellRenderer();
			// Polls up to 100 times, 20 ms apart, for c.gif's thumbnail, which comes after the
			// unreadable 0.jpg.
			for (int i = 0; i < 100 && !thumbnails.getThumbnailCache().containsKey(new File(src, "c.gif")); i++) {
				Thread.sleep(20);
			}
			assertTrue(thumbnails.getThumbnailCache().containsKey(new File(src, "c.gif")));

			select(source, 2);
			w.press(">");
			waitFor(model, 1);
			w.press(">>");
			waitFor(model, 4);
			// Add all appends the folder's other images in source order after b.png, without
			// adding b.png a second time.
			assertEquals(Arrays.asList("b.png", "0.jpg", "a.jpg", "c.gif"), names(chosen));
			// The heading gains the count 4 through key img-01-0014.
			assertEquals(t("img-01-0013") + " " + AfeloProperties.translate("img-01-0014", new Object[] { 4 }), Swing.label(w.page(), t("img-01-0013")).getText());

			select(chosen, 0);
			w.press("<");
			doubleClick(chosen, 0);
			// Removing b.png leaves 0.jpg first; each double click removes the first entry, so
			// 0.jpg and then a.jpg go.
			doubleClick(chosen, 0);
			assertEquals(Arrays.asList("c.gif"), names(chosen));
			assertEquals(t("img-01-0013"), Swing.label(w.page(), t("img-01-0013")).getText());
			// A double click in the source list adds b.png after c.gif.
			doubleClick(source, 2);
			assertEquals(Arrays.asList("c.gif", "b.png"), names(chosen));

			// the list view and back to thumbnails
			DropDownButton view = Swing.find(chosen.getParent().getParent().getParent(), DropDownButton.class).get(0);
			// The view button is found three parents above the chosen list; item 1 gives a
			// vertical list without thumbnails, and item 0 brings the thumbnails back.
			pickView(view, 1);
			assertEquals(JList.VERTICAL, chosen.getLayoutOrientation());
			assertFalse(((FileCellRenderer) chosen.getCellRenderer()).getThumbnailMode());
			pickView(view, 0);
			assertTrue(((FileCellRenderer) chosen.getCellRenderer()).getThumbnailMode());

			w.press(t("b-0001"));
			// The selected files keep the chosen list's order.
			assertEquals(Arrays.asList(new File(src, "c.gif"), new File(src, "b.png")), Arrays.asList(AfeloProperties.getInstance().getSelectedFiles()));
			assertEquals(1, w.window.getCurrentIndex());
			AfeloProperties.getInstance().setProperty("width", "800");
			AfeloProperties.getInstance().setProperty("height", "600");
			String summary = w.process(Wizard.folder("selection-out"), AfeloProperties.getInstance().getSelectedFiles());
			// The processing summary is expected to name the source folder followed by a newline.
			assertTrue(summary, summary.contains(src.getAbsolutePath() + "\n"));
			Wizard.edt(new Runnable() { public void run() { w.window.showPage(0); } });
			w.click(t("img-01-0002"));
			// Remove all empties the chosen list and disables next again.
			w.press("<<");
			assertEquals(0, model.size());
			assertFalse(Swing.button(w.page(), t("b-0001")).isEnabled());
		} finally {
			w.close();
		}
	}

	@Test
	public void theBrowserOpensTheHomeWhenAPlaceCannotBeListed() throws Exception {
		// a home without subfolders, whose Desktop is a file
		final File home = Wizard.folder("desktop-file-home");
		Wizard.broken(home, "Desktop");
		String old = System.getProperty("user.home");
		// user.home points at a folder whose only entry is a file named Desktop, and it is
		// restored in finally for the other tests.
		System.setProperty("user.home", home.getPath());
		try {
			final FileBrowserPanel[] browser = new FileBrowserPanel[1];
			Wizard.edt(new Runnable() { public void run() { browser[0] = new FileBrowserPanel(null); } });
			// A FileBrowserPanel built with null falls back to that home.
			assertEquals(home, browser[0].getCurrentDir());
		} finally {
			System.setProperty("user.home", old);
		}
	}

	@Test
	public void addAllTakesTheWholeFolderThoughAnotherIsChosenRightAfter() throws Exception {
		File src = Wizard.folder("add-all-src");
		// 2000 files make add all last long enough for the tree selection below to arrive while it
		// runs.
		for (int i = 0; i < 2000; i++) {
			Wizard.broken(src, i + ".jpg");
		}
		final Wizard w = new Wizard();
		try {
			w.click(t("img-01-0002"));
			final FolderTree tree = w.find(FolderTree.class).get(0);
			open(tree, src);
			Wizard.edt(new Runnable() { public void run() {
				Swing.button(w.page(), ">>").doClick();
				// the user's next click, on the home folder, comes as a later event
				final TreePath home = path(tree, new File(System.getProperty("user.home")));
				// invokeLater queues the home selection behind the add-all click, so the test
				// checks that all 2000 files still arrive.
				SwingUtilities.invokeLater(new Runnable() { public void run() { tree.setSelectionPath(home); } });
			} });
			waitFor((DefaultListModel) w.find(JList.class).get(1).getModel(), 2000);
		} finally {
			w.close();
		}
	}

	private static void open(final FolderTree tree, final File folder) {
		Wizard.edt(new Runnable() { public void run() { tree.setSelectionPath(path(tree, folder)); } });
	}

	/** The tree path of the home folder or one of its subfolders. */
	private static TreePath path(FolderTree tree, File folder) {
		// Searches only the root's child equal to user.home and that node's direct children; a
		// deeper folder, or one outside home, gives null.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode home = (DefaultMutableTreeNode) root.getChildAt(i);
			if (new File(System.getProperty("user.home")).getAbsoluteFile().equals(home.getUserObject())) {
				if (folder.getAbsoluteFile().equals(home.getUserObject())) {
					return new TreePath(home.getPath());
				}
				for (int j = 0; j < home.getChildCount(); j++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) home.getChildAt(j);
					if (folder.getAbsoluteFile().equals(node.getUserObject())) {
						return new TreePath(node.getPath());
					}
				}
			}
		}
		return null;
	}

	private static java.util.List<String> names(JList list) {
		java.util.List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.add(list.getModel().getElementAt(i).toString());
		}
		return names;
	}

	private static void select(final JList list, final int index) {
		Wizard.edt(new Runnable() { public void run() { list.setSelectedIndex(index); } });
	}

	private static void doubleClick(final JList list, final int index) {
		Wizard.edt(new Runnable() { public void run() {
			list.setSelectedIndex(index);
			Wizard.mouse(list, MouseEvent.MOUSE_CLICKED, 5, 5, 2);
		} });
	}

	/** Opens the view button's menu and picks an item. */
	private static void pickView(final DropDownButton view, final int item) {
		Wizard.edt(new Runnable() { public void run() {
			// Presses the button's second child to open the menu, then clicks the item in the
			// first window whose first menu item is showing.
			Wizard.mouse(view.getComponent(1), MouseEvent.MOUSE_PRESSED, 2, 2, 1);
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				java.util.List<JMenuItem> items = Swing.find(window, JMenuItem.class);
				if (!items.isEmpty() && items.get(0).isShowing()) {
					items.get(item).doClick();
					return;
				}
			}
		} });
	}

	/** Add and add-all fill the chosen list on the event thread after the press. */
	private static void waitFor(DefaultListModel model, int size) throws InterruptedException {
		// Polls up to 100 times, 20 ms apart; the extra 50 ms then lets late additions arrive, so
		// an overfull model also fails the equality check.
		for (int i = 0; i < 100 && model.size() < size; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
		assertEquals(size, model.size());
	}
}
