/*
 * Runs the first step of the image import: an option screen offers a single image, a folder or a
 * hand-made selection. Each option swaps the content area, relabels the action button and decides
 * whether Next also notifies the selection panel. For the single-image and folder options, Next
 * stores the chosen files through AfeloProperties' selected files and then calls host.next(). The
 * action button works as Back from any sub-view and as a wizard reset on the option screen. The
 * constructor's order matters, because the listeners and the selection panel both need nextButton
 * to exist first.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.ClickableLabel;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.SplitTextPanel;
import lu.lorvavio.files.GraphicsUtils;
import lu.lorvavio.files.ImageUtils;

/**
 * @ingroup Importing
 * @class ImportStepPanel
 * @brief First step panel of image importation process.
 * @details Lets the user choose a single image, a folder or a selection of
 * images.
 */
 
public class ImportStepPanel extends SplitTextPanel {

	/**
	 * Wizard container that receives title changes and the next() or reset() calls that move on or
	 * restart.
	 */
	private MultiPage host;

	private JButton nextButton, actionButton;

	/**
	 * Shared browser for both the single-image and folder options; its file mode flag decides
	 * whether Next takes one selected file or the whole list.
	 */
	private FileBrowserPanel fileList;

	/**
	 * Panel for picking a set of images; it is also an ActionListener that stays on Next only
	 * while the selection option is active.
	 */
	private FileSelectionPanel selectionAction;

	public ImportStepPanel(MultiPage n) {
		super(AfeloProperties.translate("img-step-01"));
		host = n;
		setContent(createContentPanel());
		setButtons(createButtons());
		// setupListeners must follow createButtons because its listeners write to nextButton, and
		// selectionAction is built last because it is handed that button.
		setupListeners();
		selectionAction = new FileSelectionPanel(this, n, nextButton);
	}

	/**
	 * @details Displays a dialog containing an error message.
	 */
	 
	public void showError(String s) {
		// The translated prefix is followed directly by s inside an HTML wrapper, so any markup in
		// s is rendered.
		JOptionPane.showMessageDialog(null, "<html>"
				+ AfeloProperties.translate("err-0028") + s + "</html>",
				AfeloProperties.translate("err-01-001"),
				JOptionPane.WARNING_MESSAGE);
	}

