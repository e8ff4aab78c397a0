package lu.lorvavio.afelo.imaging;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

import lu.lorvavio.afelo.ResourceLoader;
import lu.lorvavio.files.ImageUtils;

/**
 * Renders files in a list, either as small type icons with names or as
 * thumbnails that are loaded in the background.
 */

public class FileCellRenderer extends JLabel implements ListCellRenderer {

	public static final int ICON_WIDTH = 32, ICON_HEIGHT = 32;

	private Color selectionBackground, selectionForeground;

	private Color background, foreground;

	private Border focusBorder;

	private ImageIcon gifIcon = new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/file_gif.png"));

	private ImageIcon jpgIcon = new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/file_jpg.png"));

	private ImageIcon pngIcon = new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/file_png.png"));

	private ImageIcon folderIcon = new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/folder.png"));

	private boolean thumbnailMode;

	/**
	 * Filled by the loader thread and read while painting. A file that already has an entry is
	 * never queued again.
	 */
	private HashMap<File, ImageIcon> thumbnailCache = new HashMap<File, ImageIcon>();

	/**
	 * Files waiting for a thumbnail, oldest first. The renderer adds a file only if it is not
	 * already queued. The loader may add a file once more after it ran out of memory.
	 */
	private ArrayList<File> pendingFiles = new ArrayList<File>();

	/**
	 * Number of running loader threads. A new loader is started only while this is 0.
	 */
	private int loadingCount = 0;

	private Dimension compactSize;

	private Dimension defaultSize;

	private boolean showLabels;

	/**
	 * Conveniance constructor with thumbnail creation default to <CODE>true</CODE>.
	 */
	public FileCellRenderer() {
		this(true);
	}

	public FileCellRenderer(boolean thumbnailMode) {
		this(thumbnailMode, true);
	}

