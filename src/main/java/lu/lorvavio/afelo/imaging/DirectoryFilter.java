package lu.lorvavio.afelo.imaging;

import java.io.File;

import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders that are not hidden, for File.listFiles (counting or listing subfolders) as well
 * as for a JFileChooser. Hidden folders are left out, as the folder tree and the browser leave
 * them out, so a subfolder count matches what the user can open.
 */
public class DirectoryFilter extends FileFilter implements java.io.FileFilter {

	/**
	 * With true, image files (FileBrowserPanel.IMAGE_EXTENSIONS) are accepted too, so a chooser
	 * that allows files shows the images of each folder.
	 */
	private boolean acceptImages;

	/**
	 * Accepts folders only.
	 */
	public DirectoryFilter() {
		this(false);
	}

	/**
	 * @param acceptImages
	 *            true to accept image files besides folders
	 */
	public DirectoryFilter(boolean acceptImages) {
		this.acceptImages = acceptImages;
	}

	public boolean accept(File f) {
		if (f.isHidden()) {
			return false;
		}
		if (f.isDirectory()) {
			return true;
		}
		if (acceptImages) {
			// The same case-insensitive suffix match as FileUtils.listFilesWithExtensions.
			String name = f.getName().toLowerCase();
			for (int i = 0; i < FileBrowserPanel.IMAGE_EXTENSIONS.length; i++) {
				if (name.endsWith(FileBrowserPanel.IMAGE_EXTENSIONS[i])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The look and feel's own (translated) word for a folder, followed by the image extensions
	 * when images are accepted too.
	 */
	public String getDescription() {
		StringBuilder description = new StringBuilder(UIManager
				.getString("FileChooser.directoryDescriptionText"));
		if (acceptImages) {
			for (int i = 0; i < FileBrowserPanel.IMAGE_EXTENSIONS.length; i++) {
				description.append(", *.").append(FileBrowserPanel.IMAGE_EXTENSIONS[i]);
			}
		}
		return description.toString();
	}
}
