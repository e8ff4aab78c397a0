package lu.lorvavio.stubs;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stands in for the outside GIF89a encoder, written from its callers in ImageProcessPanel: the
 * constructor takes an image and refuses one with more colours than a GIF palette holds (256),
 * which sends the caller to its colour-reducing fallback; a comment; an interlace flag per frame;
 * and encoding to a stream.
 * The encoding itself is done by the GIF writer of <code>javax.imageio</code>.
 */
public class GifEncoder {

	/** Most colours one GIF palette holds. */
	private static final int MAX_COLORS = 256;

	private final BufferedImage indexed;
	private final Frame[] frames;
	private String comment;

	/**
	 * Reads the pixels of the image and builds its palette.
	 *
	 * @throws IOException when the pixels cannot be read or the image has more than 256 colours
	 *                     (fully transparent pixels count as one colour)
	 */
	public GifEncoder(Image image) throws IOException {
		PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!grabber.grabPixels())
				throw new IOException("pixels of the image not available");
		} catch (InterruptedException e) {
			throw new IOException("pixel grab interrupted");
		}
		int width = grabber.getWidth();
		int height = grabber.getHeight();
		int[] argb = (int[]) grabber.getPixels();

		// palette in order of first use; all fully transparent pixels share one entry
		Map<Integer, Integer> palette = new LinkedHashMap<Integer, Integer>();
		int transparentIndex = -1;
		int[] indices = new int[argb.length];
		for (int i = 0; i < argb.length; i++) {
			int color = (argb[i] >>> 24) == 0 ? 0 : argb[i] | 0xFF000000;
			Integer index = palette.get(color);
			if (index == null) {
				if (palette.size() == MAX_COLORS)
					throw new IOException("image has more than " + MAX_COLORS + " colours");
				index = palette.size();
				palette.put(color, index);
				if (color == 0)
					transparentIndex = index;
			}
			indices[i] = index;
		}

		// at least two entries, the smallest table the writer takes
		int size = Math.max(2, palette.size());
		byte[] r = new byte[size], g = new byte[size], b = new byte[size];
		for (Map.Entry<Integer, Integer> entry : palette.entrySet()) {
			int color = entry.getKey();
			r[entry.getValue()] = (byte) (color >> 16);
			g[entry.getValue()] = (byte) (color >> 8);
			b[entry.getValue()] = (byte) color;
		}
		IndexColorModel model = new IndexColorModel(8, size, r, g, b, transparentIndex);
		this.indexed = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, model);
		this.indexed.getRaster().setSamples(0, 0, width, height, 0, indices);
		this.frames = new Frame[] { new Frame() };
	}

	/** Sets the text of the comment extension written with the image. */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/** Returns the frame at the index; the image given to the constructor is frame 0. */
	public Frame getFrame(int index) {
		return this.frames[index];
	}

	/**
	 * Writes the GIF89a file to the stream, which is flushed and left open.
	 */
	public void encode(OutputStream out) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setProgressiveMode(this.frames[0].interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
		IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(this.indexed), param);
		// A fresh tree without a colour table, so the writer takes the palette from the image; the
		// interlace flag comes from the param.
		String format = metadata.getNativeMetadataFormatName();
		IIOMetadataNode root = new IIOMetadataNode(format);
		IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
		descriptor.setAttribute("imageLeftPosition", "0");
		descriptor.setAttribute("imageTopPosition", "0");
		descriptor.setAttribute("imageWidth", String.valueOf(this.indexed.getWidth()));
		descriptor.setAttribute("imageHeight", String.valueOf(this.indexed.getHeight()));
		descriptor.setAttribute("interlaceFlag", this.frames[0].interlaced ? "TRUE" : "FALSE");
		root.appendChild(descriptor);
		if (this.comment != null) {
			IIOMetadataNode comments = new IIOMetadataNode("CommentExtensions");
			IIOMetadataNode entry = new IIOMetadataNode("CommentExtension");
			entry.setAttribute("value", this.comment);
			comments.appendChild(entry);
			root.appendChild(comments);
		}
		metadata.setFromTree(format, root);
		ImageOutputStream stream = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(stream);
			writer.write(null, new IIOImage(this.indexed, null, metadata), param);
		} finally {
			writer.dispose();
			// closing the image stream flushes it into out without closing out
			stream.close();
		}
		out.flush();
	}

	/**
	 * One image of the GIF file.
	 */
	public static class Frame {

		private boolean interlaced;

		/** Whether the frame's rows are stored interlaced. */
		public void setInterlaced(boolean interlaced) {
			this.interlaced = interlaced;
		}
	}
}
