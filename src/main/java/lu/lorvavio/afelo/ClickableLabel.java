package lu.lorvavio.afelo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label that works as a link: the hover colour and a hand cursor while the mouse is over it, and
 * onClick on a click.
 */
public class ClickableLabel extends JLabel {

	private Color color;

	public ClickableLabel(Icon icon) {
		this(icon, null, null, null, null);
	}

	public ClickableLabel(Icon icon, String text, Color color, final Color hoverColor, Font font) {
		super(text, icon, LEFT);
		if (font != null) {
			setFont(font);
		}
		setNormalColor(color);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (hoverColor != null) {
					setForeground(hoverColor);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				if (ClickableLabel.this.color != null) {
					setForeground(ClickableLabel.this.color);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				onClick();
			}
		});
	}

	/**
	 * The colour shown while the mouse is not over the label.
	 */
	public void setNormalColor(Color color) {
		this.color = color;
		setForeground(color);
	}

	public void onClick() {
	}
}
