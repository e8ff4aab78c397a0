package lu.lorvavio.afelo.imaging;

import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import lu.lorvavio.files.FileUtils;

/**
 * List model of the image files in the folder chosen in a FolderTree. Each entry is a NamedFile
 * showing the file name, so the list displays names while the entries stay Files that compare by
 * path. The list is emptied when the tree selection is cleared or the chosen node is not a
 * readable folder (the root label, for example).
 */
public class FolderTreeHandler extends DefaultListModel<File> implements TreeSelectionListener {

	/**
	 * Lists the non-hidden image files (FileBrowserPanel.IMAGE_EXTENSIONS) of the newly chosen
	 * folder, sorted by path.
	 */
	public void valueChanged(TreeSelectionEvent e) {
		clear();
		TreePath path = e.getNewLeadSelectionPath();
		if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
			return;
		}
		Object folder = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
		// FileUtils.listFiles returns a non-directory itself, so only real folders are listed.
		if (!(folder instanceof File) || !((File) folder).isDirectory()) {
			return;
		}
		File[] files = FileUtils.listFilesWithExtensions((File) folder,
				FileBrowserPanel.IMAGE_EXTENSIONS);
		for (int i = 0; i < files.length; i++) {
			// The suffix match also takes folders such as "holiday.jpg", which are left out.
			if (files[i].isFile()) {
				addElement(new NamedFile(files[i]));
			}
		}
	}
}
