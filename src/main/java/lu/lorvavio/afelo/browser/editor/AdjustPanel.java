/*
 * Builds the image editor's side panel, with six icon buttons on top, four labelled sliders in the
 * middle and a zoom spinner at the bottom. User actions flow one way: button clicks and slider
 * mouse releases go to the ImageEditState controller, and the zoom controls go to the
 * ScalableView. refresh pulls brightness, contrast, hue and saturation from the controller, and
 * the scale from the view, back into the controls. setController must run before refresh, because
 * refresh reads the controller without a null check. The slider rows start hidden, and the
 * advanced button shows or hides them together.
 */
package lu.lorvavio.afelo.browser.editor;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.files.ImageUtils;

/**
 * Adjustment panel with buttons, four sliders and a zoom spinner. Each panel has controls of its
 * own. Actions before a controller is set fail silently.
 */
public class AdjustPanel extends JPanel implements Refreshable {
	/**
	 * Receives the editing actions of the buttons and sliders; it is null until setController is
	 * called.
	 */
	private ImageEditState controller;
	/**
	 * View whose scale the zoom spinner and the fit button drive, and which refresh reads back
	 * into the spinner.
	 */
	private ScalableView imageModel;

	public JSlider brightnessSlider;
	public JSlider contrastSlider;
	public JSlider hueSlider;
	public JSlider saturationSlider;
	public JLabel brightnessLabel;
	public JLabel contrastLabel;
	public JLabel hueLabel;
	public JLabel saturationLabel;
	public ClickableLabel rotateLeftButton;
	public ClickableLabel rotateRightButton;
	public ClickableLabel brighterButton;
	public ClickableLabel blackWhiteButton;
	public ClickableLabel restoreButton;
	public ClickableLabel advancedButton;
	public JSpinner zoomSpinner;
	public JLabel zoomButton;
	public JLabel zoomPercentLabel;

	public AdjustPanel(ScalableView imageModel) {
		super(new BorderLayout());

		this.imageModel = imageModel;
		setOpaque(false);
		add(BorderLayout.NORTH, createButtonPanel());
		add(BorderLayout.CENTER, createSliderPanel());
		add(BorderLayout.SOUTH, createZoomPanel());
		// Swing components start visible, so this first toggle hides the four slider rows; the
		// advanced button brings them back.
		toggleVisibility();

	}

	/**
	 * A slider is set only when its value differs from the controller's. Setting it never calls
	 * back into the controller, because the sliders pass their value on only on mouse release.
	 */
	public void refresh() {
		if (brightnessSlider.getValue() != controller.getBrightness()) {
			brightnessSlider.setValue(controller.getBrightness());
		}
		if (contrastSlider.getValue() != controller.getContrast()) {
			contrastSlider.setValue(controller.getContrast());
		}
		if (hueSlider.getValue() != controller.getHue()) {
			hueSlider.setValue(controller.getHue());
		}
		if (saturationSlider.getValue() != controller.getSaturation()) {
			saturationSlider.setValue(controller.getSaturation());
		}

		// updating the labels

		int percent = (int) ((brightnessSlider.getValue() / (double) brightnessSlider.getMaximum()) * 2 * 100);
		// Brightness divided by its maximum, then doubled, gives the percent: 100 of 200 reads
		// 100%, 50 reads 50% and 200 reads 200%.
		brightnessLabel.setText(AfeloProperties.translate("img-05-0001") + " (" + percent + "%)");

		// Contrast runs from -126 to 126, so value/126 becomes an offset from 100%. For example,
		// 63 gives 50 + 100 = 150%, -126 gives 0%, and the cast truncates toward zero.
		percent = (int) ((contrastSlider.getValue() / (double) contrastSlider.getMaximum()) * 100);
		percent += 100;
		contrastLabel.setText(AfeloProperties.translate("img-05-0002") + " (" + percent + "%)");

		// Hue uses the same offset scheme over -100..100: -50 reads 50% and 0 reads 100%.
		percent = (int) ((hueSlider.getValue() / (double) hueSlider.getMaximum()) * 100);
		percent += 100;
		hueLabel.setText(AfeloProperties.translate("img-05-0003") + " (" + percent + "%)");

		// Saturation follows brightness: 0..200 maps to 0..200%, with the start value 100 reading
		// 100%.
		percent = (int) ((saturationSlider.getValue() / (double) saturationSlider.getMaximum()) * 2 * 100);
		saturationLabel.setText(AfeloProperties.translate("img-05-0004") + " (" + percent + "%)");

		// If the number differs from the spinner's current one, the spinner's change listener
		// fires and writes the truncated percent back as the scale. For example, 1.237 shows as
		// 123 and the view is then set to 1.23.
		zoomSpinner.setValue(new Integer((int) (imageModel.getScale() * 100)));
	}

