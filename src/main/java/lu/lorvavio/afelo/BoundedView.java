/*
 * Abstract base for things painted onto a LayerPanel, holding a position, a size and the owning
 * panel. Subclasses implement paint and read these values to place their drawing; the panel is
 * attached later through setPanel, which a subclass may override to hook listeners.
 */
package lu.lorvavio.afelo;

import java.awt.Graphics;

/**
 * Base class for views painted on a panel, holding their position and size.
 * 
 */
public abstract class BoundedView {

    private int positionX;
    private int positionY;
    private int width;
    private int height;

    /**
     * Null until setPanel is called; subclasses that read the panel's size during painting need it
     * set first.
     */
    private LayerPanel panel;

    public BoundedView(int x, int y, int width, int height) {
        this.positionX = x;
        this.positionY = y;
        this.width = width;
        this.height = height;
    }

    public BoundedView(int width, int height) {
        this(0, 0, width, height);
    }

    public BoundedView() {
        this(0, 0, 0, 0);
    }

    public abstract void paint(Graphics graphics);

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int x) {
        this.positionX = x;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int y) {
        this.positionY = y;
    }

    public LayerPanel getPanel() {
        return panel;
    }

    public void setPanel(LayerPanel panel) {
        this.panel = panel;
    }

}
