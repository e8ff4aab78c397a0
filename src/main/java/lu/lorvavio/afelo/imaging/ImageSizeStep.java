/*
 * Wizard page where the user picks the output size, backed by the shared AfeloProperties keys
 * width, height, percent and quality. A combo box holds two preset groups, each a scroll pane of
 * clickable desktop previews, followed by a separator and a custom-size entry. Choosing an entry
 * swaps the component in the center slot of the content panel. Clicking a preview stores its
 * dimensions and advances the wizard, while the custom panel stores its field values on every key
 * release. Each of these paths recomputes whether the next button is enabled from the stored
 * values.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.ImageUtils;

/**
 * @see MultiPage
 */
public class ImageSizeStep extends SplitTextPanel implements ItemListener {
  /**
   * Divider item in the combo; selecting it changes nothing.
   */
  public static final String SEPARATOR = "---------";
  /**
   * Created the first time the custom entry is shown, then reused so that typed values persist.
   */
  private SizeInputPanel sizeInput;
  private JButton previousButton;
  private JButton nextButton;
  private JComboBox sizeCombo;
  private MultiPage wizard;

  public ImageSizeStep(MultiPage wizard) {
    super(AfeloProperties.translate("img-step-02"));
    this.wizard = wizard;
    // The buttons must exist before the content is built, because initSizeCombo and each
    // SizeGroupPane enable or disable nextButton.
    setButtons(createButtons(wizard));
    setContent(createCenterPanel());

    setHelpText(AfeloProperties.translate("img-02-help-01"));
  }

  @Override
  public void onShow() {
    wizard.setTitle(AfeloProperties.translate("img-title-02"));
    // Re-reads the preview photo, since the selected files may have changed since construction.
    for (int i = 0; i < sizeCombo.getItemCount(); i++) {
      if (sizeCombo.getItemAt(i) instanceof SizeGroupPane) {
        ((SizeGroupPane) sizeCombo.getItemAt(i)).loadPreviewIcon();
      }
    }
    // Index 1 of the content panel is the center component; the north combo panel sits at index 0.
    if (getContent() != null && getContent().getComponent(1) instanceof SizeGroupPane) {
      ((SizeGroupPane) getContent().getComponent(1)).updateSelection();
    }
  }

  private JButton[] createButtons(MultiPage wizard) {
    previousButton = new JButton(wizard.previousAction(AfeloProperties.translate("b-0002")));
    previousButton.setToolTipText(AfeloProperties.translate("img-02-0025"));
    nextButton = new JButton(wizard.nextAction(AfeloProperties.translate("b-0001")));
    nextButton.setToolTipText(AfeloProperties.translate("img-05-0012"));

    return new JButton[]{previousButton, nextButton};
  }

  private JPanel createCenterPanel() {
    JPanel ret = new JPanel(new BorderLayout());
    ret.setOpaque(false);
    JPanel comboPanel = new JPanel(new BorderLayout());
    comboPanel.setOpaque(false);
    // initSizeCombo has already chosen the selection that this method inspects below.
    initSizeCombo();
    comboPanel.add("Center", sizeCombo);
    comboPanel.add("South", GraphicsUtils.createVerticalSpacer(60));
    JPanel northPanel = new JPanel();
    northPanel.setOpaque(false);
    northPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    northPanel.add(comboPanel);
    ret.add("North", northPanel);
    // If saved values led to the custom entry, the input panel is shown; otherwise the selected
    // group pane itself becomes the center.
    if (sizeCombo.getSelectedItem().equals(AfeloProperties.translate("img-02-0003"))) {
      sizeInput = new SizeInputPanel();
      ret.add("Center", sizeInput);
      nextButton.setEnabled(true);
    } else {
      ret.add("Center", (JComponent) sizeCombo.getSelectedItem());
    }

    return ret;
  }