	/**
	 * Flips each of the eight components on its own, so labels and sliders stay in step only
	 * because they all start in the same state.
	 */
	private void toggleVisibility() {
		brightnessLabel.setVisible(!brightnessLabel.isVisible());
		brightnessSlider.setVisible(!brightnessSlider.isVisible());
		contrastLabel.setVisible(!contrastLabel.isVisible());
		contrastSlider.setVisible(!contrastSlider.isVisible());
		hueLabel.setVisible(!hueLabel.isVisible());
		hueSlider.setVisible(!hueSlider.isVisible());
		saturationLabel.setVisible(!saturationLabel.isVisible());
		saturationSlider.setVisible(!saturationSlider.isVisible());
	}

	private JComponent createZoomPanel() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		// Whole percentages from 5 to 400 in steps of 5, starting at 100.
		SpinnerNumberModel zoomSpinnerModel = new SpinnerNumberModel(100, 5, 400,
				5) {
			// The base model returns null when a step would pass the maximum. Returning the
			// maximum instead lets the arrow land on the limit, so 398 steps to 400 rather than
			// staying put.
			@Override
			public Object getNextValue() {
				Object next = super.getNextValue();
				if (next != null) {
					return next;
				} else {
					return getMaximum();
				}
			}

			// Mirrors getNextValue at the low end: 7 steps down to 5 instead of staying put.
			@Override
			public Object getPreviousValue() {
				Object previous = super.getPreviousValue();
				if (previous != null) {
					return previous;
				} else {
					return getMinimum();
				}
			}

			// The spinner's change listener runs inside super.setValue and catches only Exception.
			// An OutOfMemoryError raised while the view applies the new scale therefore arrives
			// here and is shown as a message instead of propagating.
			@Override
			public void setValue(Object value) {
				try {
					super.setValue(value);
				} catch (OutOfMemoryError e) {
					JOptionPane.showMessageDialog(AdjustPanel.this, AfeloProperties
							.translate("err-0018"), AfeloProperties
							.translate("err-01-003"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		};
		zoomSpinner = new JSpinner(zoomSpinnerModel);
		// Turns the spinner's whole-number percent into a scale factor (150 becomes 1.5) and
		// repaints the window. While the panel has no top-level ancestor, the resulting exception
		// is swallowed like any other.
		zoomSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				try {
					imageModel.setScale(new Integer(zoomSpinner.getValue().toString())
							.doubleValue() / 100);
					getTopLevelAncestor().repaint();
				} catch (Exception ex) {
				}
			}
		});
		// Fits the image to its parent, then shows the resulting scale in the spinner. When that
		// number changes, the spinner's listener re-applies the scale truncated to a whole
		// percent.
		zoomButton = new ClickableLabel(ImageUtils.getIcon("/images/zoom.png")) {
			@Override
			public void onClick() {
				try {
					imageModel.fitToParent();
					zoomSpinner.setValue(new Integer((int) (imageModel.getScale() * 100)));
				} catch (Exception ex) {
				}
			}
		};
		zoomButton.setToolTipText(AfeloProperties.translate("img-05-0005"));
		panel.add(zoomButton);
		panel.add(zoomSpinner);
		zoomPercentLabel = new JLabel("%", SwingConstants.LEFT);
		zoomPercentLabel.setVisible(false);
		panel.add(zoomPercentLabel);
		zoomPercentLabel.setOpaque(false);
		return panel;
	}

	private JComponent createButtonPanel() {
		// Zero rows means as many as needed, so the six buttons fill three rows of two in the
		// order added.
		JPanel panel = new JPanel(new GridLayout(0, 2));
		panel.setOpaque(false);
		panel.add(createRotateLeftButton());
		panel.add(createRotateRightButton());
		panel.add(createBrighterButton());
		panel.add(createBlackWhiteButton());
		panel.add(createRestoreButton());
		panel.add(createAdvancedButton());
		return panel;
	}

	private JComponent createRotateLeftButton() {
		rotateLeftButton = new ClickableLabel(ImageUtils.getIcon("/images/rotateleft.png")) {
			@Override
			public void onClick() {
				// Clicks on a disabled button do nothing through this check; the other buttons
				// below repeat the same guard and catch-all.
				if (rotateLeftButton.isEnabled()) {
					try {
						controller.rotateLeft();
					} catch (Exception ex) {
					}
				}
			}
		};

		rotateLeftButton.setToolTipText(AfeloProperties.translate("img-05-0006"));
		rotateLeftButton.setOpaque(false);
		return rotateLeftButton;
	}

	private JComponent createRotateRightButton() {
		rotateRightButton = new ClickableLabel(ImageUtils.getIcon("/images/rotateright.png")) {
			@Override
			public void onClick() {
				if (rotateRightButton.isEnabled()) {
					try {
						controller.rotateRight();
					} catch (Exception ex) {
					}
				}
			}
		};

		rotateRightButton.setToolTipText(AfeloProperties
				.translate("img-05-0007"));
		rotateRightButton.setOpaque(false);
		return rotateRightButton;
	}

