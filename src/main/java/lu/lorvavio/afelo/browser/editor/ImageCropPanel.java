/*
 * Shows the image of the current ImageEditState scaled to fit the parent, turned by its rotation,
 * dimmed outside the crop rectangle and with all colour adjustments applied inside it, then draws
 * the crop frame, handles and resize grip on top. setState binds a state and calls fitToParent,
 * which through setScale rebuilds the scaled image, updates the grid size and the aspect menu, and
 * resizes the panel. Mouse events are divided by the scale before the listeners see them, so the
 * listeners, the aspect menu region and the state all work in original image coordinates, while
 * painting works in view coordinates.
 */
package lu.lorvavio.afelo.browser.editor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;

import lu.lorvavio.files.ImageUtils;

/**
 * Provides a visual cropping tool and buffers the scaled image data.
 */
public class ImageCropPanel extends JPanel implements Refreshable, ScalableView {

	/** -- repres. size of a resizing handle */
	public final static int HANDLE_SIZE = 10;


	/**
	 * Shared with the mouse handler and the tool panel; every paint reads its crop rectangle,
	 * rotation and adjustment values.
	 */
	private ImageEditState state;
	/**
	 * The unrotated image at the current scale, rebuilt by createScaledImage on each setScale;
	 * painting turns a copy of it.
	 */
	private BufferedImage scaledImage;
	/**
	 * View pixels per original image pixel: 0.5 shows an image 1200 pixels wide at 600.
	 */
	private double scale;
	private GridSettings gridSettings;
	/**
	 * Gets the grip's region in original coordinates at each paint, and the scale and state
	 * whenever they change.
	 */
	private AspectMenu aspectMenu = new AspectMenu(this);

    /**
     * Listeners get coordinates in original image pixels: at a scale of 0.5, a click at (100, 40)
     * arrives as (200, 80).
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        MouseEvent me = (scale == 1)? e :
            new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
                (int)(e.getX() / scale), (int)(e.getY() / scale), e.getClickCount(), e.isPopupTrigger());
        try {
            super.processMouseEvent(me);
        }
        catch (OutOfMemoryError oom) {
            System.out.println("Speicher voll");
        }
    }


    /**
     * Uses the same conversion as processMouseEvent, so drags and clicks share one coordinate
     * space.
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        MouseEvent me = (scale == 1)? e :
            new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
                (int)(e.getX() / scale), (int)(e.getY() / scale), e.getClickCount(), e.isPopupTrigger());
        try {
            super.processMouseMotionEvent(me);
        }
        catch (OutOfMemoryError oom) {
            System.out.println("Speicher voll");
        }
    }

    @Override
	protected void paintComponent(Graphics g) {
		// fills the background, so nothing of an earlier paint shows around the image
		super.paintComponent(g);
		if (state == null)
			return;
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(getBackground());

		// The crop is scaled and then turned to match the displayed image: (100, 50, 400, 300) at
		// scale 0.5 is (50, 25, 200, 150), and at rotation 1 on a 500x400 scaled image it becomes
		// (25, 250, 150, 200).
		Rectangle crop = getViewRect();
		BufferedImage origin = rotateImage(scaledImage);
		// Runs on each paint, so the preferred size keeps following the turned image even between
		// refresh calls.
		setPreferredSize(new Dimension(origin.getWidth(), origin.getHeight()));
		// Only when the crop leaves part of the image uncovered is the whole image drawn dimmed,
		// to be partly covered by the adjusted crop below.
		if (crop.x != 0 || crop.y != 0 ||
			crop.width != origin.getWidth() ||
			crop.height != origin.getHeight()) {
			g2.drawImage(ImageUtils.adjustBrightness(origin, 0.55f), null, 0, 0);
		}
		if (crop.width > 0 && crop.height > 0) {
			BufferedImage image = cropImage(origin, crop);
			g2.drawImage(image, null, crop.x, crop.y);
		}
		else {
			// keep a minimum size of 1
			if (crop.width <= 0)
				crop.width = 1;
			if (crop.height <= 0)
				crop.height = 1;
		}
		drawFrame(g2, crop);
		drawHandles(g2, crop);		// draw handles
		drawResizeGrip(g2, crop);	// draw resize handle
    }

	/**
	 * Applies the image corrections to a cropped copy of the passed image.
	 */
	private BufferedImage cropImage(final BufferedImage origin, Rectangle crop) {
		// crop
		BufferedImage sub = new BufferedImage(crop.width, crop.height, origin.getType());
		Graphics2D g2 = sub.createGraphics();
		// The source rectangle has the same size as the target, so this copies the crop region
		// without scaling.
		g2.drawImage(origin, 0, 0, crop.width, crop.height, crop.x, crop.y,
			crop.x + crop.width, crop.y + crop.height, null);
		// Each call returns a new image that feeds the next one. State values are normalised
		// first: 100 / 100f gives 1.0f, and a hue of 200 divided by MAX_SATURATION gives
		// 1.0f.
		BufferedImage image = ImageUtils.adjustBrightness(sub, state.getBrightness() / 100f);
		// Contrast is passed as its raw state value, unlike the other three.
		image = ImageUtils.adjustContrast(image, state.getContrast());
		image = ImageUtils.shiftHue(image, state.getHue() / (ImageEditState.MAX_SATURATION + 0f));
		image = ImageUtils.adjustSaturation(image, state.getSaturation() / 100f);
		return image;
	}

