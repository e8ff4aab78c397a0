package lu.lorvavio.afelo;

import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Transparent panel that paints its BoundedViews over its background, before its children.
 */
public class LayerPanel extends JPanel {

	private ArrayList<BoundedView> views = new ArrayList<BoundedView>();

	public LayerPanel() {
		setOpaque(false);
	}

	/**
	 * A view that listens to the mouse gets this panel's clicks too.
	 */
	public void addView(BoundedView view) {
		view.setPanel(this);
		if (view instanceof MouseListener) {
			addMouseListener((MouseListener) view);
		}
		views.add(view);
	}

	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		for (BoundedView view : views) {
			view.paint(graphics);
		}
	}
}
