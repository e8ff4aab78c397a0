package lu.lorvavio.afelo;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.ImageIcon;

/* Generic splash screen */

public class SplashScreen {
    protected Image image;
    protected Window window;
    protected String text;

    /**
     * Modal dialog: showing it blocks the calling thread until the dialog is disposed.
     */
    public class ImageDialog extends Dialog
    {
        public ImageDialog(Frame parent) {
            super(parent, true);
            setResizable(false);
        }

        @Override
        public void paint(Graphics g) {
            g.drawImage(image, 0, 0, this);
        }
    }

    public class ImageWindow extends Window {

        public ImageWindow(Frame parent) {
            super(parent);
        }

        @Override
        public void paint(Graphics g) {
            // Draw image and display a text message bottom right.
            g.drawImage(image, 0, 0, this);
            // Right-aligns the text with a 20-pixel margin: window width 400 and text width 100
            // give x = 280. The baseline sits one font height above the bottom edge.
            FontMetrics fm = g.getFontMetrics();
            int strWidth = fm.stringWidth(text) + 20;
            int strHeight = fm.getHeight();
            g.setColor(Color.white);
            g.drawString(text, getWidth() - strWidth, getHeight() - strHeight);
        }
    }

    /**
     * Clicks are received but currently have no effect.
     */
    public class DismissListener extends MouseAdapter
    {
        @Override
        public void mouseClicked(MouseEvent e) {

        }
    }

    public SplashScreen(Frame parentFrame, String resource, boolean windowed) {
        // Make sure the message is blank by default
        text = "";

        // Create the window or dialog
        if (windowed) {
            window = new ImageDialog(parentFrame);
            window.addMouseListener(new DismissListener());
        }
        else {
            window = new ImageWindow(parentFrame);
            window.addMouseListener(new DismissListener());
        }

        // Load the image
        URL path = getClass().getResource(resource);
        image = new ImageIcon(path).getImage();

        // Be sure the image is all loaded
        MediaTracker mt = new MediaTracker(window);
        mt.addImage(image, 0);
        try
        {
            mt.waitForAll();
        }
        catch (Exception e)
        {
        }


    }

    public SplashScreen(Frame parentFrame, ImageIcon img, boolean windowed) 
    {
        // Make sure the message is blank by default
        text = "";

        // Create the window or dialog
        if (windowed)
        {
            window = new ImageDialog(parentFrame);
            window.addMouseListener(new DismissListener());
        }
        else
        {
            window = new ImageWindow(parentFrame);
            window.addMouseListener(new DismissListener());
        }

        // Load the image
        image = img.getImage() ;

        // Be sure the image is all loaded
        MediaTracker mt = new MediaTracker(window);
        mt.addImage(image, 0);
        try {
            mt.waitForAll();
        }
        catch (Exception e) {
        }
    }

    public void show()
    {
        // Make the window as big as the image, centered vertically and horizontally.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        window.setSize(image.getWidth(window), image.getHeight(window));
        // Centres on the screen: screen width 1920 and image width 600 give x = 660.
        window.setLocation((screen.width - image.getWidth(window)) / 2, (screen.height - image.getHeight(window)) / 2);

        window.setVisible(true);
    }

    public void dispose()
    {
        window.dispose();
    }

    /**
     * Only stores the text; it appears at the next paint of an ImageWindow. ImageDialog never
     * draws it.
     */
    public void setText(String t)
    {
        text = t;
    }

    public void bringToFront()
    {
        window.toFront();
    }
}
