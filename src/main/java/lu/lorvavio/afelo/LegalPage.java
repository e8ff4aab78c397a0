/*
 * Shows a page titled with the program's name and version, holding the program's image above a
 * single button that closes the page.
 */
package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lu.lorvavio.files.ImageUtils;

/**
 * The About page the macOS application menu opens: the program's name and version, and a way
 * back.
 */
public class LegalPage extends TitledPage {

	public LegalPage(Afelo app) {
		super(app, "AFELO " + Afelo.VERSION);
	}

	@Override
	public void populate() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(BorderLayout.CENTER, new JLabel(ImageUtils.getIcon("/images/afelo.png")));
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		// The button closes the page through TitledPage.reset: the listeners hear index 0 and are
		// then dropped, so a new listener is needed before the page is shown again.
		buttons.add(new JButton(new AbstractAction(AfeloProperties.translate("b-0003")) {
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		}));
		panel.add(BorderLayout.SOUTH, buttons);
		// setContent removes the panel of the previous populate, so each showing replaces the
		// content rather than adding a second one.
		setContent(panel);
	}
}
