/*
 * Draws the footer strip: a background image stretched over the whole panel, a clickable banner on
 * the left and a translated feedback link on the right. The height is fixed to the image height;
 * both links open a page through the applet context when hosted in an applet and through the
 * desktop opener otherwise.
 */
package lu.lorvavio.afelo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;

import lu.lorvavio.files.ImageUtils;
import lu.lorvavio.files.NetworkUtils;

public class FooterPanel extends LayerPanel {

	public static final int FOOTER_MARGIN = 20;
	public static final int FOOTER_GAP = 10;

	public FooterPanel() {
		ImageIcon footerBackground = ImageUtils.getIcon("/images/footer_back.png");
		// Keeps the default preferred width but takes its height from the background image, so the
		// strip is as tall as the image.
		setPreferredSize(new Dimension(getPreferredSize().width, footerBackground.getIconHeight()));
		setDoubleBuffered(true);
		ClickableLabel bannerLink = new ClickableLabel(ImageUtils.getIcon("/images/olefa_banner.gif")) {
			@Override
			public void onClick() {
				// The applet test runs at click time, since the top-level ancestor is known only
				// once the panel is shown.
				if (FooterPanel.this.getTopLevelAncestor() instanceof JApplet) {
					JApplet applet = (JApplet) FooterPanel.this.getTopLevelAncestor();
					try {
						applet.getAppletContext().showDocument(new URL("http://www.partner.example"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					try {
						// Any error from the desktop opener is dropped, so the click can fail
						// silently.
						NetworkUtils.openUrl("http://www.partner.example");
					} catch (Exception e) {
						
					}
				}
			}
		};
		// The text is wrapped in html so the label renders it as HTML markup.
		JLabel feedbackLink = new ClickableLabel(null, "<html>" + AfeloProperties.translate("foot-01-0001") + "</html>", Color.BLACK, Color.BLACK, new Font("Arial", Font.PLAIN, 12)) {
			@Override
			public void onClick() {
				if (FooterPanel.this.getTopLevelAncestor() instanceof JApplet) {
					JApplet applet = (JApplet) FooterPanel.this.getTopLevelAncestor();
					try {
						applet.getAppletContext().showDocument(new URL("http://www.vendor.example/feedback"));
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					try {
						NetworkUtils.openUrl("http://www.vendor.example/feedback");
					} catch (Exception e) {
						
					}
				}
			}
		};
		feedbackLink.setForeground(Color.BLACK);
		feedbackLink.setOpaque(false);
		// Seven columns: 20px margins in columns 1, 3 and 7, the banner in column 2, the feedback
		// link in column 6, and column 5 grows to push the link to the right edge. Three rows: a
		// 12px top gap, then both links in row 2.
		com.jgoodies.forms.layout.FormLayout layout = new com.jgoodies.forms.layout.FormLayout("FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(1.0),FILL:DEFAULT:NONE,FILL:20PX:NONE",
				"CENTER:12PX:NONE,TOP:DEFAULT:NONE,CENTER:DEFAULT:NONE");
		com.jgoodies.forms.layout.CellConstraints constraints = new com.jgoodies.forms.layout.CellConstraints();
		setLayout(layout);
		add(bannerLink, constraints.xy(2, 2));
		add(feedbackLink, constraints.xy(6, 2));
	}
	
	@Override
	public void paintComponent(Graphics graphics) {
		// The icon is fetched on each paint; drawing with a source rectangle scales the whole
		// image to the panel's current size.
		ImageIcon footerBackground = ImageUtils.getIcon("/images/footer_back.png");
		graphics.drawImage(footerBackground.getImage(),
							0, 0, getWidth(), getHeight(),
		 					0, 0, footerBackground.getIconWidth(),
		 					footerBackground.getIconHeight(), this);
		// The background is drawn first so whatever the parent paints ends up on top of it.
		super.paintComponent(graphics);
	}
	
}
