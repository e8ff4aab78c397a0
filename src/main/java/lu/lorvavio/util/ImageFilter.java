package lu.lorvavio.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reduces an image to at most 256 colours, the most a GIF palette holds, by median cut.
 * <p>
 * buildPalette counts the image's colours in a histogram of 5 bits per channel, then splits the
 * colour cube into boxes at the weighted median until there are enough boxes; each box's palette
 * colour is the mean of the pixels in it. mapColor then replaces a colour by the nearest palette
 * colour. Pixels that are mostly transparent (alpha below 128) share one fully transparent entry,
 * which counts towards the 256.
 */
public class ImageFilter {

	/**
	 * The most colours a GIF palette holds.
	 */
	public static final int MAX_COLORS = 256;

	private static final int BITS = 5;

	private static final int MASK = (1 << BITS) - 1;

	private static final int CELLS = 1 << (3 * BITS);

	private BufferedImage image;
	private int width;
	private int height;

	/**
	 * Per histogram cell: pixel count and the sums of the exact 8-bit red, green and blue values.
	 */
	private int[] count = new int[CELLS];
	private long[] sumRed = new long[CELLS];
	private long[] sumGreen = new long[CELLS];
	private long[] sumBlue = new long[CELLS];

	private boolean hasTransparency;

	/**
	 * The opaque palette colours as 0xRRGGBB.
	 */
	private int[] palette = new int[0];

	/**
	 * Per histogram cell the index of its nearest palette colour, -1 until first asked for.
	 */
	private int[] nearest = new int[CELLS];