	private JComponent createBrighterButton() {
		brighterButton = new ClickableLabel(ImageUtils.getIcon("/images/brighter.png")) {
			@Override
			public void onClick() {
				if (brighterButton.isEnabled()) {
					try {
						controller.makeBrighter();
					} catch (Exception ex) {
					}
				}
			}
		};

		brighterButton.setToolTipText(AfeloProperties.translate("img-05-0008"));
		brighterButton.setOpaque(false);
		return brighterButton;
	}

	private JComponent createBlackWhiteButton() {
		blackWhiteButton = new ClickableLabel(ImageUtils.getIcon("/images/black_white.png")) {
			@Override
			public void onClick() {
				if (blackWhiteButton.isEnabled()) {
					try {
						controller.makeBlackAndWhite();
					} catch (Exception ex) {
					}
				}
			}
		};
		blackWhiteButton.setToolTipText(AfeloProperties.translate("img-05-0009"));
		blackWhiteButton.setOpaque(false);
		return blackWhiteButton;
	}

	private JComponent createRestoreButton() {
		restoreButton = new ClickableLabel(ImageUtils.getIcon("/images/restore.png")) {
			@Override
			public void onClick() {
				if (restoreButton.isEnabled()) {
					try {
						controller.reset();
					} catch (Exception ex) {
					}
				}
			}
		};
		restoreButton.setToolTipText(AfeloProperties.translate("img-05-0010"));
		restoreButton.setOpaque(false);

		return restoreButton;
	}

	private JComponent createAdvancedButton() {
		advancedButton = new ClickableLabel(ImageUtils.getIcon("/images/advanced_settings.png")) {
			@Override
			public void onClick() {
				if (advancedButton.isEnabled()) {
					try {
						toggleVisibility();
					} catch (Exception ex) {
					}
				}
			}
		};

		advancedButton.setToolTipText(AfeloProperties
				.translate("img-05-0011"));
		advancedButton.setOpaque(false);

		return advancedButton;
	}

	private JComponent createSliderPanel() {
		// A single column, so each label sits directly above its slider, giving eight rows.
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setOpaque(false);
		panel.add(brightnessLabel = new JLabel(AfeloProperties.translate("img-05-0001"), ImageUtils
				.getIcon("/images/brightness.png"), SwingConstants.LEFT));
		panel.add(createBrightnessSlider());
		panel.add(contrastLabel = new JLabel(AfeloProperties.translate("img-05-0002"), ImageUtils
				.getIcon("/images/contrast.png"), SwingConstants.LEFT));
		panel.add(createContrastSlider());
		panel.add(hueLabel = new JLabel(AfeloProperties.translate("img-05-0003"), ImageUtils
				.getIcon("/images/hue.png"), SwingConstants.LEFT));
		panel.add(createHueSlider());
		panel.add(saturationLabel = new JLabel(AfeloProperties.translate("img-05-0004"),
				ImageUtils.getIcon("/images/saturation.png"), SwingConstants.LEFT));
		panel.add(createSaturationSlider());

		return panel;
	}

	private JComponent createBrightnessSlider() {
		// Range 0..200, with 100 as the neutral start that refresh labels as 100%.
		brightnessSlider = new JSlider(0, 200, 100);
		brightnessSlider.setOpaque(false);
		// Only a mouse release passes the slider's value on, so a whole drag produces one
		// controller update.
		brightnessSlider.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				try {
					controller.setBrightness(brightnessSlider.getValue());
				} catch (Exception ex) {
				}
			}

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

		});
		return brightnessSlider;
	}

	private JComponent createContrastSlider() {
		// Range symmetric around 0, the neutral value that refresh shows as 100%.
		contrastSlider = new JSlider(-126, 126, 0);
		contrastSlider.setOpaque(false);
		contrastSlider.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				try {
					controller.setContrast(contrastSlider.getValue());
				} catch (Exception ex) {
				}
			}

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

		});
		return contrastSlider;
	}

	private JComponent createHueSlider() {
		// Range -100..100 with neutral 0.
		hueSlider = new JSlider(-100, 100, 0);
		hueSlider.setOpaque(false);
		hueSlider.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				try {
					controller.setHue(hueSlider.getValue());
				} catch (Exception ex) {
				}
			}

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

		});
		return hueSlider;
	}

	private JComponent createSaturationSlider() {
		// Same range and neutral value as brightness.
		saturationSlider = new JSlider(0, 200, 100);
		saturationSlider.setOpaque(false);
		saturationSlider.addMouseListener(new MouseListener() {
			public void mouseReleased(MouseEvent e) {
				try {
					controller.setSaturation(saturationSlider.getValue());
				} catch (Exception ex) {
				}
			}

			public void mouseClicked(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

		});
		return saturationSlider;
	}

	public ImageEditState getController() {
		return controller;
	}

	/**
	 * Stores the controller and immediately refreshes the controls from it; a null argument makes
	 * refresh throw a NullPointerException.
	 */
	public void setController(ImageEditState imageState) {
		this.controller = imageState;
		refresh();
	}
}