	private Rectangle getViewRect() {
		Rectangle crop = new Rectangle(
				(int)(state.getCropRect().x * scale),
				(int)(state.getCropRect().y * scale),
				(int)(state.getCropRect().width * scale),
				(int)(state.getCropRect().height * scale));
		Dimension size = new Dimension((int)(state.getImage().getWidth() * scale),
				(int)(state.getImage().getHeight() * scale));
		crop = ImageEditState.rotateCropRect(crop, size, state.getRotation());
		return crop;
	}

	/**
	 * The grip is HANDLE_SIZE wide and 16 high, just outside the crop's right edge and level with
	 * its bottom; for a crop of (50, 25, 200, 150) it is (250, 159, 10, 16).
	 */
	private void drawResizeGrip(Graphics2D g2, Rectangle r) {
		Rectangle grip = new Rectangle(r.x + r.width, r.y + r.height - 16, HANDLE_SIZE, 16);
		// Divided by the scale to match the converted mouse events: the grip above at scale 0.5
		// gives a region of (500, 318, 20, 32).
		aspectMenu.setRegion(new Rectangle((int)(grip.x / scale), (int)(grip.y / scale),
				(int)(grip.width / scale), (int)(grip.height / scale)));
		// A downward triangle across the lower half of the grip.
		Polygon poly = new Polygon(
				new int[]{grip.x, grip.x + grip.width, grip.x + grip.width / 2},
				new int[]{grip.y + grip.height / 2, grip.y + grip.height / 2, grip.y + grip.height},
				3);
		// Resets the dashed stroke that drawFrame leaves on the graphics, which would otherwise
		// dash the grip's outline.
		g2.setStroke(new BasicStroke());
		g2.setColor(Color.LIGHT_GRAY);
		g2.fill(grip);
		g2.setColor(Color.BLACK);
		g2.draw(grip);
		g2.fill(poly);
		g2.setColor(Color.WHITE);
		g2.drawLine(grip.x, grip.y + grip.height, grip.x + grip.width, grip.y + grip.height);
		g2.drawLine(grip.x + grip.width, grip.y, grip.x + grip.width, grip.y + grip.height);

		drawRatioIcon(g2, grip);
	}

