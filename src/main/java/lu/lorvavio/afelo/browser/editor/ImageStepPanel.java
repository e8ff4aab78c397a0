/*
 * Wizard step that lists the selected files, shows the chosen one in an ImageCropPanel and offers
 * an AdjustPanel of image corrections beside it. Selecting a file reads it from disk, creates an
 * ImageEditState for it on first selection and stores it in the shared file map, so edits survive
 * switching between files. That state is then bound to the crop panel, the tool panel and the
 * mouse handler, and this panel registers on it so each state change refreshes both views. The
 * list renderer marks files whose stored state differs from the defaults.
 */
package lu.lorvavio.afelo.browser.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.imaging.FileCellRenderer;
import lu.lorvavio.afelo.imaging.NamedFile;

/**
 * Acts as the refresh listener of the current state and as the selection listener of the file
 * list.
 */
public class ImageStepPanel extends SplitTextPanel implements SwingConstants, Refreshable,
                                                        ListSelectionListener {

    public static final int THUMB_SIZE = 16;
    private ImageEditState currentState;
    private ImageCropPanel cropPanel;
    private AdjustPanel toolPanel;
    private CropMouseHandler mouseHandler;
    private MultiPage navigator;
    private JList imageList;
    private DefaultListModel listModel;
    /**
     * Static, so each new instance replaces the one shared reference in createMainPanel.
     */
    public static JPanel mainPanel;

    public ImageStepPanel(MultiPage aParent) {
        super(AfeloProperties.translate("img-step-05"));
        navigator = aParent;
        // Must run before createMainPanel, which places the list, crop panel and tool panel that
        // it creates.
        initComponents();
        setContent(createMainPanel());
        setButtons(createButtons());
    }

    @Override
    public void onShow() {
        navigator.setTitle(AfeloProperties.translate("img-title-05"));
        // Hidden with a zero size until a file is chosen, so no image from a previous visit shows.
        cropPanel.setVisible(false);
        cropPanel.setPreferredSize(new Dimension(0, 0));
        cropPanel.repaint();
        // Liste der ausgewählten Dateien am Panel aktualisieren
        File[] files = AfeloProperties.getInstance().getSelectedFiles();
        // Without the listener, clearing and refilling the model cannot trigger valueChanged and
        // load a file mid-rebuild.
        imageList.removeListSelectionListener(this);
        listModel.clear();
        // List positions follow the order of getSelectedFiles, which valueChanged relies on to map
        // the selected index back to a file.
        for (int i = 0; i < files.length; i++) {
            listModel.addElement(new NamedFile(files[i]));
        }
        imageList.addListSelectionListener(this);
    }

    private JComponent createMainPanel() {
        setHelpText(AfeloProperties.translate("img-05-help-01"));
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setOpaque(false);
        mainPanel.add(BorderLayout.WEST, new JScrollPane(imageList));
        mainPanel.add(BorderLayout.CENTER, new JScrollPane(cropPanel));
        mainPanel.add(BorderLayout.EAST, toolPanel);
        return mainPanel;
    }

    private JButton[] createButtons() {
        JButton next = new JButton(AfeloProperties.translate("b-0001"));
        next.setToolTipText(AfeloProperties.translate("img-02-0026"));
        next.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                navigator.next();
            }
        });
        JButton previous = new JButton(AfeloProperties.translate("b-0002"));
        previous.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ev) {
                navigator.previous();
            }
        });
        previous.setToolTipText(AfeloProperties.translate("img-04-0011"));
        return new JButton[]{previous, next};
    }

    private void initComponents() {
        cropPanel = new ImageCropPanel();
        toolPanel = new AdjustPanel(cropPanel);

        // One handler serves as mouse listener, motion listener and GridSettings; its events
        // arrive already in original image coordinates.
        mouseHandler = new CropMouseHandler();
        cropPanel.addMouseListener(mouseHandler);
        cropPanel.addMouseMotionListener(mouseHandler);
        cropPanel.setGridSettings(mouseHandler);

        listModel = new DefaultListModel();
        imageList = new JList(listModel);
        imageList.setCellRenderer(new ImageCellRenderer());
        imageList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public void valueChanged(ListSelectionEvent lse) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // hidden until the chosen file is bound, so a file that cannot be read does not show the
        // previous one
        cropPanel.setVisible(false);
        try {
            // The selected index is used directly as an index into the same file array that onShow
            // listed.
            File f = AfeloProperties.getInstance().getSelectedFiles()[imageList.getSelectedIndex()];
            BufferedImage image = ImageIO.read(f);
            // A state is created only on the first selection of a file; later selections reuse the
            // stored one with its edits.
            if (!AfeloProperties.getInstance().getFileMap().containsKey(f)) {
                ImageEditState state = new ImageEditState(image);
                AfeloProperties.getInstance().getFileMap().put(f, state);
            }
            if (currentState != null) {
                currentState.removeListener(this);
                currentState.setImage(null);
            }
            currentState = AfeloProperties.getInstance().getFileMap().get(f);
            // Set before cropPanel.setState, because fitToParent and createScaledImage read the
            // state's image.
            currentState.setImage(image);
            currentState.addListener(this);
            cropPanel.setState(currentState);
            toolPanel.setController(currentState);
            mouseHandler.setCanvas(currentState);
            cropPanel.setVisible(true);
            repaint();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (OutOfMemoryError oom) {
        } catch (Exception ignore) {
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Runs on each notification from the current state and forwards it to both views.
     */
    public void refresh() {
        cropPanel.refresh();
        toolPanel.refresh();
        repaint();
    }

    /** Highlights the files whose edit state has been modified. */
    private class ImageCellRenderer extends FileCellRenderer {

        private boolean highlighted;

        public ImageCellRenderer() {
            super(true, true);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Set before the super call so the highlighted file's text paints orange.
            if (highlighted) {
                setForeground(new Color(0xf4, 0x82, 0x26));
            }
            super.paintComponent(g);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            // Looked up again for every cell, so a file turns orange as soon as its state reports
            // a modification.
            highlighted = AfeloProperties.getInstance().getFileMap().containsKey(value) &&
                    AfeloProperties.getInstance().getFileMap().get(value).isModified();
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
