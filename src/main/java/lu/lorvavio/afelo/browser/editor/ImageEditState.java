package lu.lorvavio.afelo.browser.editor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Controls state changes of the image editing attributes.<br/>
 * Coordinates currently are relative to the original image size, not the
 * current viewport scale.
 *
 */
public class ImageEditState {

	/** -- freely definable aspect ratio mode  */
	public static final int RATIO_FREE = 0;
	public static final int MAX_SATURATION = 200;
	public static final int DEFAULT_BRIGHTNESS = 100;
	public static final int MIN_TINT = -0x7e;
	public static final int MAX_TINT = 0x7e;
	public static final int DEFAULT_CONTRAST = 0;
	public static final int MIN_BRIGHTNESS = -100;
	public static final int MAX_BRIGHTNESS = 100;
	public static final int DEFAULT_HUE = 0;
	public static final int DEFAULT_TINT = 0;
	public static final int MAX_GAMMA = 200;
	public static final int DEFAULT_SATURATION = 100;
	public static final int DEFAULT_ROTATION = 0;

	/* -------- aspect ratio modes -------- */

	/** -- fixed aspect ratio  */
	public static final int RATIO_ORIGINAL = 1;
	/** -- fixed aspect ratio  */
	public static final int RATIO_4_3 = 2;
	/** -- fixed aspect ratio  */
	public static final int RATIO_3_4 = 3;
	/** -- fixed aspect ratio  */
	public static final int RATIO_16_9 = 4;
	/** -- fixed aspect ratio  */
	public static final int RATIO_7_3 = 5;


	/* ---------------------------------------------------------------------------------------------------------------
	INSTANCE DATA
	----------- */
	private double aspectRatio;						// 0 means 'arbitrary'
	private int ratioMode;
	private BufferedImage image;
	private Dimension imageSize;					// -- original image size

	private int brightness;
	private int contrast;
	private int hue;
	private int saturation;

	private int rotation;
	private Rectangle cropRect;						// -- in  ORIGINAL image coords, not viewport coords

	private ArrayList<Refreshable> listeners;		// -- view components that need immediate refreshes

    /**
     * setImage must run before reset, because reset sizes the crop from the image, which must be
     * non-null. No listeners exist yet, so both notifications do nothing.
     */
    public ImageEditState(BufferedImage image) {
		setImage(image);
		reset();
		aspectRatio = 0;
		ratioMode = RATIO_FREE;
	}


	/* ---------------------------------------------------------------------------------------------------------------
	METHODS
	------- */

    /* -------- helpers -------- */

	/** Adds the passed parameter to the list of view components that have to
	 * be notified about state changes. */
	public void addListener(Refreshable refreshable) {
		// The list is created on first use. Adding the same listener twice is ignored, so repeated
		// addListener calls are harmless.
		if (listeners == null)
			listeners = new ArrayList<Refreshable>();
		if (!listeners.contains(refreshable))
			listeners.add(refreshable);
	}

	public void removeListener(Refreshable refreshable) {
		if (listeners != null)
			listeners.remove(refreshable);
	}

	/** Evokes all currently registered components to refresh their current state. */
	public void notifyListeners() {
		if (listeners != null) {
			// Listeners are refreshed in registration order. A refresh that adds or removes a
			// listener during this loop throws ConcurrentModificationException.
			for (Refreshable refreshable : listeners)
				refreshable.refresh();
		}
	}

	/* -------- state reset / current state code -------- */

	/** Resets all stored adjustments to the app defaults. */
	public void reset() {
		brightness = DEFAULT_BRIGHTNESS;
		contrast = DEFAULT_CONTRAST;
		hue = DEFAULT_HUE;
		saturation = DEFAULT_SATURATION;
		rotation = DEFAULT_ROTATION;
		// The aspect ratio and ratio mode are kept. The crop is reset to the whole image.
		cropRect = new Rectangle(0, 0, image.getWidth(), image.getHeight());
		notifyListeners();
	}

	public boolean isModified() {
		// The crop is compared with imageSize, which survives setImage(null). Aspect ratio and
		// ratio mode do not count as modifications.
		return !(brightness == DEFAULT_BRIGHTNESS && contrast == DEFAULT_CONTRAST &&
				hue == DEFAULT_HUE && saturation == DEFAULT_SATURATION &&
				rotation == DEFAULT_ROTATION &&
				cropRect.x == 0 && cropRect.y == 0 &&
				cropRect.width == imageSize.width && cropRect.height == imageSize.height);
	}

	public void rotateLeft() {
		// Keeps the rotation within 0..3. rotateRight adds 3 so the remainder never goes negative:
		// (0 + 3) % 4 = 3.
		setRotation((rotation + 1) % 4);
	}

	public void rotateRight() {
		setRotation((rotation + 3) % 4);
	}

	/** Sets brightness, contrast and hue to their defaults and saturation to 0, leaving rotation and scale unchanged. */
	public void makeBlackAndWhite() {
		// Each setter notifies listeners, so views refresh four times. Rotation and crop are left
		// untouched.
		setBrightness(DEFAULT_BRIGHTNESS);
		setContrast(DEFAULT_CONTRAST);
		setHue(DEFAULT_HUE);
		setSaturation(0);
	}

	/**
	 * Applies a preset with higher brightness and lower saturation.
	 */
	public void makeBrighter() {
		setContrast(0);
		setHue(0);
		setBrightness(120);
		// 0.9 × 100 gives a saturation of 90.
		setSaturation((int)(0.9 * DEFAULT_SATURATION));
	}

