package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The home page: a heading and a column of links, each of which may open a page.
 */
public class AboutPanel extends BasePanel {

	private Afelo app;
	private JPanel items;

	public AboutPanel(Afelo app) {
		this.app = app;
		items = new JPanel();
		items.setOpaque(false);
		items.setLayout(new BoxLayout(items, BoxLayout.Y_AXIS));
		items.setBorder(BorderFactory.createEmptyBorder(30, 50, 30, 50));
		add(BorderLayout.CENTER, items);
	}

	/**
	 * Adds a heading.
	 */
	public void addItem(String heading) {
		JLabel label = new JLabel(heading);
		label.setFont(new Font("Arial", Font.BOLD, 30));
		label.setForeground(Color.GRAY);
		addItem(label);
	}

	public void addItem(ClickableLabel label) {
		addItem((JLabel) label);
	}

	/**
	 * Adds a link whose click shows the given page.
	 */
	public void addItem(Icon icon, String text, Color color, Color hoverColor, Font font, final BasePanel page) {
		ClickableLabel label = new ClickableLabel(icon, text, color, hoverColor, font) {
			@Override
			public void onClick() {
				app.showPage(page);
			}
		};
		label.setIconTextGap(20);
		addItem(label);
	}

	private void addItem(JLabel label) {
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		items.add(label);
		items.add(Box.createVerticalStrut(25));
	}
}
