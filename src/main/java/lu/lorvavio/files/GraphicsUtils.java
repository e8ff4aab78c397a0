/*
 * Static Swing helpers for painting a subtle striped background, centring a component on the
 * screen and making invisible spacer panels for layouts.
 */
package lu.lorvavio.files;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.JPanel;

public class GraphicsUtils {
    
    /**
     * Paints horizontal bands of near-white and white lines from the top edge down. Each loop pass
     * draws four rows in the order c1, c2, c2, c1, stopping at height. A negative width or height
     * draws nothing.
     */
    public static void drawStripes(Graphics g, int x, int y, int width, int height) {
        if (width < 0 || height < 0) return;
        Color c1 = new Color(.99f, .99f, .99f);
        Color c2 = new Color(1f, 1f, 1f);
        for (int i = 0; i < height; i++) {
            g.setColor(c1);
            g.drawLine(x, y + i, x + width, y + i);
            // The inner increments plus the loop's own increment advance four rows per pass; a
            // height that is not a multiple of four stops mid-pattern, for example height 6 draws
            // c1, c2, c2, c1, c1, c2.
            if (++i >= height) break;
            g.setColor(c2);
            g.drawLine(x, y + i, x + width, y + i);
            if (++i >= height) break;
            g.setColor(c2);
            g.drawLine(x, y + i, x + width, y + i);
            if (++i >= height) break;
            g.setColor(c1);
            g.drawLine(x, y + i, x + width, y + i);
        }
    }
    
    public static void drawStripesAtOrigin(Graphics g, int width, int height) {
        drawStripes(g, 0, 0, width, height);
    }
    
    public static JPanel createStripedPanel() {
        // The panel paints only stripes over its full current size and does not call the parent's
        // painting.
        return new JPanel(true) {
            
            @Override
            public void paintComponent(Graphics g) {
                drawStripesAtOrigin(g, getWidth(), getHeight());
            }
        };
    }
    
    /**
     * Uses the component's current size, so it must already be sized: an 800x700 window on a
     * 1920x1080 screen lands at (560, 190); a component larger than the screen gets negative
     * coordinates.
     */
    public static void center(Component component) {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        int h = (d.height - component.getHeight()) / 2;
        int w = (d.width - component.getWidth()) / 2;
        component.setLocation(w, h);
    }
    
    public static JPanel createHorizontalSpacer(int width) {
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        // Only the preferred width is fixed; the height is whatever an empty panel prefers, and
        // the panel is transparent so the background shows through.
        spacer.setPreferredSize(new Dimension(width, spacer.getPreferredSize().height));
        return spacer;
    }
    
    public static JPanel createVerticalSpacer(int height) {
        JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setPreferredSize(new Dimension(spacer.getPreferredSize().width, height));
        return spacer;
    }
}
