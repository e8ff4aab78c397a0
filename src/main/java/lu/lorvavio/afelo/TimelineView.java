/*
 * Paints a horizontal step bar for a MultiPage and handles hovering and clicks on it. Every paint
 * recomputes the layout from the panel width and this view's height: earlier steps are filled
 * boxes with a tick, the current step is a wider box holding its number and name, and later steps
 * are numbered boxes, all joined by a line. Box origins from the last paint are cached in pointX
 * and pointY; mouseMoved hit-tests them to set hoverIndex, paint draws a name tooltip under the
 * hovered box, and mouseClicked jumps back only to earlier steps.
 */
package lu.lorvavio.afelo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class TimelineView extends BoundedView implements MouseMotionListener, MouseListener {
    
    public static final int ROW_HEIGHT = 14;
    public static final int TICK_SIZE = 10;
    public static final int MARKER_RADIUS = 3;
    
    private Color textColor = Color.BLACK;
    private Color accentColor = new Color(239, 152, 22);
    
    /**
     * -1 means no box is hovered; the current step is never kept as hovered.
     */
    private int hoverIndex;
    private int boxWidth;
    private int boxHeight;
    private int gap;
    private int labelWidth;
    private int rowHeight;
    private int leftOffset;
    private int padding;
    private int trailingWidth;
    
    /**
     * Filled by paint and used by mouseMoved; null before the first paint, which mouseMoved
     * checks.
     */
    private int[] pointX;
    private int[] pointY;
    
    private MultiPage model;
    
    public TimelineView(int x, int y, int width, int height, MultiPage model) {
        super(x, y, width, height);
        this.model = model;
        hoverIndex = -1;
    }
    
    /**
     * Worked example with height 20, 4 pages and labelWidth 100 on an 800 wide panel: boxHeight
     * 17, boxWidth (int)22.1 = 22, gap 11, trailingWidth 22, and leftOffset 0.1 * (800 - (33*4 +
     * 100 + 11)) = 55.
     */
    private void computeLayout(Graphics2D g) {
        // Reads the panel width, so setPanel must have been called before painting.
        setWidth(getPanel().getWidth());
        padding = TICK_SIZE;
        FontMetrics fm = g.getFontMetrics();
        // Sized for the current step's text such as "2. Name" plus padding on both sides.
        labelWidth = 2 * padding + fm.stringWidth((model.getCurrentIndex() + 1) + ". " + model.getCurrentPage().getName());
        rowHeight = getHeight();
        boxHeight = rowHeight - MARKER_RADIUS;
        boxWidth = (int) (boxHeight * 1.3);
        gap = boxWidth / 2;
        trailingWidth = gap * 2;
        leftOffset = (int) (0.1 *
                (getWidth() -
                (((boxWidth + gap) * model.getPageCount()) + labelWidth + (trailingWidth - gap))));
    }
    
    @Override
    public void paint(Graphics graphics) {
        if (hoverIndex == model.getCurrentIndex()) { // don't allow hovering current page number
            hoverIndex = -1;
        }
        Graphics2D g = (Graphics2D) graphics;
        // The font is half the view height, for example 10 for a height of 20, and must be set
        // before computeLayout measures text with it.
        g.setFont(new Font("Arial", Font.BOLD, getHeight()/2));
        computeLayout(g);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(2.0f));
        g.setColor(accentColor);
        // Leading line from the view's left edge to the first box, drawn at mid height.
        g.drawLine(getPositionX(), getPositionY() + getHeight() / 2, computePoint(0).x, getPositionY() + getHeight() / 2);
        pointX = new int[model.getPageCount()];
        pointY = new int[model.getPageCount()];
        for (int i = 0; i < pointX.length; i++) {
            Point point = computePoint(i);
            pointX[i] = point.x;
            pointY[i] = point.y;
            drawItem(i, g);
        }
    }
    
    private void drawItem(int i, Graphics2D g) {
        Point point = new Point(pointX[i], pointY[i]);
        if (i != model.getCurrentIndex()) {
            drawStepBox(g, point.x, point.y, model.getPage(i), i, i < model.getCurrentIndex());
        } else {
            drawCurrentStep(g, point.x, point.y, model.getPage(i), i);
        }
        // The connector starts at the right edge of this item, which is labelWidth wide for the
        // current step and boxWidth wide otherwise; the last item's connector runs to the view's
        // right edge. Its colour is left over from the box just drawn.
        int startX = computePoint(i).x + (i == model.getCurrentIndex() ? labelWidth : boxWidth);
        int endX = i == (model.getPageCount()-1) ? (getPositionX() + getWidth()) : computePoint(i+1).x;
        int y = getPositionY() + getHeight() / 2;
        g.drawLine(startX, y, endX, y);
        // The tooltip fill uses the black set at the end of drawStepBox, with the name drawn in
        // light gray on it.
        if (i == hoverIndex && i != -1) {
            FontMetrics fm = g.getFontMetrics();
            int textWidth = fm.stringWidth(model.getPage(i).getName());
            g.drawLine(point.x + boxWidth / 2, point.y + boxHeight, point.x + boxWidth / 2, point.y + boxHeight + 10);
            g.fillRect(point.x, point.y + boxHeight + 10, textWidth + 10, fm.getHeight() + 4);
            g.setColor(Color.LIGHT_GRAY);
            g.drawString(model.getPage(i).getName(),
                         point.x + 2,
                         point.y + 5 + boxHeight + 10 + fm.getHeight() + 2);
        }
    }
    
    private void drawStepBox(Graphics2D g, int x, int y, SplitTextPanel page, int number, boolean checked) {
        g.setStroke(new BasicStroke(2.0f));
        g.setColor(accentColor);
        // Centre-ish anchor of the box: with x 55, boxWidth 22 and y 1, boxHeight 17, it is (68,
        // 11).
        int px = x + boxWidth / 2 + 2, py = y + boxHeight / 2 + 2;
        if (checked) {
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(textColor);
            // Two lines from the anchor form the tick; the number then goes at the box's left edge
            // so it does not cover the tick.
            g.drawLine(px, py, px - 3, py - 4);
            g.drawLine(px, py, px + 4, py - 6);
            g.drawString((number + 1) + ".", x, py + 4);
        } else {
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(textColor);
            g.drawString((number + 1) + ".", px - 3, py + 4);
        }
        // Resets to black so later drawing, including the tooltip background, starts from black.
        g.setColor(Color.BLACK);
    }
    
    private void drawCurrentStep(Graphics2D g, int x, int y, SplitTextPanel page, int index) {
        FontMetrics fm = g.getFontMetrics();
        g.setStroke(new BasicStroke(2.0f));
        g.setColor(accentColor);
        g.fillRect(x, y, labelWidth, rowHeight);
        g.setColor(textColor);
        g.drawString((index + 1) + ". " + page.getName(), x + 5, y + rowHeight / 2 + fm.getHeight() / 2);
        g.setColor(accentColor);
        g.drawRect(x, y, labelWidth, rowHeight);
    }
    
    /**
     * Steps before the current one sit at leftOffset + (boxWidth+gap)*i; the current adds
     * trailingWidth; later ones add trailingWidth and labelWidth. With the example layout and
     * current index 1: 55, 110 and 243 for steps 0, 1 and 2.
     */
    private Point computePoint(int i) {
        int x = getPositionX() + leftOffset;
        if (i <= model.getCurrentIndex()) {
            x += (boxWidth + gap) * i;
        }
        if (i >= model.getCurrentIndex()) {
            x += trailingWidth;
        }
        if (i > model.getCurrentIndex()) {
            x += labelWidth + (boxWidth + gap) * i;
        }
        // The current step fills the full height from the top; other boxes are centred vertically,
        // (20 - 17) / 2 = 1 in the example.
        int y = i == model.getCurrentIndex() ? getPositionY() : (getPositionY() + (getHeight() - boxHeight) / 2);
        return new Point(x, y);
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        if (e.getX() < getPositionX() || e.getX() > getPositionX() + getWidth()
                || e.getY() < getPositionY() || e.getY() > e.getY() + getHeight())
            return;
        if (pointX == null || pointY == null) return;
        boolean found = false;
        // The current step is never a hover target; if boxes overlap the highest matching index
        // wins.
        for (int i = 0; i < pointX.length; i++) {
            if (i != model.getCurrentIndex() && e.getX() > pointX[i] && e.getX() < pointX[i] + boxWidth
                    && e.getY() > pointY[i] && e.getY() < pointY[i] + boxHeight) {
                found = true;
                hoverIndex = i;
            }
        }
        // Repaints only when a hover appears or is cleared, not on every movement over empty
        // space.
        if (!found && hoverIndex != -1) {
            hoverIndex = -1;
            e.getComponent().repaint();
        } else if (found) {
            e.getComponent().repaint();
        }
    }
    
    @Override
    public void setPanel(LayerPanel panel) {
        // Registers for motion events on the panel it is attached to, so hover tracking starts
        // once the view is placed.
        panel.addMouseMotionListener(this);
        super.setPanel(panel);
    }

    public void mouseClicked(MouseEvent e) {
        // Only steps before the current one are reachable by clicking; later steps are ignored.
        if (hoverIndex < model.getCurrentIndex()) {
            model.showPage(hoverIndex);
        }
    }
    
    public void mousePressed(MouseEvent e) {}

    public void mouseReleased(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}
}
