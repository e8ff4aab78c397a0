package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JPanel;

import lu.lorvavio.files.GraphicsUtils;

/**
 * A page Afelo shows as its content pane, with the footer at the bottom. A page closes by firing
 * index 0; onClose runs before the listeners hear of it, so an override can show the next page
 * first.
 */
public class BasePanel extends JPanel {

	private ArrayList<EventHandler> listeners = new ArrayList<EventHandler>();

	public BasePanel() {
		super(new BorderLayout());
		add(BorderLayout.SOUTH, new FooterPanel());
	}

	public void addListener(EventHandler handler) {
		listeners.add(handler);
	}

	public void clearListeners() {
		listeners.clear();
	}

	public void fireEvent(IndexedItem item) {
		if (item.getIndex() == 0) {
			onClose();
		}
		for (EventHandler handler : new ArrayList<EventHandler>(listeners)) {
			handler.onEvent(item);
		}
	}

	/**
	 * Builds the page's content; Afelo calls it each time it shows the page.
	 */
	public void populate() {
	}

	public void onClose() {
	}

	/** paints background **/
	@Override
	public void paintComponent(Graphics g) {
		GraphicsUtils.drawStripesAtOrigin(g, getWidth(), getHeight());
	}
}