	/**
	 * @param image
	 *            the image whose colours are reduced
	 * @param width
	 *            width of the area read, from the top left corner
	 * @param height
	 *            height of the area read, from the top left corner
	 */
	public ImageFilter(BufferedImage image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	/**
	 * Builds the palette from the image's pixels. Must run before mapColor.
	 */
	public void buildPalette() {
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			image.getRGB(0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++) {
				int argb = row[x];
				if ((argb >>> 24) < 128) {
					hasTransparency = true;
					continue;
				}
				int cell = cellOf(argb);
				count[cell]++;
				sumRed[cell] += (argb >> 16) & 0xFF;
				sumGreen[cell] += (argb >> 8) & 0xFF;
				sumBlue[cell] += argb & 0xFF;
			}
		}

		// The occupied cells, which the boxes divide among themselves as ranges of this array.
		int used = 0;
		int[] cells = new int[CELLS];
		for (int i = 0; i < CELLS; i++) {
			if (count[i] > 0) {
				cells[used++] = i;
			}
		}

		ArrayList<Box> boxes = new ArrayList<Box>();
		if (used > 0) {
			boxes.add(new Box(cells, 0, used));
		}
		int maxBoxes = hasTransparency ? MAX_COLORS - 1 : MAX_COLORS;
		while (boxes.size() < maxBoxes) {
			// The box to split is the one with the largest side weighted by its pixel count, so
			// both crowded and widely spread colour ranges get more palette entries.
			Box widest = null;
			for (Box box : boxes) {
				if (box.to - box.from > 1
						&& (widest == null || box.score() > widest.score())) {
					widest = box;
				}
			}
			if (widest == null) {
				// every box holds a single cell: each cell has its own colour already
				break;
			}
			boxes.add(widest.split(cells));
		}

		palette = new int[boxes.size()];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = boxes.get(i).meanColor(cells);
		}
		Arrays.fill(nearest, -1);
	}

	/**
	 * Returns the palette colour nearest to the given colour, as an opaque ARGB value, or 0 (fully
	 * transparent) for a colour whose alpha is below 128. Colours in the same histogram cell map to
	 * the same palette colour: the one nearest to the mean of the cell's pixels.
	 * 
	 * @param rgb
	 *            an ARGB colour
	 * @return the reduced ARGB colour
	 */
	public int mapColor(int rgb) {
		if ((rgb >>> 24) < 128) {
			return 0;
		}
		int cell = cellOf(rgb);
		if (nearest[cell] < 0) {
			int target = rgb;
			if (count[cell] > 0) {
				target = (int) (sumRed[cell] / count[cell]) << 16
						| (int) (sumGreen[cell] / count[cell]) << 8
						| (int) (sumBlue[cell] / count[cell]);
			}
			nearest[cell] = nearestIndex(target);
		}
		return 0xFF000000 | palette[nearest[cell]];
	}

	/**
	 * Index of the palette colour with the smallest squared RGB distance to the given colour.
	 */
	private int nearestIndex(int rgb) {
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < palette.length; i++) {
			int dr = ((palette[i] >> 16) & 0xFF) - red;
			int dg = ((palette[i] >> 8) & 0xFF) - green;
			int db = (palette[i] & 0xFF) - blue;
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/**
	 * The histogram cell of a colour: the top BITS bits of red, green and blue.
	 */
	private static int cellOf(int rgb) {
		return ((rgb >> (24 - BITS)) & MASK) << (2 * BITS)
				| ((rgb >> (16 - BITS)) & MASK) << BITS
				| ((rgb >> (8 - BITS)) & MASK);
	}

	/**
	 * Channel c (0 red, 1 green, 2 blue) of a histogram cell.
	 */
	private static int channel(int cell, int c) {
		return (cell >> ((2 - c) * BITS)) & MASK;
	}

	/**
	 * A range [from, to) of the occupied cells, with their pixel count and bounding box.
	 */
	private class Box {

		private int from;
		private int to;
		private long pixels;
		private int[] min = new int[3];
		private int[] max = new int[3];

		public Box(int[] cells, int from, int to) {
			this.from = from;
			this.to = to;
			Arrays.fill(min, Integer.MAX_VALUE);
			Arrays.fill(max, -1);
			for (int i = from; i < to; i++) {
				pixels += count[cells[i]];
				for (int c = 0; c < 3; c++) {
					min[c] = Math.min(min[c], channel(cells[i], c));
					max[c] = Math.max(max[c], channel(cells[i], c));
				}
			}
		}

		/**
		 * The channel with the largest extent.
		 */
		private int longestChannel() {
			int longest = 0;
			for (int c = 1; c < 3; c++) {
				if (max[c] - min[c] > max[longest] - min[longest]) {
					longest = c;
				}
			}
			return longest;
		}

		public long score() {
			int c = longestChannel();
			return pixels * (max[c] - min[c] + 1);
		}

		/**
		 * Sorts the box's cells along its longest channel and cuts them where half of its pixels
		 * lie on each side. This box keeps the lower part; the upper part is returned. Both parts
		 * hold at least one cell.
		 */
		public Box split(int[] cells) {
			int c = longestChannel();
			// Sorting the channel value above the cell index sorts the cells by that channel.
			int[] keys = new int[to - from];
			for (int i = from; i < to; i++) {
				keys[i - from] = channel(cells[i], c) << (3 * BITS) | cells[i];
			}
			Arrays.sort(keys);
			for (int i = from; i < to; i++) {
				cells[i] = keys[i - from] & (CELLS - 1);
			}
			int cut = from + 1;
			long below = count[cells[from]];
			while (cut < to - 1 && below * 2 < pixels) {
				below += count[cells[cut++]];
			}
			Box upper = new Box(cells, cut, to);
			Box lower = new Box(cells, from, cut);
			this.to = lower.to;
			this.pixels = lower.pixels;
			this.min = lower.min;
			this.max = lower.max;
			return upper;
		}

		/**
		 * The mean colour of the box's pixels, as 0xRRGGBB.
		 */
		public int meanColor(int[] cells) {
			long red = 0;
			long green = 0;
			long blue = 0;
			for (int i = from; i < to; i++) {
				red += sumRed[cells[i]];
				green += sumGreen[cells[i]];
				blue += sumBlue[cells[i]];
			}
			return (int) (red / pixels) << 16 | (int) (green / pixels) << 8
					| (int) (blue / pixels);
		}
	}
}
