/*
 * A popup menu of aspect-ratio choices attached to a target component. Mouse moves over the target
 * record whether the pointer is inside the region given by setRegion, and a click there opens the
 * menu. Choosing an item passes its ratio mode to the ImageEditState controller, so setController
 * must be called before an item is chosen.
 */
package lu.lorvavio.afelo.browser.editor;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.files.ImageUtils;

public class AspectMenu extends JPopupMenu implements MouseListener, MouseMotionListener {
	private ImageEditState controller;
	private Rectangle region;
	private JComponent target;
	private double scale;
	private boolean insideRegion;

	public AspectMenu(JComponent target) {
		super();
		// Registers itself on the target, so the menu reacts to the target's mouse events from
		// construction on.
		this.target = target;

		target.addMouseMotionListener(this);
		target.addMouseListener(this);

		// ratio modes: 0 free, 1 original, 2 4:3, 3 3:4, 4 16:9, 5 storyboard
		add(new AspectAction(ImageEditState.RATIO_FREE));
		// Items appear in the order added here, which is not the numeric order of the modes.
		add(new AspectAction(ImageEditState.RATIO_4_3));
		add(new AspectAction(ImageEditState.RATIO_3_4));
		add(new AspectAction(ImageEditState.RATIO_16_9));
		add(new AspectAction(ImageEditState.RATIO_7_3));
		add(new AspectAction(ImageEditState.RATIO_ORIGINAL));
	}

	public void mouseClicked(MouseEvent e) {
		// Opens only when the last move ended inside the region and the menu is closed. The click
		// point is multiplied by scale, and the menu is lifted by its own height so it opens above
		// the pointer. With scale left at its default 0.0, the menu opens at the target's origin.
		if (insideRegion && !isVisible()) {
			int scaledX = (int) (e.getX() * scale);
			int scaledY = (int) (e.getY() * scale);
			show(target, scaledX, scaledY - getHeight());
		}
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
		// Until a region is set, moves neither update insideRegion nor change the cursor.
		if (region == null) {
			return;
		}
		// The region is tested against the unscaled event point. The hand cursor shows only while
		// the pointer is inside and the menu is closed.
		insideRegion = region.contains(e.getPoint());
		if (insideRegion && !isVisible()) {
			target.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			target.setCursor(Cursor.getDefaultCursor());
		}
	}

	public ImageEditState getController() {
		return controller;
	}

	public void setController(ImageEditState controller) {
		this.controller = controller;
	}

	public Rectangle getRegion() {
		return region;
	}

	public void setRegion(Rectangle region) {
		this.region = region;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	private class AspectAction extends AbstractAction {
		private int ratioMode;

		public AspectAction(int ratioMode) {
			super();
			this.ratioMode = ratioMode;
			// Each known mode gets a label and an icon; a mode that matches no case leaves the
			// item with neither.
			switch (ratioMode) {
				case ImageEditState.RATIO_FREE:
					putValue(NAME, AfeloProperties.translate("img-03-0026"));
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/x_y.png"));
					break;
				case ImageEditState.RATIO_ORIGINAL:
					putValue(NAME, AfeloProperties.translate("img-03-0027"));
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/original_ratio.png"));
					break;
				case ImageEditState.RATIO_4_3:
					putValue(NAME, "4:3");
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/4_3.png"));
					break;
				case ImageEditState.RATIO_3_4:
					putValue(NAME, "3:4");
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/3_4.png"));
					break;
				case ImageEditState.RATIO_16_9:
					putValue(NAME, "16:9");
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/16_9.png"));
					break;
				case ImageEditState.RATIO_7_3:
					putValue(NAME, "OLEFA Storyboard");
					putValue(SMALL_ICON, ImageUtils.getIcon("/images/7_3.png"));
					break;
			}
		}

		public void actionPerformed(ActionEvent e) {
			// Throws a NullPointerException if no controller was set.
			controller.setRatioMode(ratioMode);
		}
	}
}
