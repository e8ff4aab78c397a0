/*
 * Shows a single-selection tree of folders under a translated root label. The top level holds the
 * user's desktop, documents, pictures and default folders, the mounted volumes on a Mac, and the
 * file-system roots. Folders load lazily: building a node reads its subfolders and their
 * subfolders, and treeWillExpand reads one level further for the children of the node being
 * opened. loadChildren skips nodes that already have children, which keeps repeated expansion from
 * adding duplicates. FileTreeCellRenderer picks each row's icon from the kind of folder it holds.
 */
package lu.lorvavio.afelo.browser.imaging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ResourceLoader;
import lu.lorvavio.afelo.imaging.NamedFile;
import lu.lorvavio.files.FileNameComparator;
import lu.lorvavio.files.FileUtils;

import sun.awt.shell.ShellFolder;

public class FolderTree extends JTree implements TreeWillExpandListener {

	private DefaultTreeModel model;
	public static FileFilter directoryFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isDirectory();
		}
	};

	public FolderTree() {
		model = new DefaultTreeModel(createRootNode());
		setModel(model);
		addTreeWillExpandListener(this);
		getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		setCellRenderer(new FileTreeCellRenderer());
	}

	/**
	 * Adds a top-level node labelled with the folder's system display name. A null folder is
	 * skipped, while a folder whose listing throws is still added, with whatever children were
	 * loaded.
	 */
	private void addFileNode(File f, DefaultMutableTreeNode root) {
		if (f == null) {
			return;
		}
		NamedFile namedFile = new NamedFile(f, FileSystemView
				.getFileSystemView().getSystemDisplayName(f));
		if (namedFile != null) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(namedFile);
			try {
				loadChildren(node, true);
			} catch (Exception ee) {
			}
			root.add(node);
		}
	}

	private void addVolumesNode(DefaultMutableTreeNode root) {
		// Only on a Mac: each directory under /Volumes becomes a top-level node, except the one
		// whose path equals the first file-system root.
		if (!FileUtils.isMac()) {
			return;
		}
		File folder = new File("/Volumes");
		if (folder == null || !folder.exists() || !folder.isDirectory()) {
			return;
		}
		File[] volumes = folder.listFiles();
		for (int i = 0; i < volumes.length; i++) {
			if (volumes[i].isDirectory()
					&& !volumes[i].getAbsolutePath().equals(
							FileSystemView.getFileSystemView().getRoots()[0]
									.getAbsolutePath())) {
				NamedFile namedFile = new NamedFile(volumes[i],
						FileSystemView.getFileSystemView()
								.getSystemDisplayName(volumes[i]));
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						namedFile);
				try {
					loadChildren(node, true);
				} catch (Exception e) {
				}
				root.add(node);
			}
		}

	}

	private DefaultMutableTreeNode createRootNode() {
		FileSystemView fsv = FileSystemView.getFileSystemView();

		// The shell's root list is tried first, and File.listRoots is used if it throws.
		File[] roots = null;
		try {
			roots = ShellFolder.listRoots();
		} catch (Exception e) {
			roots = File.listRoots();
		}

		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
				AfeloProperties.translate("img-01-0015"));

		// The well-known folders come first, in this order, ahead of volumes and drives.
		addFileNode(FileUtils.getDesktopFolder(), rootNode);
		addFileNode(FileUtils.getDocumentsFolder(), rootNode);
		addFileNode(FileUtils.getPicturesFolder(), rootNode);
		addFileNode(FileUtils.getDefaultFolder(), rootNode);

		if (FileUtils.isMac()) {
			addVolumesNode(rootNode);
		}

		// With several roots, each non-floppy one is added, labelled with its path text when the
		// system gives no display name. The node is added before its children load, so a root
		// whose listing fails still appears.
		if (roots.length > 1) {
			for (int i = 0; i < roots.length; i++) {
				try {
					// floppy drives are left out
					if (!fsv.isFloppyDrive(roots[i]))
					{
						DefaultMutableTreeNode theNode;

						if (fsv.getSystemDisplayName(roots[i]).equals("")) {
							theNode = new DefaultMutableTreeNode(new NamedFile(
									roots[i], roots[i].toString()));
						} else {
							theNode = new DefaultMutableTreeNode(new NamedFile(
									roots[i], fsv.getSystemDisplayName(roots[i])));
						}
						rootNode.add(theNode);
						loadChildren(theNode, true);
					}
				} catch (Exception ex) {
				}
			}
		} else {
			// On a Mac the lone root is left out; elsewhere it becomes a node even if its listing
			// fails.
			if (!FileUtils.isMac()) {
				DefaultMutableTreeNode theNode = new DefaultMutableTreeNode(
						new NamedFile(roots[0], fsv.getSystemDisplayName(roots[0])));
				try {
					loadChildren(theNode, true);
				} catch (Exception ex) {
				}
				rootNode.add(theNode);
			}
		}
		return rootNode;
	}

	/**
	 * Adds a node for each non-hidden subfolder of the node's File, sorted by name. With
	 * loadGrandChildren true, each subfolder that has subfolders of its own is filled one level
	 * too, so it shows an expand handle, while a subfolder without any stays a leaf. Nodes that
	 * already have children, or whose user object is not a File, are left alone.
	 */
	public void loadChildren(DefaultMutableTreeNode node, boolean loadGrandChildren)
			throws NullPointerException {

		if (node.getChildCount() > 0 || !(node.getUserObject() instanceof File)) {
			return;
		}

		File[] subFolders = listDirectories((File) node.getUserObject());
		for (int j = 0; j < subFolders.length; j++) {
			if (subFolders[j].isHidden()) {
				continue;
			}
			// Displays just the folder name instead of the full path.
			DefaultMutableTreeNode subNode = new DefaultMutableTreeNode(subFolders[j]) {
						@Override
						public String toString() {
							return ((File) getUserObject()).getName();
						}
					};
			try {
				if (loadGrandChildren) {
					File grandChildren[] = listDirectories(subFolders[j]);
					if (grandChildren.length > 0) {
						loadChildren(subNode, false);
					}
				}
			} catch (Exception e) {
			}
			node.add(subNode);
		}
	}

	/**
	 * getFiles with file hiding on leaves out hidden entries. The remaining directories are sorted
	 * with FileNameComparator and copied into an array, which is empty when there are none.
	 */
	private File[] listDirectories(File dir) {
		ArrayList<File> res = new ArrayList<File>();
		File[] files = FileSystemView.getFileSystemView().getFiles(dir, true);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				res.add(files[i]);
			}
		}
		Collections.sort(res, new FileNameComparator());
		File[] resArray = new File[res.size()];
		int i = 0;
		for (Iterator<File> iter = res.iterator(); iter.hasNext();) {
			resArray[i++] = iter.next();
		}
		return resArray;
	}

	/**
	 * Before a node opens, loads the subfolders of each of its children, so the rows that become
	 * visible show expand handles only where they have subfolders. Children already filled are
	 * skipped by loadChildren. The wait cursor covers the disk access, and a failing child is
	 * skipped so the rest still load.
	 */
	public void treeWillExpand(TreeExpansionEvent ev) throws ExpandVetoException {
		if (ev.getPath().getLastPathComponent() instanceof DefaultMutableTreeNode) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) ev.getPath()
					.getLastPathComponent();
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			for (int i = 0; i < node.getChildCount(); i++) {
				try {
					loadChildren((DefaultMutableTreeNode) node.getChildAt(i), false);
				} catch (Exception ex) {
				}
			}
			setCursor(Cursor.getDefaultCursor());
		} else {
			return;
		}
	}

	public void treeWillCollapse(TreeExpansionEvent ev) throws ExpandVetoException {
	}

	private class FileTreeCellRenderer extends JLabel implements TreeCellRenderer {

		/**
		 * Look-and-feel colours and the focus border are read once, when the renderer is built.
		 */
		private Color selectedBackground;
		private Color selectedForeground;
		private Color background;
		private Color foreground;
		private Border focusBorder;
		/**
		 * Icons are loaded once per renderer and reused for every row.
		 */
		private ImageIcon computerIcon = new ImageIcon(
				ResourceLoader.getResourceUrl("/icons/16x16/computer.png"));
		private ImageIcon folderIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/folder.png"));
		private ImageIcon folderOpenIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/folderopen.png"));
		private ImageIcon lockedFolderIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/folder_locked.png"));
		private ImageIcon homeIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/folder_home.png"));
		private ImageIcon picturesIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/folder_pictures.png"));
		private ImageIcon desktopIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/desktop.png"));
		private ImageIcon diskIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/disk.png"));
		private ImageIcon floppyIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/floppy.png"));
		private ImageIcon documentsIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/documents.png"));
		private ImageIcon networkIcon = new ImageIcon(ResourceLoader
				.getResourceUrl("/icons/16x16/network.png"));

		public FileTreeCellRenderer() {
			super("", LEFT);
			this.setOpaque(true);
			UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
			focusBorder = defaults.getBorder("Tree.focusCellHighlightBorder");
			selectedBackground = defaults.getColor("Tree.selectionBackground");
			selectedForeground = defaults.getColor("Tree.selectionForeground");
			background = defaults.getColor("Tree.background");
			foreground = defaults.getColor("Tree.foreground");
		}

		/**
		 * The same label serves every row, so each call sets icon, text, colours and border
		 * afresh; otherwise one row's look would carry over to the next.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean isSelected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {

			boolean isUnreadable = false;
			boolean isFloppy = false;
			boolean isDrive = false;
			boolean isRoot = false;
			File entry = null;

			if (value instanceof DefaultMutableTreeNode) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
				isRoot = node.isRoot();
				if (node.getUserObject() instanceof File) {
					entry = (File) node.getUserObject();
					// A folder whose listFiles returns null counts as unreadable and gets the
					// locked icon.
					isUnreadable = (entry.listFiles() == null);
					isFloppy = FileSystemView.getFileSystemView().isFloppyDrive(
							entry);
					isDrive = FileUtils.isDriveOrVolume(entry);
				}
			}

			// The first matching case wins: the root, then the special folders, drives, floppies
			// and unreadable folders. Any other folder gets an open icon when selected or
			// expanded, and a closed one otherwise.
			if (isRoot) {
				this.setIcon(computerIcon);
			} else if (FileUtils.isDefaultFolder(entry)) {
				this.setIcon(homeIcon);
			} else if (FileUtils.isDesktopFolder(entry)) {
				this.setIcon(desktopIcon);
			} else if (FileUtils.isPicturesFolder(entry)) {
				this.setIcon(picturesIcon);
			} else if (FileUtils.isDocumentsFolder(entry)) {
				this.setIcon(documentsIcon);
			} else if (isDrive) {
				this.setIcon(diskIcon);
			} else if (isFloppy) {
				this.setIcon(floppyIcon);
			} else if (isUnreadable) {
				this.setIcon(lockedFolderIcon);
			} else {
				if (isSelected || expanded) {
					this.setIcon(folderOpenIcon);
				} else {
					this.setIcon(folderIcon);
				}
			}
			// On Windows the network shell folder gets its own icon, replacing any chosen above.
			// For rows without a File, entry is null and the exception from equals is swallowed.
			try {
				if (FileUtils.isWindows()
						&& entry.equals(FileUtils.getShellFolder("NetHood"))) {
					this.setIcon(networkIcon);
				}
			} catch (Exception e) {

			}
			this.setText(value.toString());
			this.setBackground(isSelected ? selectedBackground : background);
			this.setForeground(isSelected ? selectedForeground : foreground);
			// The focus border marks the selected row whether or not the tree has focus.
			if (isSelected) {
				this.setBorder(focusBorder);
			} else {
				this.setBorder(null);
			}

			return this;
		}
	}
}