	/** Returns a new cropping rectangle corrected by the specified rotation. */
	public static Rectangle rotateCropRect(Rectangle r, Dimension size, int rotation) {
		// Maps r from the unrotated frame into the frame after that many counterclockwise quarter
		// turns, matching rotateImage. size is the unrotated size. Example for case 1 with a
		// 400x300 image: (10, 20, 100, 50) becomes (20, 290, 50, 100).
		switch (rotation) {
			case 1 :	// -- +270deg rotation
				return new Rectangle(r.y, size.width - (r.x + r.width),
						r.height, r.width);
			case 2 :	// -- +180deg rotation
				return new Rectangle(size.width - (r.x + r.width), size.height - (r.y + r.height),
						r.width, r.height);
				case 3 :	// -- +90deg rotation
				return new Rectangle(size.height - (r.y + r.height), r.x,
						r.height, r.width);
			default :
				return r;
		}
	}


	/* ---------------------------------------------------------------------------------------------------------------
	PROPERTY ACCESSORS
	------------------ */

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
		notifyListeners();
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
		notifyListeners();
	}

	public Rectangle getCropRect() {
		return cropRect;
	}

	public void setCropRect(Rectangle cropRect) {
		// Stores the passed rectangle itself, so later changes by the caller show through.
		this.cropRect = cropRect;
		notifyListeners();
	}

	public int getHue() {
		return hue;
	}

	public void setHue(int hue) {
		this.hue = hue;
		notifyListeners();
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * A null image keeps the previous imageSize. reset and RATIO_ORIGINAL need a non-null image.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
		if (image != null)
			imageSize = new Dimension(image.getWidth(), image.getHeight());
		notifyListeners();
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
		// Only a fixed ratio changes the crop; a free crop keeps its rectangle. The crop is edited
		// in place: its sides are swapped, it is moved back inside, clamped at 0, then shrunk
		// along aspectRatio.
		if (aspectRatio > 0) {		// -- adjust crop rect, either +90, +180 or +270deg
			// the crop's own ratio: the inverse of the view's when the image is turned a quarter
			double ratio = rotation % 2 != 0 ? 1 / aspectRatio : aspectRatio;
			// swap width and height
			int helper = cropRect.height;
			cropRect.height = cropRect.width;
			cropRect.width = helper;
			// fit width
			if (cropRect.x + cropRect.width > image.getWidth()) {
				int dif = image.getWidth() - (cropRect.x + cropRect.width);
				cropRect.x += dif;
			}
			// fit height
			if (cropRect.y + cropRect.height > image.getHeight()) {
				int dif = image.getHeight() - (cropRect.y + cropRect.height);
				cropRect.y += dif;
			}
			// move rectangle to upper left corner of  image
			if (cropRect.x < 0)
				cropRect.x = 0;
			if (cropRect.y < 0)
				cropRect.y = 0;
			// resize width
			if (cropRect.x + cropRect.width > image.getWidth()) {
				int dif = image.getWidth() - (cropRect.x + cropRect.width);
				cropRect.width += dif;
				cropRect.height = (int)(cropRect.width / ratio);
			}
			// resize height
			if (cropRect.y + cropRect.height > image.getHeight()) {
				int dif = image.getHeight() - (cropRect.y + cropRect.height);
				cropRect.height += dif;
				cropRect.width = (int)(cropRect.height * ratio);
			}
		}
		notifyListeners();
	}

	public int getSaturation() {
		return saturation;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
		notifyListeners();
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	/** Applies the passed aspect ratio to the cropping rectangle. */
	public void setAspectRatio(double ratio) {
		// The stored ratio is for the unrotated image. At odd rotations the crop uses the inverse,
		// so 4/3 becomes 0.75. A ratio of exactly 1 or 0 leaves the crop unchanged. Landscape
		// keeps the width, so a width of 400 at 16/9 gives a height of 225. Portrait keeps the
		// height. Where the new side would reach past the image, it is cut at the image's edge:
		// on a 480x270 image, 4/3 gives 360x270.
		aspectRatio = ratio;	// -- may be 0d to reset the ratio
		if (ratio > 0 && rotation % 2 != 0) {	// -- invert ratio/rect for rotated image
			ratio = 1 / ratio;
		}
		if (ratio > 1) {		// -- landscape format
			cropRect.height = (int)(cropRect.width / ratio);
		}
		else if (ratio < 1 && ratio > 0) {		// -- portrait format
			cropRect.width = (int)(cropRect.height * ratio);
		}
		// a side that no longer fits within the image is cut to fit, and the other follows the ratio
		if (cropRect.y + cropRect.height > image.getHeight()) {
			cropRect.height = image.getHeight() - cropRect.y;
			cropRect.width = (int)(cropRect.height * ratio);
		}
		if (cropRect.x + cropRect.width > image.getWidth()) {
			cropRect.width = image.getWidth() - cropRect.x;
			cropRect.height = (int)(cropRect.width / ratio);
		}
		notifyListeners();
	}

	public int getRatioMode() {
		return ratioMode;
	}

	public void setRatioMode(int ratioMode) {
		// An unknown mode is stored but leaves the aspect ratio unchanged.
		this.ratioMode = ratioMode;
		switch (ratioMode) {
			case RATIO_FREE :
				setAspectRatio(0d);
				break;
			case RATIO_ORIGINAL :
				setAspectRatio((double)image.getWidth() / (double)image.getHeight());
				break;
			case RATIO_4_3 :
				setAspectRatio(4d / 3d);
				break;
			case RATIO_3_4 :
				setAspectRatio(3d / 4d);
				break;
			case RATIO_16_9 :
				setAspectRatio(16d / 9d);
				break;
			case RATIO_7_3 :
				setAspectRatio(2.3529411764705883);
				break;
		}
	}

}