  private void initSizeCombo() {
    // Presets for the first group. The last entry is a labelled 1024x768 preset whose preview
    // caption shows only its label.
    SizePreset[] sizes = new SizePreset[]{
            new SizePreset(160, 120, null), //QQVGA
            new SizePreset(480, 360, null),
            new SizePreset(240, 180, null),
            new SizePreset(640, 480, null),
            new SizePreset(320, 240, null),
            new SizePreset(800, 600, null),
            new CustomSizePreset(AfeloProperties.translate("img-02-0027"))
    };
    SizePreset[] sizesWS = new SizePreset[]{
            new SizePreset(240, 180, null),
            new SizePreset(800, 600, null),
            new SizePreset(320, 240, null),
            new SizePreset(1024, 768, AfeloProperties.translate("img-02-0008")),
            new SizePreset(640, 480, null), //VGA
            new SizePreset(1280, 1024, null)
    };
    // The item order fixes the indices used below: 0 is the first group, 1 the second group, 2 the
    // separator and 3 the custom entry.
    sizeCombo = new JComboBox(new Object[]{
            new SizeGroupPane(AfeloProperties.translate("img-02-0001"), sizes),
            new SizeGroupPane(AfeloProperties.translate("img-02-0002"), sizesWS),
            SEPARATOR,
            AfeloProperties.translate("img-02-0003")
    });
    boolean sizePresetMatched = false;
    boolean sizeWSPresetMatched = false;
    if (AfeloProperties.getInstance().getProperty("width") != null && AfeloProperties.getInstance().getProperty("height") != null) {
      int w = Integer.parseInt(AfeloProperties.getInstance().getProperty("width"));
      int h = Integer.parseInt(AfeloProperties.getInstance().getProperty("height"));
      // Saved sizes are matched to a group only outside percent mode; a percent setting falls
      // through to the custom entry.
      if (AfeloProperties.getInstance().getProperty("percent") == null || AfeloProperties.getInstance().getProperty("percent").equalsIgnoreCase("false")) {
        for (int i = 0; i < sizes.length; i++) {
          // Matching ignores orientation, so 600x800 matches the 800x600 preset. A size present in
          // both groups, such as 640x480, selects the first group because it is checked first.
          if (Math.max(w, h) == Math.max(sizes[i].width, sizes[i].height)
                  && Math.min(w, h) == Math.min(sizes[i].width, sizes[i].height)) {
            sizePresetMatched = true;
            sizeCombo.setSelectedIndex(0);
            break;
          }
        }
        if (sizePresetMatched == false) {
          for (int i = 0; i < sizesWS.length; i++) {
            if (Math.max(w, h) == Math.max(sizesWS[i].width, sizesWS[i].height)
                    && Math.min(w, h) == Math.min(sizesWS[i].width, sizesWS[i].height)) {
              sizeWSPresetMatched = true;
              sizeCombo.setSelectedIndex(1);
              break;
            }
          }
        }
      }
      // No preset matched, or percent mode is on: preselect the custom entry.
      if (sizePresetMatched == false && sizeWSPresetMatched == false)
        sizeCombo.setSelectedIndex(3); // custom
    } else {
      // With no saved size, the first group is shown and next stays disabled until a preset is
      // clicked.
      sizeCombo.setSelectedIndex(0);
      nextButton.setEnabled(false);
    }
    // Registered after the initial selection, so setup does not fire itemStateChanged.
    sizeCombo.addItemListener(this);
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getItem().equals(SEPARATOR)) {
      return;
    } else if (e.getItem().equals(AfeloProperties.translate("img-02-0003"))) {
      if (sizeInput == null)
        sizeInput = new SizeInputPanel();
      // Replaces the center component at index 1; this relies on the north panel staying at index
      // 0.
      this.getContent().remove(1);
      this.getContent().add("Center", sizeInput);
      // Pulls in values that a preset click may have written since the panel was last shown.
      sizeInput.reloadSettings();
      this.getContent().revalidate();
      sizeInput.repaint();
      nextButton.setEnabled(true);
      setHelpText(AfeloProperties.translate("img-02-help-02"));
    } else if (e.getItem() instanceof SizeGroupPane) {
      SizeGroupPane item = (SizeGroupPane) e.getItem();
      // Refreshes the bold marking from the stored size before the pane is shown.
      item.updateSelection();
      this.getContent().remove(1);
      this.getContent().add("Center", item);
      this.getContent().revalidate();
      this.getContent().repaint();
      setHelpText(AfeloProperties.translate("img-02-help-01"));
    }
  }

  private class SizeInputPanel extends JPanel implements KeyListener, ItemListener, ChangeListener {
    private JTextField widthField;
    private JTextField heightField;
    private JCheckBox keepRatioBox;
    private JSlider qualitySlider;
    private JComboBox percentCombo;
    /**
     * Width divided by height at the moment the ratio lock was last set or the settings were
     * reloaded; 800x600 gives 1.333.
     */
    private double aspectRatio;

    public SizeInputPanel() {
      super();
      initComponents();
    }

    public void initComponents() {
      setOpaque(false);
      widthField = new JTextField();
      widthField.setDocument(new PlainDocument() {
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
          // The whole insertion is rejected if any character is not a digit. Typing or pasting
          // "12a" inserts nothing, and setText with non-numeric text leaves the field empty.
          if (!str.matches("[0-9]*")) // read: numeric chars only
            return;
          super.insertString(offs, str, a);
        }
      });
      if (AfeloProperties.getInstance().getProperty("width") != null) {
        widthField.setText(AfeloProperties.getInstance().getProperty("width"));
      } else {
        widthField.setText("800");
      }
      widthField.addKeyListener(this);
      heightField = new JTextField();
      heightField.setDocument(new PlainDocument() {
        @Override
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
          if (!str.matches("[0-9]*")) // read: numeric chars only
            return;
          super.insertString(offs, str, a);
        }
      });
      if (AfeloProperties.getInstance().getProperty("height") != null) {
        heightField.setText(AfeloProperties.getInstance().getProperty("height"));
      } else {
        heightField.setText("600");
      }
      heightField.addKeyListener(this);
      keepRatioBox = new JCheckBox(AfeloProperties.translate("img-02-0024"));
      keepRatioBox.setOpaque(false);
      // The listener is registered before setSelected(true), so the selection fires
      // itemStateChanged and captures the initial ratio from the field values set above.
      keepRatioBox.addItemListener(this);
      keepRatioBox.setSelected(true);
      qualitySlider = new JSlider(0, 100);
      qualitySlider.setOpaque(false);
      if (AfeloProperties.getInstance().getProperty("quality") != null) {
        int savedQuality = Integer.parseInt(AfeloProperties.getInstance().getProperty("quality"));
        qualitySlider.setValue(savedQuality);
      } else {
        qualitySlider.setValue(100);
      }
      qualitySlider.addChangeListener(this);
      // Index 0 means pixel sizes and index 1 means percent; the saved flag is compared
      // case-sensitively against TRUE.
      percentCombo = new JComboBox(new String[]{AfeloProperties.translate("img-02-0020"), AfeloProperties.translate("img-02-0021")});
      if (AfeloProperties.getInstance().getProperty("percent") != null && AfeloProperties.getInstance().getProperty("percent").equals("TRUE"))
        percentCombo.setSelectedIndex(1);
      else
        percentCombo.setSelectedIndex(0);
      percentCombo.setOpaque(false);
      percentCombo.addItemListener(this);

      // JGoodies FormLayout with encoded column and row specs
      FormLayout layout = new FormLayout(
              "FILL:20PX:NONE,FILL:20PX:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:NONE,FILL:DEFAULT:GROW(1.0),FILL:DEFAULT:NONE,FILL:20PX:NONE",
              "CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:DEFAULT:NONE,CENTER:20PX:NONE");

      // Components occupy columns 3 to 7 and rows 2 to 4. Labels sit in column 3 and fields in
      // column 4, the unit combo spans both field rows in column 5, and the ratio box spans
      // columns 3 to 7 on row 4.
      CellConstraints cc = new CellConstraints();
      this.setLayout(layout);
      add(new JLabel(AfeloProperties.translate("img-02-0022"), SwingConstants.RIGHT), cc.xy(3, 2));
      add(new JLabel(AfeloProperties.translate("img-02-0023"), SwingConstants.RIGHT), cc.xy(3, 3));
      widthField.setColumns(5);
      add(widthField, cc.xy(4, 2));
      heightField.setColumns(5);
      add(heightField, cc.xy(4, 3));
      add(keepRatioBox, cc.xywh(3, 4, 5, 1));
      add(percentCombo, cc.xywh(5, 2, 1, 2));
      // Writes the field values back, so the defaults of 800 and 600 become the stored size before
      // any key is typed.
      AfeloProperties.getInstance().setProperty("width", widthField.getText());
      AfeloProperties.getInstance().setProperty("height", heightField.getText());
    }

    public void keyTyped(KeyEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * The edited field drives the other one through the ratio: width 1000 at a ratio of 1.333
     * gives height 750. A result truncated to 0 is raised to 1; for example, width 1 at that ratio
     * gives 0.75, which becomes 0 and then 1.
     */
    public void keyReleased(KeyEvent e) {
      if (e.getSource() == widthField) {
        if (keepRatioBox.isSelected() && widthField.getText().length() > 0) {
          heightField.setText("" + (int) (this.getWidthValue() / aspectRatio));
          if (heightField.getText().equals("0"))
            heightField.setText("1");
        }
      }
      if (e.getSource() == heightField) {
        if (keepRatioBox.isSelected() && heightField.getText().length() > 0) {
          widthField.setText("" + (int) (aspectRatio * this.getHeightValue()));
          if (widthField.getText().equals("0"))
            widthField.setText("1");
        }
      }
      // Both fields are stored after every key, even when one is empty, and an empty field
      // disables next below.
      AfeloProperties.getInstance().setProperty("width", widthField.getText());
      AfeloProperties.getInstance().setProperty("height", heightField.getText());
      nextButton.setEnabled(AfeloProperties.getInstance().getProperty("width") != null
              && AfeloProperties.getInstance().getProperty("height") != null
              && AfeloProperties.getInstance().getProperty("width").length() > 0
              && AfeloProperties.getInstance().getProperty("height").length() > 0);
    }

    public void itemStateChanged(ItemEvent e) {
      if (e.getSource() == keepRatioBox) {
        if (keepRatioBox.isSelected() && widthField.getText().length() > 0 && heightField.getText().length() > 0) {
          // The ratio is captured from the current values at the moment the lock is switched on
          // (and again by reloadSettings), and kept while a field is empty.
          aspectRatio = (double) (this.getWidthValue()) / (double) (this.getHeightValue());
        }
      }
      if (e.getSource() == percentCombo) {
        // Percent mode resets both fields to 100 and locks a 1:1 ratio. setText fires no key
        // event, so the properties are written here directly.
        if (percentCombo.getSelectedIndex() == 1) {
          widthField.setText("100");
          heightField.setText("100");
          AfeloProperties.getInstance().setProperty("percent", "TRUE");
          AfeloProperties.getInstance().setProperty("width", widthField.getText());
          AfeloProperties.getInstance().setProperty("height", heightField.getText());
          if (keepRatioBox.isSelected()) {
            aspectRatio = 1d;
          }
        } else {
          // Stored as FALSE, which the equalsIgnoreCase checks elsewhere treat as pixel mode.
          AfeloProperties.getInstance().setProperty("percent", "FALSE");
        }
      }
    }

    /**
     * Integer.parseInt throws on empty text, so callers check the length first.
     */
    private int getWidthValue() {
      return Integer.parseInt(widthField.getText());
    }

    private int getHeightValue() {
      return Integer.parseInt(heightField.getText());
    }

    /**
     * Called each time the custom entry is selected.
     */
    public void reloadSettings() {
      if (AfeloProperties.getInstance().getProperty("width") != null)
        widthField.setText(AfeloProperties.getInstance().getProperty("width"));
      if (AfeloProperties.getInstance().getProperty("height") != null)
        heightField.setText(AfeloProperties.getInstance().getProperty("height"));
      // Changing the combo index here fires itemStateChanged, so switching into percent mode also
      // resets both fields to 100.
      if (AfeloProperties.getInstance().getProperty("percent") != null && AfeloProperties.getInstance().getProperty("percent").equals("TRUE"))
        percentCombo.setSelectedIndex(1);
      else
        percentCombo.setSelectedIndex(0);
      // A locked ratio is taken again from the values put back, e.g. a preset chosen meanwhile.
      if (keepRatioBox.isSelected() && widthField.getText().length() > 0 && heightField.getText().length() > 0)
        aspectRatio = (double) (this.getWidthValue()) / (double) (this.getHeightValue());
      if (AfeloProperties.getInstance().getProperty("quality") != null) {
        int savedQuality = Integer.parseInt(AfeloProperties.getInstance().getProperty("quality"));
        qualitySlider.setValue(savedQuality);
      }
    }

    /**
     * Quality is stored as a decimal string and read back with Integer.parseInt in initComponents
     * and reloadSettings.
     */
    public void stateChanged(ChangeEvent e) {
      if (e.getSource() == qualitySlider) {
        AfeloProperties.getInstance().setProperty("quality", "" + qualitySlider.getValue());
      }
    }
  }

  /**
   * Preset whose caption is only its label; clicking it stores 1024x768.
   */
  private class CustomSizePreset extends SizePreset {
    public CustomSizePreset(String label) {
      super(1024, 768, label); //default 1024x768 resolution
    }

    @Override
    public String toString() {
      return this.label;
    }
  }

  /**
   * Dimension with an optional caption label; width and height are the pixel size stored when its
   * preview is clicked.
   */
  private class SizePreset extends Dimension {
    protected String label;

    public SizePreset(int width, int height, String label) {
      super(width, height);
      this.label = label;
    }

    @Override
    public String toString() {
      // Gives a two-line HTML caption when a label exists, with the size over the label in
      // parentheses; otherwise it gives just the size, such as 800x600.
      return label != null && label.length() > 0 ?
              "<html>" + width + "x" + height + "<br> (" + label + ")" + "</html>"
              : "<html>" + width + "x" + height + "</html>";
    }
  }

  /**
   * Scroll pane listing one clickable preview per preset in two columns; its name is what the
   * combo box displays.
   */
  private class SizeGroupPane extends JScrollPane {
    private SizePreset[] sizes;
    private ClickableLabel[] thumbs;
    private ImageIcon icon;

    public SizeGroupPane(String name, final SizePreset[] sizes) {
      this.sizes = sizes;
      // Runs before thumbs exists, so it only sets icon; the previews below are rendered with that
      // icon.
      loadPreviewIcon();
      this.thumbs = new ClickableLabel[sizes.length];
      this.setName(name);
      JPanel container = new JPanel(new GridLayout(0, 2));
      container.setOpaque(false);
      for (int i = 0; i < sizes.length; i++) {
        thumbs[i] = createThumb(sizes[i]);
        container.add(thumbs[i]);
      }
      this.setOpaque(false);
      this.setBorder(null);
      this.getViewport().setOpaque(false);
      JPanel viewport = new JPanel();
      viewport.setOpaque(false);
      viewport.add(container);
      this.setViewportView(viewport);
      updateSelection();
    }

    /**
     * Bolds every thumb whose preset matches the stored size in either orientation and sets the
     * others plain. Next is enabled only when a thumb matched and percent mode is off. Without
     * both size properties, nothing changes.
     */
    private void updateSelection() {
      if (AfeloProperties.getInstance().getProperty("width") != null
              && AfeloProperties.getInstance().getProperty("height") != null) {
        boolean isCustom = true;
        for (int i = 0; i < thumbs.length; i++) {
          int w = Integer.parseInt(AfeloProperties.getInstance().getProperty("width"));
          int h = Integer.parseInt(AfeloProperties.getInstance().getProperty("height"));
          if (Math.max(w, h) == Math.max(sizes[i].width, sizes[i].height)
                  && Math.min(w, h) == Math.min(sizes[i].width, sizes[i].height)) {
            thumbs[i].setFont(new Font(thumbs[i].getFont().getFamily(), Font.BOLD, thumbs[i].getFont().getSize()));
            isCustom = false;
          } else {
            thumbs[i].setFont(new Font(thumbs[i].getFont().getFamily(), Font.PLAIN, thumbs[i].getFont().getSize()));
          }
          thumbs[i].repaint();
        }
        nextButton.setEnabled(!isCustom &&
                (AfeloProperties.getInstance().getProperty("percent") == null ||
                        !AfeloProperties.getInstance().getProperty("percent").equalsIgnoreCase("true")));
      }
    }

    private ClickableLabel createThumb(final SizePreset size) {
      ClickableLabel ret = new ClickableLabel(
              new ImageIcon(this.renderPreview(size)),
              size.toString(),
              Color.BLACK, Color.GRAY, new Font("Arial", Font.PLAIN, 16)
      ) {
        @Override
        public void onClick() {
          // Stores the preset size and drops the percent flag, so the choice is always in pixels,
          // then moves to the next page.
          AfeloProperties.getInstance().setProperty("width", "" + size.width);
          AfeloProperties.getInstance().setProperty("height", "" + size.height);
          AfeloProperties.getInstance().remove("percent");
          nextButton.setEnabled(true);
          wizard.next();
        }
      };
      ret.setOpaque(false);
      ret.setHorizontalAlignment(SwingConstants.LEFT);
      // Pads the natural size by 20 px in width and 10 px in height.
      ret.setPreferredSize(new Dimension(ret.getPreferredSize().width + 20, ret.getPreferredSize().height + 10));
      return ret;
    }

    private void loadPreviewIcon() {
      // Any exception, including one from an empty file selection, falls back to a bundled picture
      // icon.
      try {
        this.icon = this.loadFirstImageIcon();
      } catch (Exception e) {
        this.icon = ImageUtils.getIcon("/images/picture.png");
      }
      // thumbs is null on the first call from the constructor; later calls redraw each existing
      // thumb with the new icon.
      if (this.thumbs != null && this.thumbs.length > 0) {
        for (int i = 0; i < this.sizes.length; i++) {
          this.thumbs[i].setIcon(new ImageIcon(this.renderPreview(this.sizes[i])));
        }
      }
    }

    private ImageIcon loadFirstImageIcon() throws Exception {
      BufferedImage thumbnail;
      File f;
      int failLimit = 20;
      int i = 0;
      // Tries the selected files in order and returns the first thumbnail read at 200 by 200.
      while (i < AfeloProperties.getInstance().getSelectedFiles().length) {
        f = AfeloProperties.getInstance().getSelectedFiles()[i];
        try {
          thumbnail = ImageUtils.readThumbnail(f, 200, 200);
          ImageIcon ret = new ImageIcon(thumbnail);
          ret.getImageObserver();
          thumbnail.flush();
          return ret;
        } catch (OutOfMemoryError e) {
          if (i > failLimit) {
            break;
          }
          i++;
        }
      }
      // no thumbnail could be loaded
      throw new Exception();
    }

    /**
     * Draws the desktop picture with its height scaled to the screen's aspect ratio, then places
     * the photo scaled as the preset would appear on that screen. For a 1920x1080 screen and a
     * 200x150 desktop picture, the height becomes 84 and the ratios are 200/1920 and 84/1080. An
     * 800x600 preset then gives 83x46, with offsets of 58 and 19.
     */
    private BufferedImage renderPreview(SizePreset size) {
      ImageIcon desktop = ImageUtils.getIcon("/images/desktop_02.png");
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension desktopSize = new Dimension(desktop.getIconWidth(), desktop.getIconHeight());
      // A portrait photo turns the preset to portrait orientation.
      Dimension imageSize = icon.getIconWidth() >= icon.getIconHeight() ?
              new Dimension(size) : new Dimension(size.height, size.width);
      double screenRatio = screenSize.getHeight() / screenSize.getWidth();
      desktopSize.height = (int) (desktopSize.getHeight() * screenRatio);
      double screenDesktopRatioW = desktopSize.getWidth() / screenSize.getWidth();
      double screenDesktopRatioH = desktopSize.getHeight() / screenSize.getHeight();
      imageSize.width = (int) (screenDesktopRatioW * imageSize.getWidth());
      imageSize.height = (int) (screenDesktopRatioH * imageSize.getHeight());
      int maxImageSize = Math.max(imageSize.width, imageSize.height);
      int heightOffset = (desktopSize.height - imageSize.height) / 2;
      int widthOffset = (desktopSize.width - imageSize.width) / 2;
      BufferedImage ret = new BufferedImage(desktopSize.width, desktopSize.height, BufferedImage.TYPE_INT_RGB);
      ret.getGraphics().drawImage(desktop.getImage(), 0, 0, desktopSize.width, desktopSize.height,
              0, 0, desktopSize.width, desktop.getIconHeight(), null);
      // The photo is copied from a square source whose side equals its longer side into a square
      // of side maxImageSize at the computed offsets.
      ret.getGraphics().drawImage(icon.getImage(), widthOffset, heightOffset,
              widthOffset + maxImageSize, heightOffset + maxImageSize,
              0, 0, Math.max(icon.getIconWidth(), icon.getIconHeight()), Math.max(icon.getIconWidth(), icon.getIconHeight()), null);

      return ret;
    }

    @Override
    public String toString() {
      // The combo box shows this pane by its name.
      return this.getName();
    }
  }
}