	private void setupListeners() {
		fileList = new FileBrowserPanel(null);

		fileList.getFileList().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						if (fileList.getFileMode()) {
							nextButton.setEnabled(fileList.getFileList()
									.getSelectedValue() != null);
						}
					}
				});

		fileList.getFileList().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (fileList.getFileMode()) {
					// A double-click in single-file mode stores the selected file and advances at
					// once, skipping the Next button.
					if (e.getClickCount() > 1
							&& fileList.getFileList().getSelectedValue() != null) {
						File f = (File) fileList.getFileList()
								.getSelectedValue();
						AfeloProperties.getInstance().setSelectedFiles(
								new File[] { f });
						host.next();
					}
				}
			}
		});

		fileList.getFileListModel().addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent arg0) {
				// In folder mode, Next is enabled whenever the list holds at least one file. In
				// single-file mode, every model change disables it until the selection listener
				// above enables it again.
				nextButton.setEnabled(!fileList.getFileMode()
						&& fileList.getFileListModel().size() > 0);
			}

			public void intervalRemoved(ListDataEvent arg0) {
				nextButton.setEnabled(!fileList.getFileMode()
						&& fileList.getFileListModel().size() > 0);
			}

			public void contentsChanged(ListDataEvent arg0) {
				nextButton.setEnabled(!fileList.getFileMode()
						&& fileList.getFileListModel().size() > 0);
			}
		});

		fileList.getFileList().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (fileList.getFileMode()) {
					// Pressing Enter on a selected entry in single-file mode commits it the same
					// way a double-click does.
					if (e.getKeyChar() == '\n'
							&& fileList.getFileList().getSelectedValue() != null) {
						File f = (File) fileList.getFileList()
								.getSelectedValue();
						AfeloProperties.getInstance().setSelectedFiles(
								new File[] { f });
						host.next();
					}
				}
			}
		});

	}

	/**
	 * @details Called when panel is shown in the MultiPage main frame.
	 * Sets the title and disables the next button.
	 */
	 
	@Override
	public void onShow() {
		host.setTitle(AfeloProperties.translate("img-title-01a"));
		if (nextButton != null) {
			nextButton.setEnabled(false);
		}
	}

	/**
	 * @details Called when panel is hidden in the MultiPage main frame.
	 * Restores the initial content.
	 */
	 
	@Override
	public void onHide() {
		// Rebuilding the option panel means a return to this step starts at the three choices
		// instead of the last browser view.
		setContent(createContentPanel());
	}

	private JButton[] createButtons() {
		nextButton = new JButton(AfeloProperties.translate("b-0001"));
		nextButton.setToolTipText(AfeloProperties.translate("img-01-0008"));
		nextButton.setEnabled(false);
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When the selection panel is showing, the file list is not read here; that
				// content is handled by selectionAction, which the selection option attaches to
				// this button.
				if (getContent() == fileList) {
					// Fill the list of selected files
					File[] files;
					if (!fileList.getFileMode()) {
						// Folder mode: every element of the model becomes a selected file, e.g. a
						// model of 4 files gives a 4-element array in model order.
						files = new File[fileList.getFileListModel().size()];
						for (int i = 0; i < files.length; i++) {
							files[i] = (File) fileList.getFileListModel()
									.elementAt(i);
						}
					} else {
						// Single-file mode: Next is enabled only while a value is selected, so
						// this array holds that one file.
						files = new File[] { (File) fileList.getFileList()
								.getSelectedValue() };
					}

					AfeloProperties.getInstance().setSelectedFiles(files);
				}
				host.next();
			}
		});
		actionButton = new JButton(AfeloProperties.translate("b-0008"));
		actionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// From the browser or the selection panel, this button acts as Back and restores
				// the option screen and its labels; on the option screen itself, it resets the
				// whole wizard through host.reset().
				if (getContent() == fileList
						|| getContent() instanceof FileSelectionPanel) {
					setContent(createContentPanel());
					nextButton.setEnabled(false);
					actionButton.setText(AfeloProperties.translate("b-0008"));
					actionButton.setToolTipText(AfeloProperties
							.translate("img-01-0009"));
					host.setTitle(AfeloProperties.translate("img-title-01a"));
				} else {
					host.reset();
				}
			}
		});

		actionButton.setToolTipText(AfeloProperties.translate("img-01-0009"));

		return new JButton[] { actionButton, nextButton };
	}

	@Override
	public void setContent(JComponent c) {
		super.setContent(c);
		// The divider is set to 0 on every content change, so each new view opens with the split
		// pane collapsed to that end.
		getSplitPane().setDividerLocation(0);
	}

	private JComponent createContentPanel() {

		// Help text is reset here, so the constructor, the Back button and onHide all bring back
		// the option screen's help.
		setHelpText(AfeloProperties.translate("img-01-help-01"));
		Font labelfont = new Font("Arial", Font.PLAIN, 18);

		ClickableLabel singleImageOption = createSingleImageOption(labelfont);
		ClickableLabel folderOption = createFolderOption(labelfont);
		ClickableLabel selectionOption = createSelectionOption(labelfont);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		// Six rows with the column count derived: the three options fill the top three cells of
		// one column, each cell a sixth of the grid's height.
		JPanel northgrid = new JPanel(new GridLayout(6, 0));
		northgrid.setOpaque(false);
		northgrid.add(singleImageOption);
		northgrid.add(folderOption);
		northgrid.add(selectionOption);

		JScrollPane scrollPane = new JScrollPane(northgrid);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(null);
		scrollPane
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		FlowLayout flow = new FlowLayout();
		flow.setAlignment(FlowLayout.LEFT);
		JPanel bottomgrid = new JPanel(flow);
		bottomgrid.setOpaque(false);
		bottomgrid.add(scrollPane);

		contentPanel.add(BorderLayout.CENTER, bottomgrid);
		contentPanel.add(BorderLayout.NORTH,
				GraphicsUtils.createVerticalSpacer(10));
		contentPanel.add(BorderLayout.WEST,
				GraphicsUtils.createHorizontalSpacer(50));
		return contentPanel;
	}

	private ClickableLabel createSingleImageOption(Font labelfont) {
		ClickableLabel singleImageOption = new ClickableLabel(ImageUtils
				.getIcon("/images/image_single.png"), "<html>"
				+ AfeloProperties.translate("img-01-0028") + "</html>",
				Color.BLACK, Color.GRAY, labelfont) {
			@Override
			public void onClick() {

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				fileList.applyFileMode(true);
				setContent(fileList);
				host.setTitle(AfeloProperties.translate("img-title-01c"));
				actionButton
						.setText(AfeloProperties.translate("b-0002"));
				actionButton.setToolTipText(AfeloProperties
						.translate("img-01-0010"));
				setHelpText(AfeloProperties.translate("img-01-help-03"));

				setCursor(Cursor.getDefaultCursor());

				// Detaches the selection handler so that Next only stores the browser's file; the
				// enabled state reflects whether an entry is already selected.
				nextButton.removeActionListener(selectionAction);
				nextButton.setEnabled(fileList.getFileList().getSelectedValue() != null);
			}
		};
		singleImageOption.setOpaque(false);
		singleImageOption.setHorizontalAlignment(JLabel.LEFT);
		singleImageOption.setIconTextGap(20);
		return singleImageOption;
	}

	private ClickableLabel createSelectionOption(Font labelfont) {
		ClickableLabel selectionOption = new ClickableLabel(ImageUtils
				.getIcon("/images/image_selection.png"), "<html>"
				+ AfeloProperties.translate("img-01-0002") + "</html>",
				Color.BLACK, Color.GRAY, labelfont) {
			@Override
			public void onClick() {

				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				setContent(selectionAction);
				host.setTitle(AfeloProperties.translate("img-title-01a"));
				actionButton
						.setText(AfeloProperties.translate("b-0002"));
				actionButton.setToolTipText(AfeloProperties
						.translate("img-01-0010"));
				setHelpText(AfeloProperties.translate("img-01-help-04"));

				setCursor(Cursor.getDefaultCursor());

				// The selection handler is attached once and stays attached to Next until the
				// single-image or folder option removes it.
				nextButton.removeActionListener(selectionAction);
				nextButton.addActionListener(selectionAction);
				// selectionAction is built once, so items chosen on an earlier visit make Next
				// usable right away.
				nextButton.setEnabled(selectionAction.getSelectedModel().size() > 0);

			}

		};
		selectionOption.setIconTextGap(20);
		selectionOption.setOpaque(false);
		selectionOption.setHorizontalAlignment(JLabel.LEFT);
		return selectionOption;
	}

	private ClickableLabel createFolderOption(Font labelfont) {
		ClickableLabel folderOption = new ClickableLabel(ImageUtils
				.getIcon("/images/image_folder.png"),
				"<html>" + AfeloProperties.translate("img-01-0001")
						+ "<br></html>", Color.BLACK, Color.GRAY, labelfont) {
			@Override
			public void onClick() {

				// Folder mode: Next's enabled state is left as it is here and is next updated by
				// the file list model's data events.
				fileList.applyFileMode(false);
				setContent(fileList);
				host.setTitle(AfeloProperties.translate("img-title-01a"));
				actionButton
						.setText(AfeloProperties.translate("b-0002"));
				actionButton.setToolTipText(AfeloProperties
						.translate("img-01-0010"));
				setHelpText(AfeloProperties.translate("img-01-help-02"));
				nextButton.removeActionListener(selectionAction);
			}

		};
		folderOption.setIconTextGap(20);
		folderOption.setOpaque(false);
		folderOption.setHorizontalAlignment(JLabel.LEFT);
		return folderOption;
	}

}
