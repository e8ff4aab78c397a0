/*
 * Shows a title label above one replaceable content component, both in a centre panel. Subclasses
 * build their content in populate and hand it to setContent; reset closes the page by firing index
 * 0 and then drops every listener.
 */
package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A page with a title above its content.
 */
public class TitledPage extends BasePanel {

	private Afelo app;
	private JLabel titleLabel;
	private JPanel center;
	private JComponent content;

	public TitledPage(Afelo app) {
		this(app, "");
	}

	public TitledPage(Afelo app, String title) {
		this.app = app;
		titleLabel = new JLabel(title);
		titleLabel.setFont(new Font("Arial", Font.BOLD, 24));
		titleLabel.setForeground(Color.GRAY);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(20, 50, 20, 50));
		center = new JPanel(new BorderLayout());
		center.setOpaque(false);
		center.add(BorderLayout.NORTH, titleLabel);
		add(BorderLayout.CENTER, center);
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	public JComponent getContent() {
		return content;
	}

	/**
	 * Replaces the content below the title.
	 */
	public void setContent(JComponent content) {
		// BorderLayout would put the new component in the centre slot, but the old one would stay
		// a child of center. Removing it first keeps exactly one content component.
		if (this.content != null) {
			center.remove(this.content);
		}
		this.content = content;
		center.add(BorderLayout.CENTER, content);
		revalidate();
		repaint();
	}

	public Afelo getApp() {
		return app;
	}

	/**
	 * Closes the page.
	 */
	public void reset() {
		fireEvent(new IndexedItem(this, 0));
		// Clearing after firing lets the listeners added for this showing hear the close; a second
		// reset reaches none of them.
		clearListeners();
	}
}