	/** Draws an icon showing the active aspect ratio. */
	private void drawRatioIcon(Graphics2D g2, Rectangle grip) {
		// The 16-pixel icon sits just left of the grip, top edges aligned.
		Point corner = new Point(grip.x - 16, grip.y);
		switch(state.getRatioMode()) {
			case ImageEditState.RATIO_FREE :
				g2.drawImage(ImageUtils.getIcon("/images/x_y.png").getImage(), corner.x, corner.y, null);
				break;
			case ImageEditState.RATIO_ORIGINAL :
				g2.drawImage(ImageUtils.getIcon("/images/original_ratio.png").getImage(), corner.x, corner.y, null);
				break;
			case ImageEditState.RATIO_4_3 :
				g2.drawImage(ImageUtils.getIcon("/images/4_3.png").getImage(), corner.x, corner.y, null);
				break;
			case ImageEditState.RATIO_3_4 :
				g2.drawImage(ImageUtils.getIcon("/images/3_4.png").getImage(), corner.x, corner.y, null);
				break;
			case ImageEditState.RATIO_16_9 :
				g2.drawImage(ImageUtils.getIcon("/images/16_9.png").getImage(), corner.x, corner.y, null);
				break;
			case ImageEditState.RATIO_7_3 :
				g2.drawImage(ImageUtils.getIcon("/images/7_3.png").getImage(), corner.x, corner.y, null);
				break;
			// A ratio mode without an icon shows a plain white square in its place.
			default :
				g2.setColor(Color.WHITE);
				g2.fillRect(corner.x, corner.y, 16, 16);
		}
	}

