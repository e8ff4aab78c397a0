/*
 * Builds argument lists for the ImageMagick convert and composite programs and hands each list to
 * runCommand, inherited from ImageTool, which decides success. The program paths live in static
 * fields set by the constructor, so every instance uses the paths chosen by the most recently
 * constructed one. crop, drawText and scaleImage each run one convert command. embedLogo first
 * runs convert to scale the logo into a temporary directory, then runs composite to lay that copy
 * over the input. The width that sets the text size and the logo scale comes either from the image
 * itself or from the shared width property, depending on original_size.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.files.FileUtils;

/**
 * Runs the ImageMagick convert and composite command-line tools as external processes. Each method
 * returns what runCommand returns for the last command it builds; scaleImage returns false, and
 * builds none, when it cannot read its input.
 */
public class ImageMagickTool extends ImageTool{
	/**
	 * Passed as the first argument of every convert command; because it is static, each
	 * constructor call replaces it for all instances.
	 */
	private static String convertPath;
	private static String compositePath;
	/**
	 * Returned as the default watermark; it is empty on systems other than Windows.
	 */
	private static String watermarkPath;

	/**
	 * Creates a new instance. Setup the ImageMagick binaries according to
	 * platform characteristics.
	 */
	public ImageMagickTool() throws IOException {
		// On Windows the executables and the watermark are expected in the current working
		// directory, since getAbsolutePath resolves relative names against it. Elsewhere the bare
		// names leave lookup to the system PATH.
		if (FileUtils.isWindows()) {
			ImageMagickTool.convertPath = new File("convert.exe")
					.getAbsolutePath();
			ImageMagickTool.compositePath = new File("composite.exe")
					.getAbsolutePath();
			ImageMagickTool.watermarkPath = new File(
					"default_watermark.png").getAbsolutePath();
		} else { // assumes unix-based system
			ImageMagickTool.convertPath = "convert";
			ImageMagickTool.compositePath = "composite";
			ImageMagickTool.watermarkPath = "";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultWatermark() {
		return watermarkPath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean crop(File input, File target, Rectangle bounds) {
		ArrayList<String> processBuilderArguments = new ArrayList<String>(5);
		processBuilderArguments.add(convertPath);
		processBuilderArguments.add("-crop");
		// ImageMagick geometry WIDTHxHEIGHT+X+Y: a 300x200 rectangle at (10, 20) gives
		// "300x200+10+20".
		processBuilderArguments.add(bounds.width + "x" + bounds.height + "+"
				+ bounds.x + "+" + bounds.y);
		processBuilderArguments.add(input.getAbsolutePath());
		processBuilderArguments.add(target.getAbsolutePath());

		return runCommand(processBuilderArguments
				.toArray(new String[1]));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean embedLogo(File input, File target, String logoFile,
			String gravity, File templateFile) {
		File temp = FileUtils.createTempDirectory();
		// The logo width in pixels; together with the image width below it sets the scale
		// percentage.
		int watermarkWidth = new ImageIcon(logoFile).getImage().getWidth(null);
		int imageWidth;
		// With original_size set to "1" the input's own width is used; otherwise the configured
		// width property is used, which Integer.valueOf requires to be a number.
		if (AfeloProperties.getInstance().getProperty("original_size") != null
				&& AfeloProperties.getInstance().getProperty("original_size")
						.equals("1"))
			imageWidth = (new ImageIcon(input.getAbsolutePath())).getImage()
					.getWidth(null);
		else
			imageWidth = Integer.valueOf(AfeloProperties.getInstance()
					.getProperty("width"));
		// Simplifies to 35 * imageWidth / watermarkWidth percent, so the scaled logo spans 35% of
		// the image width. A 400 px logo on an 800 px image gives 400/800/0.35 = 1.43 and 100/1.43
		// = 70%, that is 280 px.
		float scalePercent = 100 / ((float) watermarkWidth / imageWidth / 0.35f);

		ArrayList<String> processBuilderArguments = new ArrayList<String>(5);
		processBuilderArguments.add(convertPath);
		processBuilderArguments.add("-scale");
		processBuilderArguments.add(scalePercent + "%");
		processBuilderArguments.add(logoFile);
		processBuilderArguments.add(temp.getAbsolutePath()
				+ "/tmp_watermark.png");
		// The result is not checked; the composite command below reads the scaled copy from the
		// same temp path.
		runCommand(processBuilderArguments.toArray(new String[1]));

		ArrayList<String> processBuilderArguments2 = new ArrayList<String>(8);
		processBuilderArguments2.add(compositePath);
		// A dissolve of 100% lays the logo at full opacity, and gravity picks the anchor, such as
		// Center or SouthEast.
		processBuilderArguments2.add("-dissolve");
		processBuilderArguments2.add("100%");
		processBuilderArguments2.add("-gravity");
		processBuilderArguments2.add(gravity);
		processBuilderArguments2.add(temp.getAbsolutePath()
				+ "/tmp_watermark.png");
		processBuilderArguments2.add(input.getAbsolutePath());
		processBuilderArguments2.add(target.getAbsolutePath());

		return runCommand(processBuilderArguments2
				.toArray(new String[1]));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawText(File input, File target, String text,
			String gravity) {
		// An empty gravity falls back to Center.
		if (gravity.length() < 1)
			gravity = "Center";
		int imageWidth;
		if (AfeloProperties.getInstance().getProperty("original_size") != null
				&& AfeloProperties.getInstance().getProperty("original_size")
						.equals("1"))
			imageWidth = (new ImageIcon(input.getAbsolutePath())).getImage()
					.getWidth(null);
		else
			imageWidth = Integer.valueOf(AfeloProperties.getInstance()
					.getProperty("width"));
		// The font size grows linearly with width at 24 pt per 800 px, so 1600 px gives 48 pt. The
		// int cast below truncates, so 900 px gives 27 pt.
		float pointSize = (imageWidth / 800f) * 24f;

		ArrayList<String> processBuilderArguments = new ArrayList<String>(11);
		processBuilderArguments.add(convertPath);
		processBuilderArguments.add(input.getAbsolutePath());
		processBuilderArguments.add("-fill");
		processBuilderArguments.add("#FFFFFF");
		processBuilderArguments.add("-pointsize");
		processBuilderArguments.add(Integer.toString((int) pointSize));
		processBuilderArguments.add("-gravity");
		processBuilderArguments.add(gravity);
		processBuilderArguments.add("-draw");
		// escape backslashes and quotes so the text cannot break out of the draw primitive
		processBuilderArguments.add("text 1,0 '"
				+ String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'") + "'");
		processBuilderArguments.add(target.getAbsolutePath());

		return runCommand(processBuilderArguments
				.toArray(new String[1]));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean scaleImage(File input, File target, int quality,
			Dimension size, int rotation, File templateFile) {
		// A quality outside 0..100 falls back to 75.
		if (quality < 0 || quality > 100)
			quality = 75;
		BufferedImage img = null;
		try {
			// The image is read here only to learn its orientation. A read failure or an
			// unsupported format leaves img null, and the method returns false before any command
			// runs.
			img = ImageIO.read(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (img == null)
			return false;

		ArrayList<String> processBuilderArguments = new ArrayList<String>(9);
		// x is the longer requested side and y the shorter. For a portrait input they swap, so
		// 800x600 requested for a portrait photo becomes 600x800. convert -resize keeps the aspect
		// ratio and fits the image within that box.
		int x = size.height > size.width ? size.height : size.width;
		int y = size.height < size.width ? size.height : size.width;

		if (img.getWidth() < img.getHeight()) {
			int tmp = x;
			x = y;
			y = tmp;
		}

		processBuilderArguments.add(convertPath);
		processBuilderArguments.add("-resize");
		processBuilderArguments.add(x + "x" + y);
		processBuilderArguments.add("-quality");
		processBuilderArguments.add(Integer.toString(quality));
		if (rotation != 0) {
			processBuilderArguments.add("-rotate");
			// Rotation codes 1, 2 and 3 map to -90, 180 and 90 degrees.
			switch (rotation) {
			case 1:
				processBuilderArguments.add("-90");
				break;
			case 2:
				processBuilderArguments.add("180");
				break;
			case 3:
				processBuilderArguments.add("90");
				break;
			}
		}
		processBuilderArguments.add(input.getAbsolutePath());
		processBuilderArguments.add(target.getAbsolutePath());

		return runCommand(processBuilderArguments
				.toArray(new String[1]));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean resizeImage(File input, File target, int quality,
			Dimension size, int rotation, File templateFile) {
		// Delegates to scaleImage with rotation forced to 0, so the rotation argument has no
		// effect here.
		return scaleImage(input, target, quality, size, 0, templateFile);
	}

}