	/**
	 * Creates the renderer.
	 * 
	 * @param thumbnailMode
	 *            boolean
	 * @param showLabels
	 *            boolean
	 */
	public FileCellRenderer(boolean thumbnailMode, boolean showLabels) {
		super(new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/folder.png")), JLabel.LEFT);
		setOpaque(true);
		final UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
		focusBorder = defaults.getBorder("List.focusCellHighlightBorder");
		background = defaults.getColor("List.background");
		foreground = defaults.getColor("List.foreground");
		selectionBackground = defaults.getColor("List.selectionBackground");
		selectionForeground = defaults.getColor("List.selectionForeground");
		this.thumbnailMode = thumbnailMode;
		this.showLabels = showLabels;
		// Without labels the cells are larger because thumbnails are decoded up to 64 pixels
		// instead of 32. With labels only the height of 52 is used; the width comes from a sample
		// label.
		this.compactSize = ((showLabels) ? new Dimension(42, 52) : new Dimension(74, 84));
		// Taken while the label holds only the folder icon and no text. List mode cells get this
		// size back after thumbnail mode has changed it.
		this.defaultSize = new Dimension(this.getPreferredSize().width, this.getPreferredSize().height);
	}

	/**
	 * getListCellRendererComponent
	 * 
	 * @param list
	 *            JList
	 * @param value
	 *            Object
	 * @param index
	 *            int
	 * @param isSelected
	 *            boolean
	 * @param cellHasFocus
	 *            boolean
	 * @return Component
	 */
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof File) {
			setToolTipText(((File) value).getAbsolutePath());
		}
		if (thumbnailMode) {
			return renderThumbnailItem(list, value, index, isSelected, cellHasFocus);
		} else {
			return renderListItem(list, value, index, isSelected, cellHasFocus);
		}
	}

	/**
	 * Shows a small type icon chosen by extension. The value must be a File, because it is cast
	 * without a check.
	 */
	public Component renderListItem(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		setHorizontalAlignment(JLabel.LEFT);
		setVerticalTextPosition(JLabel.CENTER);
		setHorizontalTextPosition(JLabel.RIGHT);
		File file = (File) value;
		if (file.isDirectory()) {
			setIcon(folderIcon);
		} else {
			// The extension is the text after the last dot, or the whole name when there is no
			// dot. For example "photo.PNG" gives "PNG", which matches "png" because case is
			// ignored. Every name that is neither gif nor png gets the jpg icon.
			String extension = file.getName().substring(file.getName().lastIndexOf(".") + 1);
			if (extension.equalsIgnoreCase("gif")) {
				setIcon(gifIcon);
			} else if (extension.equalsIgnoreCase("png")) {
				setIcon(pngIcon);
			} else {
				setIcon(jpgIcon);
			}
		}
		if (showLabels) {
			setText(value.toString());
		} else {
			setText(null);
		}
		setBackground(isSelected ? selectionBackground : background);
		setForeground(isSelected ? selectionForeground : foreground);
		if (isSelected) {
			setBorder(focusBorder);
		} else {
			setBorder(null);
		}
		// One label renders both modes, so the size set by the thumbnail path must be undone here.
		setPreferredSize(defaultSize);
		return this;
	}

	/**
	 * Directories show a folder icon with their subfolder count. Files show a placeholder until
	 * their thumbnail is cached, and are queued for the loader.
	 */
	public Component renderThumbnailItem(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		setBackground(isSelected ? selectionBackground : background);
		setForeground(isSelected ? selectionForeground : foreground);
		if (isSelected) {
			setBorder(focusBorder);
		} else {
			setBorder(null);
		}
		if (showLabels) {
			setText(value.toString());
			// The width of the sample text gives labelled cells one common width.
			this.setPreferredSize(new Dimension(new JLabel("Reduzierte Gr").getPreferredSize().width, compactSize.height));
		} else {
			setText(null);
			this.setPreferredSize(new Dimension(compactSize.width, compactSize.height));
		}

		if (value instanceof File && ((File) value).isDirectory()) {
			setPreferredSize(new Dimension(getPreferredSize().width, 70));
			File f = (File) value;
			ImageIcon icon = ImageUtils.getIcon("/images/folder.png");
			int childCount = 0;
			try {
				// listFiles returns null when the folder cannot be read. The catch then leaves the
				// count at 0.
				childCount = f.listFiles(new DirectoryFilter()).length;
			} catch (Exception e) {
			}
			// The match uses toString, so a NamedFile matches on its display name.
			if (f.toString().equals("..")) {
				icon = ImageUtils.getIcon("/images/folder_up.png");
			} else if (childCount > 0) {
				// Counts above 99 are shown as ">99" so the text stays short enough for the icon.
				String n = (childCount > 99) ? ">99" : childCount + "";
				try {
					// The image is read again on each call, so the count is drawn on a fresh copy.
					BufferedImage bi = ImageIO.read(getClass().getResource("/images/folder_img.png"));
					Graphics g = bi.getGraphics();
					g.setColor(Color.BLACK);
					// Centres the text on x = 16. For example, a text 12 pixels wide starts at x =
					// 10, with its baseline at y = 28.
					int x = 16 - g.getFontMetrics().stringWidth(n) / 2;
					g.drawString(n, x, 28);
					icon = new ImageIcon(bi);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			setIcon(icon);
		} else {
			if (showLabels) {
				setIcon(ImageUtils.getIcon("/images/preview_image_32.png"));
			} else {
				setIcon(ImageUtils.getIcon("/images/preview_image.png"));
			}
		}
		setHorizontalAlignment(JLabel.CENTER);
		setVerticalAlignment(JLabel.CENTER);
		setVerticalTextPosition(JLabel.BOTTOM);
		setHorizontalTextPosition(JLabel.CENTER);

		// Thumbnail creation:
		if (value instanceof File) {
			File file = (File) value;
			// The loader thread takes from the queue, fills the cache and counts itself off under
			// the same lock, the cache's, which renderers sharing the cache share too.
			synchronized (thumbnailCache) {
				if (!file.isDirectory()) {
					if (!thumbnailCache.containsKey(file)) {
						if (!pendingFiles.contains(file)) {
							pendingFiles.add(file);
						}
						// Only one loader runs at a time. It keeps taking files until the queue is
						// empty, including files added after it started.
						if (loadingCount < 1) {
							new ThumbnailLoader(list);
						}
					}
				}
				// Until the loader has filled the cache, the placeholder set above stays.
				if (thumbnailCache.get(file) != null) {
					setIcon(thumbnailCache.get(file));
				}
			}
		}

		return this;

	}

	/**
	 * getThumbnailMode
	 * 
	 * @return boolean
	 */
	public boolean getThumbnailMode() {
		return thumbnailMode;
	}

	/**
	 * setThumbnailMode
	 * 
	 * @param thumbnailMode
	 *            boolean
	 */
	public void setThumbnailMode(boolean thumbnailMode) {
		this.thumbnailMode = thumbnailMode;
	}

	/**
	 * ThumbnailLoader
	 */
	private class ThumbnailLoader extends Thread {

		/**
		 * Low-priority thread that empties pendingFiles and repaints the list after each
		 * thumbnail. It starts itself in its constructor.
		 */
		private Component target;

		/**
		 * ThumbnailLoader
		 * 
		 * @param target
		 *            Component
		 */
		public ThumbnailLoader(Component target) {
			this.target = target;
			// Counted before start, so the next paint does not start a second loader.
			loadingCount++;
			setPriority(Thread.MIN_PRIORITY);
			start();
		}

		public void run() {
			setPriority(Thread.MIN_PRIORITY);
			// Stops once the list is no longer displayable. Files still queued then stay in
			// pendingFiles.
			while (true) {
				File f;
				// Checked and counted off under the cache's lock, as the renderer queues, so a file
				// queued meanwhile is either taken here or finds no loader and starts the next one.
				synchronized (thumbnailCache) {
					if (pendingFiles.isEmpty() || !target.isDisplayable()) {
						// Lets the next render start a new loader.
						loadingCount--;
						return;
					}
					f = pendingFiles.remove(0);
				}
				try {
					// Skips files that left the list after they were queued. With a model other
					// than DefaultListModel the cast fails and the file is loaded anyway.
					if (!((DefaultListModel) ((JList) target).getModel()).contains(f)) {
						continue;
					}
				} catch (Exception ex) {
				}
				target.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				try {
					BufferedImage bi = loadThumbnail(f);
					synchronized (thumbnailCache) {
						thumbnailCache.put(f, new ImageIcon(bi));
					}
					bi.flush();
					target.repaint();
				} catch (OutOfMemoryError ooe) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							System.gc();
						}
					});
					// The file goes back to the end of the queue once and is tried again after a
					// garbage collection has been requested. Its empty cache entry marks the
					// retry, so after a second failure it keeps the placeholder.
					synchronized (thumbnailCache) {
						if (!thumbnailCache.containsKey(f)) {
							thumbnailCache.put(f, null);
							pendingFiles.add(f);
						}
					}
				}
				target.setCursor(Cursor.getDefaultCursor());
			}
		}
	}

	/**
	 * loadThumbnail
	 * 
	 * @param f
	 *            File
	 * @return BufferedImage
	 */
	private BufferedImage loadThumbnail(File f) {
		// Decodes with subsampling close to the target size, then scales to fit a 32 or 64 pixel
		// box. For example, 3000x2000 with a target of 64 gives subsampling 46, which decodes to
		// 66x44 and is then scaled to 64x42.
		BufferedImage bi = null;
		int maxWidth = (showLabels) ? ICON_WIDTH : 64;
		int maxHeight = (showLabels) ? ICON_HEIGHT : 64;
		int subsampling = 1;
		ImageReader reader = null;
		// The file and image streams are closed by the try, the reader in finally, also when
		// reading fails.
		try (FileInputStream in = new FileInputStream(f); ImageInputStream iis = ImageIO.createImageInputStream(new BufferedInputStream(in))) {
			Iterator iter = ImageIO.getImageReaders(iis);
			reader = (ImageReader) iter.next();
			reader.setInput(iis);
			int size = Math.max(reader.getWidth(0), reader.getHeight(0));
			int targetSize = Math.max(maxWidth, maxHeight);
			// Integer division rounds the factor down. The decoded long side therefore stays at
			// least targetSize, and the scaling below only shrinks.
			subsampling = (targetSize >= size) ? 1 : size / targetSize;
			ImageReadParam irp = reader.getDefaultReadParam();
			irp.setSourceSubsampling(subsampling, subsampling, 0, 0);
			bi = reader.read(0, irp);
		} catch (IOException | NoSuchElementException ioe) {
			// An unreadable file yields a black box of the maximum size.
			bi = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB);
		} finally {
			if (reader != null) {
				reader.dispose();
			}
		}

		// Scale image:
		double ratio = bi.getWidth() / (double) bi.getHeight();
		double w = bi.getWidth();
		double h = bi.getHeight();
		if (ratio >= 1D && bi.getWidth() > maxWidth) {
			w = maxWidth;
			h = w / ratio;
		} else if (ratio < 1D && bi.getHeight() > maxHeight) {
			h = maxHeight;
			w = ratio * h;
		}
		BufferedImage resized = bi;
		// An image whose width or height is unchanged is returned as decoded.
		if (w != bi.getWidth() && h != bi.getHeight()) {
			resized = ImageUtils.scaleToFit(bi, (int) w, (int) h);
		}
		bi.flush();
		return resized;
	}

	/**
	 * getSelectionBackground
	 * 
	 * @return Color
	 */
	public Color getSelectionBackground() {
		return selectionBackground;
	}

	/**
	 * setSelectionBackground
	 * 
	 * @param selectionBackground
	 *            Color
	 */
	public void setSelectionBackground(Color selectionBackground) {
		this.selectionBackground = selectionBackground;
	}

	/**
	 * getSelectionForeground
	 * 
	 * @return Color
	 */
	public Color getSelectionForeground() {
		return selectionForeground;
	}

	/**
	 * setSelectionForeground
	 * 
	 * @param selectionForeground
	 *            Color
	 */
	public void setSelectionForeground(Color selectionForeground) {
		this.selectionForeground = selectionForeground;
	}

	/**
	 * setFocusBorder
	 * 
	 * @param focusBorder
	 *            Border
	 */
	public void setFocusBorder(Border focusBorder) {
		this.focusBorder = focusBorder;
	}

	/**
	 * With this getter and setter, renderers can share one cache.
	 */
	public HashMap<File, ImageIcon> getThumbnailCache() {
		return this.thumbnailCache;
	}

	public void setThumbnailCache(HashMap<File, ImageIcon> thumbnailCache) {
		this.thumbnailCache = thumbnailCache;
	}
}
