package lu.lorvavio.afelo.imaging;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import org.junit.Test;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.NetFixture;
import lu.lorvavio.afelo.browser.editor.CropMouseHandler;
import lu.lorvavio.afelo.browser.editor.ImageCropPanel;
import lu.lorvavio.afelo.browser.editor.ImageEditState;

/**
 * The crop frame on a turned image: where the edit step shows it, what a drag does to it, and
 * what the saved image holds.
 */
public class CropRotationTest {

	private static final Dimension SIZE = new Dimension(400, 300);

	@Test
	public void theSavedImageHoldsTheCropTheTurnedViewShows() throws Exception {
		File src = Wizard.folder("turn-src");
		File[] files = { Wizard.quarters(src, "a.jpg", 400, 300), Wizard.quarters(src, "b.gif", 400, 300) };
		NetFixture.pixelSize(800, 600);
		// the top half, red left and green right, turned left, half round and right
		Rectangle[] views = { new Rectangle(0, 0, 150, 400), new Rectangle(0, 150, 400, 150), new Rectangle(150, 0, 150, 400) };
		String[][] colours = { { "green", "red" }, { "green", "red" }, { "red", "green" } };
		Wizard w = new Wizard();
		try {
			for (int turns = 1; turns <= 3; turns++) {
				for (File file : files) {
					ImageEditState state = new ImageEditState(ImageIO.read(file));
					state.setCropRect(new Rectangle(0, 0, 400, 150));
					for (int i = 0; i < turns; i++) {
						state.rotateLeft();
					}
					AfeloProperties.getInstance().getFileMap().put(file, state);
				}
				assertEquals(views[turns - 1], ImageEditState.rotateCropRect(new Rectangle(0, 0, 400, 150), SIZE, turns));
				File out = Wizard.folder("turn-out");
				w.process(out, files);
				for (File file : files) {
					BufferedImage saved = ImageIO.read(new File(out, file.getName()));
					String where = file.getName() + " turned " + turns;
					assertEquals(where, views[turns - 1].getSize(), new Dimension(saved.getWidth(), saved.getHeight()));
					// first and last quarter along the long side
					int w4 = saved.getWidth() / 4, h4 = saved.getHeight() / 4;
					boolean tall = saved.getHeight() > saved.getWidth();
					assertEquals(where, colours[turns - 1][0], Wizard.color(saved, tall ? 2 * w4 : w4, tall ? h4 : 2 * h4));
					assertEquals(where, colours[turns - 1][1], Wizard.color(saved, tall ? 2 * w4 : 3 * w4, tall ? 3 * h4 : 2 * h4));
				}
			}
		} finally {
			w.close();
		}
	}

	@Test
	public void aDragOnTheTurnedViewMovesTheSideUnderTheMouseAndKeepsTheRatio() {
		// turned left, the crop's right side in the view is its bottom in the image
		ImageEditState state = turned(1, new Rectangle(0, 0, 400, 150));
		drag(state, 148, 200, 98, 200);
		assertEquals(new Rectangle(0, 0, 400, 100), state.getCropRect());

		// 4:3 chosen and then the image turned: the view still shows 4:3
		state = turned(0, new Rectangle(0, 0, 400, 300));
		state.setRatioMode(ImageEditState.RATIO_4_3);
		state.rotateLeft();
		assertEquals(new Rectangle(0, 0, 225, 300), state.getCropRect());

		// a fixed ratio frame pulled past the image's corner stops at it, at its ratio
		state = turned(0, new Rectangle(0, 0, 400, 300));
		state.setRatioMode(ImageEditState.RATIO_4_3);
		state.setCropRect(new Rectangle(20, 20, 200, 150));
		drag(state, 22, 22, -8, -8);
		assertEquals(new Rectangle(0, 5, 220, 165), state.getCropRect());
		state = turned(1, new Rectangle(0, 0, 400, 300));
		state.setRatioMode(ImageEditState.RATIO_4_3);
		state.setCropRect(new Rectangle(20, 20, 150, 200));
		drag(state, 22, 232, -8, 202);
		Rectangle view = ImageEditState.rotateCropRect(state.getCropRect(), SIZE, 1);
		assertEquals(4 / 3.0, view.getWidth() / view.getHeight(), 0.02);
		assertEquals(0, view.x);
	}

	@Test
	public void theEditViewTakesTheTurnedImagesSizeAndPaintsAllItCovers() {
		JPanel parent = new JPanel(null);
		parent.setSize(600, 500);
		ImageCropPanel crop = new ImageCropPanel();
		parent.add(crop);
		ImageEditState state = turned(0, new Rectangle(0, 0, 400, 300));
		crop.setState(state);
		state.addListener(crop);
		assertEquals(new Dimension(400, 300), crop.getPreferredSize());
		state.rotateLeft();
		assertEquals(new Dimension(300, 400), crop.getPreferredSize());

		// wider than the turned image: the strip to its right shows the background, not what was there
		crop.setSize(500, 400);
		BufferedImage screen = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = screen.createGraphics();
		g.setColor(Color.MAGENTA);
		g.fillRect(0, 0, 500, 400);
		crop.paint(g);
		assertEquals(crop.getBackground().getRGB(), screen.getRGB(450, 200));
	}

	@Test
	public void aChosenRatioCutsTheFrameAtTheImagesEdge() {
		ImageEditState state = new ImageEditState(new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB));
		state.setRatioMode(ImageEditState.RATIO_4_3);
		assertEquals(new Rectangle(0, 0, 360, 270), state.getCropRect());
	}

	private static ImageEditState turned(int turns, Rectangle crop) {
		ImageEditState state = new ImageEditState(new BufferedImage(SIZE.width, SIZE.height, BufferedImage.TYPE_INT_RGB));
		for (int i = 0; i < turns; i++) {
			state.rotateLeft();
		}
		state.setCropRect(crop);
		return state;
	}

	/** A drag in view pixels at scale 1, as the crop panel hands it on. */
	private static void drag(ImageEditState state, int x1, int y1, int x2, int y2) {
		CropMouseHandler handler = new CropMouseHandler();
		handler.setCanvas(state);
		handler.setGridSize(10);
		JPanel view = new JPanel();
		handler.mouseMoved(new MouseEvent(view, MouseEvent.MOUSE_MOVED, 0, 0, x1, y1, 0, false));
		handler.mousePressed(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, x1, y1, 1, false));
		handler.mouseDragged(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, x2, y2, 0, false));
	}
}