	/** Draws a rectangle with a blue line overlaid by a dashed white line. */
	public static void drawFrame(Graphics2D g2, Rectangle r) {
		g2.setColor(Color.BLUE);
		// The first outline uses whatever stroke is current; width - 1 and height - 1 keep it on
		// the rectangle's own pixels.
		g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		float dash[] = { 2.0f, 3.0f };
		g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f));
		g2.setColor(Color.WHITE);
		g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	/** Draws a set of 7 handles, in three corners and the edge mid points. */
	public static void drawHandles(Graphics2D g2, Rectangle r) {
		// Handles lie inside the rectangle: for (0, 0, 100, 60) the top one is at (45, 0), bottom
		// (45, 50), left (0, 25) and right (90, 25); the bottom-right corner gets none.
		Rectangle top = new Rectangle(r.x + r.width / 2- HANDLE_SIZE / 2, r.y, HANDLE_SIZE, HANDLE_SIZE);
		Rectangle bottom = new Rectangle(top);	bottom.y += r.height - HANDLE_SIZE;
		Rectangle left = new Rectangle(r.x, r.y + r.height / 2 - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
		Rectangle right = new Rectangle(left);	right.x += r.width - HANDLE_SIZE;
		Rectangle tl = new Rectangle(left.x, top.y, HANDLE_SIZE, HANDLE_SIZE);
		Rectangle tr = new Rectangle(right.x, top.y, HANDLE_SIZE, HANDLE_SIZE);
		Rectangle bl = new Rectangle(left.x, bottom.y, HANDLE_SIZE, HANDLE_SIZE);
		g2.setColor(Color.LIGHT_GRAY);
		g2.fill(top);
		g2.fill(bottom);
		g2.fill(left);
		g2.fill(right);
		g2.fill(tl);
		g2.fill(tr);
		g2.fill(bl);
	}

	/** Creates a rotated copy of the displayed image resource. */
	private BufferedImage rotateImage(BufferedImage image) {
		// The state's rotation counts quarter turns, so 0 returns the passed image itself and 1 to
		// 3 build one new image per turn, swapping width and height at each.
		for (int i = 0; i < state.getRotation(); i++) {
			AffineTransform rotate = AffineTransform.getRotateInstance(Math.toRadians(-90),
					image.getWidth() / 2d, image.getHeight() / 2d);
			// The bounds of the turned image are used to shift the transform so the result lands
			// within the output image.
			Rectangle2D r = new AffineTransformOp(
					rotate, AffineTransformOp.TYPE_BILINEAR).getBounds2D(image);
			rotate.translate(-r.getX(), r.getY());
			image = new AffineTransformOp(
					rotate, AffineTransformOp.TYPE_BILINEAR).filter(image, null);
		}
		return image;
	}

    public void refresh() {
    	updatePreferredSize();
		repaint();
	}

	/**
	 * Odd rotations swap the sides: an 800x600 image at scale 0.5 and rotation 1 gives 300x400.
	 */
	private void updatePreferredSize() {
		Dimension d = new Dimension(
				(state.getRotation() % 2 == 0)?
						(int)(state.getImage().getWidth() * scale) : (int)(state.getImage().getHeight() * scale),
				(state.getRotation() % 2 == 0)?
						(int)(state.getImage().getHeight() * scale) : (int)(state.getImage().getWidth() * scale));
		setPreferredSize(d);
		// Revalidating the scroll pane around the viewport makes its scroll bars follow the new
		// size.
		if (getParent() instanceof JViewport) {
			JViewport vp = (JViewport)getParent();
			((JComponent)vp.getParent()).revalidate();
			((JComponent)vp.getParent()).repaint();
		}
	}

	public ImageEditState getState() {
		return state;
	}

	/**
	 * The aspect menu takes the new state before fitToParent rescales from its image. The state
	 * must therefore hold a non-null image, and the panel must already have a parent.
	 */
	public void setState(ImageEditState state) {
		this.state = state;
		aspectMenu.setController(state);
		fitToParent();
	}

	private void createScaledImage() {
		// TYPE_INT_RGB has no alpha channel, so transparent areas of the source do not stay
		// transparent.
		scaledImage = new BufferedImage((int)(state.getImage().getWidth() * scale),
				(int)(state.getImage().getHeight() * scale), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = scaledImage.createGraphics();
		g2.drawImage(state.getImage().getScaledInstance(scaledImage.getWidth(), scaledImage.getHeight(),
					Image.SCALE_DEFAULT), 0, 0, null);
	}

	/* -------- scaling -------- */

	public void fitToParent() {
		// Needs a parent with a laid-out size. A parent of 616x416 leaves 600x400; a 1200x800
		// image (ratio 1.5) is first cut to 600x400, which also meets the height limit, giving a
		// scale of 0.5.
		int width = state.getImage().getWidth();
		int height = state.getImage().getHeight();
		double ratio = (double)width / (double)height;
            // leave room for the scroll bars
            int availableWidth = getParent().getWidth() - 16;
            int availableHeight = getParent().getHeight() - 16;
            int newWidth = width;
            int newHeight = height;
            if (newWidth >= availableWidth) {
                newWidth = availableWidth;
                newHeight = (int) (newWidth / ratio);
            }
            if (newHeight >= availableHeight) {
                newHeight = availableHeight;
                newWidth = (int) (ratio * newHeight);
            }
		// An image that already fits keeps scale 1, so no rounding creeps into the scale.
		setScale((newWidth == width && newHeight == height)? 1 : (double)newWidth / (double)width);
	}

	public BufferedImage getScaledImage() {
		return scaledImage;
	}

	public void setScaledImage(BufferedImage scaledImage) {
		this.scaledImage = scaledImage;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * Must run with a state bound, because createScaledImage reads its image.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		if (gridSettings != null) {
			// At scale 0.5 this sets 20 image pixels, which show as 10 pixels on screen.
			gridSettings.setGridSize((int)(10 / scale));	// 10 pixels at the current scale
		}
		aspectMenu.setScale(scale);
		createScaledImage();
		updatePreferredSize();
	}

	public GridSettings getGridSettings() {
		return gridSettings;
	}

	public void setGridSettings(GridSettings settings) {
		this.gridSettings = settings;
	}

}
