/*
 * Transparent panel for the settings tabs that paints stripes under its children. JTabbedPane.add
 * uses the component name as the tab title, so the constructor text becomes the tab title.
 */
package lu.lorvavio.afelo.server;

import java.awt.Graphics;

import javax.swing.JPanel;

import lu.lorvavio.files.GraphicsUtils;

public class BasePanel extends JPanel {

	/** create panel **/
	public BasePanel(String text) {
		setName(text);
		setOpaque(false);
	}

	/** paints background **/
	@Override
	public void paintComponent(Graphics g) {
		// Stripes go down before super.paintComponent; because the panel is non-opaque, the
		// superclass paints no background over them.
		GraphicsUtils.drawStripesAtOrigin(g, getWidth(), getHeight());
		super.paintComponent(g);
	}

	@Override
	public String toString() {
		return getName();
	}
}
