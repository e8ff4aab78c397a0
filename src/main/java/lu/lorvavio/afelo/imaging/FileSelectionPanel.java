/*
 * Lets the user pick image files in three linked parts: a folder tree, the chosen folder's files
 * and the list of files picked so far. Selecting a tree node fills folderFilesModel through
 * FolderTreeHandler. Double-clicks or the > and >> buttons copy entries from there into
 * selectedModel, skipping duplicates, while double-clicks, < and << take them out again.
 * selectedModel drives the count label and whether submitButton is enabled. When actionPerformed
 * runs, it copies the picked files into AfeloProperties as an array and unhooks itself from
 * submitButton.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lu.lorvavio.afelo.AfeloProperties;
import lu.lorvavio.afelo.MultiPage;
import lu.lorvavio.afelo.browser.imaging.FolderTree;
import lu.lorvavio.files.ImageUtils;

/**
 * Panel for choosing image files: a folder tree, the files of the chosen
 * folder and the list of selected files.
 */

public class FileSelectionPanel extends JPanel implements ActionListener {

	private FolderTree folderTree;

	/**
	 * Filled by the tree's selection listener; the source list shows it and the >> button copies
	 * from it.
	 */
	private FolderTreeHandler folderFilesModel;

	private JList sourceList;

	/**
	 * Files picked so far, shared by both lists' handlers, the four buttons and actionPerformed;
	 * it is created in buildSourcePanel, so it is null until then.
	 */
	private DefaultListModel selectedModel;

	private JList selectedList;

	private JLabel countLabel;

	/**
	 * Supplied from outside; this panel only toggles its enabled state and removes itself as its
	 * listener.
	 */
	private JButton submitButton;

	private ImportStepPanel owner;

	/**
	 * FileSelectionPanel
	 * 
	 * @param ownerStep
	 *            ImportStepPanel
	 * @param mainPanel
	 *            MultiPage
	 * @param submitButton
	 *            JButton
	 */
	public FileSelectionPanel(ImportStepPanel ownerStep, MultiPage mainPanel, JButton submitButton) {
		this.owner = ownerStep;
		// Set before buildLayout, because the model listeners created there read submitButton.
		this.submitButton = submitButton;
		buildLayout();
	}

	/**
	 * buildSelectedPanel
	 * 
	 * @return JComponent
	 */
	private JComponent buildSelectedPanel() {
		// Built on selectedModel, so anything the source side adds shows up here at once.
		selectedList = new TooltipList(selectedModel);
		selectedList.setCellRenderer(new FileCellRenderer());
		selectedList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, -1 lets the list put as many cells in a row as its width allows.
		selectedList.setVisibleRowCount(-1);
		selectedList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// A double-click removes every selected entry; the first click of the pair has
				// already selected the clicked cell.
				if (me.getClickCount() > 1) {
					Object[] selection = selectedList.getSelectedValues();
					for (int i = 0; i < selection.length; i++) {
						selectedModel.removeElement(selection[i]);
					}
				}
			}
		});
		// Both buttons act on selectedModel; RemoveButton also follows selectedList's selection to
		// decide whether it is enabled.
		final RemoveButton removeButton = new RemoveButton(selectedList, selectedModel);
		ClearButton clearButton = new ClearButton(selectedModel);
		JScrollPane scroll = new JScrollPane(selectedList);
		JPanel panel = new JPanel(new BorderLayout());
		countLabel = new JLabel(AfeloProperties.translate("img-01-0013"));
		// A second listener on selectedModel, next to the one that enables submitButton, keeps the
		// heading in step; unlike that one it also reacts to contentsChanged.
		selectedModel.addListDataListener(new ListDataListener() {

			public void intervalAdded(ListDataEvent arg0) {
				updateCountLabel();
			}

			public void intervalRemoved(ListDataEvent arg0) {
				updateCountLabel();
			}

			public void contentsChanged(ListDataEvent arg0) {
				updateCountLabel();
			}
		});
		panel.add(BorderLayout.NORTH, countLabel);
		panel.add(BorderLayout.CENTER, scroll);

		JPanel buttons = new JPanel();

		DropDownButton viewButton = new DropDownButton();
		viewButton.addItem(ImageUtils.getIcon("/icons/16x16/preview.png"), AfeloProperties.translate("img-01-0018"));
		viewButton.addItem(ImageUtils.getIcon("/icons/16x16/listview.png"), AfeloProperties.translate("img-01-0016"));
		viewButton.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (selectedList.getCellRenderer() instanceof FileCellRenderer) {
					FileCellRenderer renderer = (FileCellRenderer) selectedList.getCellRenderer();
					// Items are told apart by their translated text: the preview entry turns on
					// thumbnails with wrapping, and any other entry switches to a vertical list of
					// small type icons with names.
					if (event.getSource().equals(AfeloProperties.translate("img-01-0018"))) {
						selectedList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
						selectedList.setVisibleRowCount(-1);
						renderer.setThumbnailMode(true);
					} else {
						selectedList.setLayoutOrientation(JList.VERTICAL);

						renderer.setThumbnailMode(false);
					}

				}
			}
		});
		buttons.add(viewButton);
		buttons.add(removeButton);
		buttons.add(clearButton);

		panel.add(BorderLayout.SOUTH, buttons);

		return panel;
	}

	/**
	 * updateCountLabel
	 */
	private void updateCountLabel() {
		// The count is appended only from two files up. Example: 0 or 1 file shows just the
		// img-01-0013 text, while 3 files append img-01-0014 filled in with 3.
		if (selectedModel != null && selectedModel.size() > 1) {
			countLabel.setText(AfeloProperties.translate("img-01-0013") + " "
					+ AfeloProperties.translate("img-01-0014", new Object[] { new Integer(selectedModel.size()) }));
		} else {
			countLabel.setText(AfeloProperties.translate("img-01-0013"));
		}
	}

	/**
	 * buildSourcePanel
	 * 
	 * @return JComponent
	 */
	private JComponent buildSourcePanel() {
		// The list shows folderFilesModel, which the tree's selection listener fills, so buildTreePanel
		// must run first.
		sourceList = new JList(folderFilesModel);
		sourceList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		sourceList.setVisibleRowCount(-1);
		sourceList.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent me) {
				// Adds each selected entry not yet in selectedModel, so no file is listed twice;
				// the field is read at click time, after it has been created below.
				if (me.getClickCount() > 1) {
					Object[] selection = sourceList.getSelectedValues();
					for (int i = 0; i < selection.length; i++) {
						if (!selectedModel.contains(selection[i])) {
							selectedModel.addElement(selection[i]);
						}
					}
				}
			}
		});
		sourceList.setCellRenderer(new FileCellRenderer());
		// Created here rather than in buildSelectedPanel, which runs later and needs the model for
		// its list and buttons.
		selectedModel = new DefaultListModel();
		selectedModel.addListDataListener(new ListDataListener() {

			public void contentsChanged(ListDataEvent arg0) {
			}

			public void intervalAdded(ListDataEvent arg0) {
				// On each add or remove, submitButton is enabled while at least one file is
				// picked; contentsChanged leaves it alone.
				submitButton.setEnabled(selectedModel.size() > 0);
			}

			public void intervalRemoved(ListDataEvent arg0) {
				submitButton.setEnabled(selectedModel.size() > 0);
			}
		});
		JScrollPane scroll = new JScrollPane(sourceList);
		// folderFilesModel is passed as the DefaultListModel that AddAllButton copies from.
		AddAllButton addAllButton = new AddAllButton(folderFilesModel, selectedModel);
		AddButton addButton = new AddButton(sourceList, selectedModel);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(BorderLayout.NORTH, new JLabel(AfeloProperties.translate("img-01-0012")));
		panel.add(BorderLayout.CENTER, scroll);

		JPanel buttons = new JPanel();

		DropDownButton viewButton = new DropDownButton();
		viewButton.addItem(ImageUtils.getIcon("/icons/16x16/preview.png"), AfeloProperties.translate("img-01-0018"));
		viewButton.addItem(ImageUtils.getIcon("/icons/16x16/listview.png"), AfeloProperties.translate("img-01-0016"));
		viewButton.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				if (sourceList.getCellRenderer() instanceof FileCellRenderer) {
					FileCellRenderer renderer = (FileCellRenderer) sourceList.getCellRenderer();
					if (event.getSource().equals(AfeloProperties.translate("img-01-0018"))) {
						sourceList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
						sourceList.setVisibleRowCount(-1);
						renderer.setThumbnailMode(true);
					} else {
						sourceList.setLayoutOrientation(JList.VERTICAL);

						renderer.setThumbnailMode(false);
					}
				}
			}
		});
		buttons.add(viewButton);
		buttons.add(addAllButton);
		buttons.add(addButton);

		panel.add(BorderLayout.SOUTH, buttons);

		return panel;
	}

	/**
	 * buildTreePanel
	 * 
	 * @return JComponent
	 */
	private JComponent buildTreePanel() {
		folderTree = new FolderTree();
		folderFilesModel = new FolderTreeHandler();
		// Selecting a folder notifies folderFilesModel, which then fills the source list.
		folderTree.addTreeSelectionListener(folderFilesModel);
		return new JScrollPane(folderTree);
	}

	/**
	 * buildLayout
	 */
	public void buildLayout() {
		// The order matters. buildTreePanel creates folderFilesModel for buildSourcePanel, which in turn
		// creates selectedModel for buildSelectedPanel.
		JComponent treepanel = buildTreePanel();
		JComponent sourcepanel = buildSourcePanel();
		JComponent selectedpanel = buildSelectedPanel();
		JSplitPane mainSplit = new JSplitPane();
		JSplitPane folderSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		folderSplit.setTopComponent(treepanel);
		folderSplit.setBottomComponent(sourcepanel);
		// Divider positions are in pixels: 140 from the top for the tree, and 400 from the left
		// for the folder side.
		folderSplit.setDividerLocation(140);
		JPanel combinePanel = new JPanel(new BorderLayout());
		combinePanel.add(BorderLayout.NORTH, new JLabel(AfeloProperties.translate("img-01-0011")));
		combinePanel.add(BorderLayout.CENTER, folderSplit);
		mainSplit.setLeftComponent(combinePanel);
		mainSplit.setRightComponent(selectedpanel);
		mainSplit.setDividerLocation(400);
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, mainSplit);
	}

	/**
	 * actionPerformed
	 * 
	 * @param e
	 *            ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Copies the picked files in their list order, casting each entry to File.
		File[] selection = new File[selectedModel.size()];
		for (int i = 0; i < selection.length; i++) {
			selection[i] = (File) selectedModel.get(i);
		}
		AfeloProperties.getInstance().setSelectedFiles(selection);
		// Unhooking makes the hand-over happen once: a later press does not store the selection
		// again unless this panel is added back as a listener.
		submitButton.removeActionListener(this);
	}

	/**
	 * RemoveButton
	 */
	private class RemoveButton extends JButton implements ActionListener, ListSelectionListener {

		private JList sourceList;

		private DefaultListModel targetModel;

		/**
		 * RemoveButton
		 * 
		 * @param sourceList
		 *            JList
		 * @param targetModel
		 *            DefaultListModel
		 */
		public RemoveButton(JList sourceList, DefaultListModel targetModel) {
			super("<");
			setToolTipText(AfeloProperties.translate("img-01-0023"));
			this.sourceList = sourceList;
			this.targetModel = targetModel;
			addActionListener(this);
			sourceList.addListSelectionListener(this);
			// Starts disabled when nothing is selected; valueChanged keeps it in step afterwards.
			setEnabled((sourceList.getSelectedValues()).length > 0);
		}

		/**
		 * actionPerformed
		 * 
		 * @param ae
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent ae) {
			Object[] selection = sourceList.getSelectedValues();
			for (int i = 0; i < selection.length; i++) {
				// removeElement drops the first equal entry, which is the only one as long as
				// entries come in through this panel's add paths, since they skip duplicates.
				targetModel.removeElement(selection[i]);
			}
		}

		/**
		 * valueChanged
		 * 
		 * @param e
		 *            ListSelectionEvent
		 */
		public void valueChanged(ListSelectionEvent e) {
			setEnabled((sourceList.getSelectedValues()).length > 0);
		}
	}

	/**
	 * AddAllButton
	 */
	private class AddAllButton extends JButton implements ActionListener, ListDataListener {

		/**
		 * Adds every entry of the current folder that is not chosen yet, on the event thread after
		 * the press, so a folder chosen meanwhile waits until all are added. It is enabled while
		 * the folder list has entries.
		 */
		private DefaultListModel sourceModel;

		private DefaultListModel targetModel;

		/**
		 * AddAllButton
		 * 
		 * @param sourceModel
		 *            DefaultListModel
		 * @param targetModel
		 *            DefaultListModel
		 */
		public AddAllButton(DefaultListModel sourceModel, DefaultListModel targetModel) {
			super(">>");
			setToolTipText(AfeloProperties.translate("img-01-0020"));
			this.sourceModel = sourceModel;
			this.targetModel = targetModel;
			sourceModel.addListDataListener(this);
			// The initial state comes from the model's current size, because no event has fired
			// yet.
			setEnabled(sourceModel.size() > 0);
			addActionListener(this);
		}

		/**
		 * actionPerformed
		 * 
		 * @param ae
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent ae) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (int i = 0; i < sourceModel.size(); i++) {
						if (!targetModel.contains(sourceModel.elementAt(i))) {
							targetModel.addElement(sourceModel.elementAt(i));
						}
					}
				}
			});
		}

		/**
		 * contentsChanged
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void contentsChanged(ListDataEvent e) {
		}

		/**
		 * intervalAdded
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void intervalAdded(ListDataEvent e) {
			setEnabled(sourceModel.size() > 0);
		}

		/**
		 * intervalRemoved
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void intervalRemoved(ListDataEvent e) {
			setEnabled(sourceModel.size() > 0);
		}
	}

	/**
	 * AddButton
	 */
	private class AddButton extends JButton implements ActionListener, ListSelectionListener {

		/**
		 * Adds the selected folder entries that are not chosen yet, on the event thread after the
		 * press. It is enabled only while something is selected.
		 */
		private JList sourceList;

		private DefaultListModel targetModel;

		/**
		 * AddButton
		 * 
		 * @param sourceList
		 *            JList
		 * @param targetModel
		 *            DefaultListModel
		 */
		public AddButton(JList sourceList, DefaultListModel targetModel) {
			super(">");
			setToolTipText(AfeloProperties.translate("img-01-0021"));
			this.sourceList = sourceList;
			this.targetModel = targetModel;
			sourceList.addListSelectionListener(this);
			setEnabled((sourceList.getSelectedValues()).length > 0);
			addActionListener(this);
		}

		/**
		 * actionPerformed
		 * 
		 * @param ae
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent ae) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The selection is read when the task runs, not at the moment of the press.
					Object[] selection = sourceList.getSelectedValues();
					for (int i = 0; i < selection.length; i++) {
						if (!targetModel.contains(selection[i])) {
							targetModel.addElement(selection[i]);
						}
					}
				}
			});
		}

		/**
		 * valueChanged
		 * 
		 * @param e
		 *            ListSelectionEvent
		 */
		public void valueChanged(ListSelectionEvent e) {
			setEnabled((sourceList.getSelectedValues()).length > 0);
		}
	}

	/**
	 * TooltipList
	 */
	private class TooltipList extends JList {

		private JToolTip tooltip;
		private Point tooltipPoint;

		/**
		 * TooltipList
		 * 
		 * @param model
		 *            DefaultListModel
		 */
		public TooltipList(DefaultListModel model) {
			super(model);
		}

		/**
		 * createToolTip
		 * 
		 * @return JToolTip
		 */
		public JToolTip createToolTip() {
			// A new tooltip discards the position kept for the previous one.
			tooltipPoint = null;
			tooltip = super.createToolTip();
			return tooltip;
		}

		/**
		 * getToolTipLocation
		 * 
		 * @param event
		 *            MouseEvent
		 * @return Point
		 */
		public Point getToolTipLocation(MouseEvent event) {
			if (tooltip != null) {
				if (tooltipPoint == null) {
					// The position is computed once per tooltip, and only when the tooltip would
					// run past the list's right edge; it is then right-aligned 3 pixels inside the
					// edge and 18 pixels below the pointer. Example: list 300 wide, tooltip 120,
					// pointer x 250: 250 + 120 > 300, so x = 177. Otherwise null is returned,
					// Swing places the tooltip itself, and the check runs again on the next call.
					if (event.getX() + tooltip.getWidth() > getWidth()) {
						int x = getWidth() - tooltip.getWidth() - 3;
						tooltipPoint = new Point(x, event.getY() + 18);
					}
				}
			}
			return tooltipPoint;
		}
	}

	/**
	 * ClearButton
	 */
	private class ClearButton extends JButton implements ActionListener, ListDataListener {

		private DefaultListModel model;

		/**
		 * ClearButton
		 * 
		 * @param model
		 *            DefaultListModel
		 */
		public ClearButton(DefaultListModel model) {
			super("<<");
			setToolTipText(AfeloProperties.translate("img-01-0022"));
			this.model = model;
			addActionListener(this);
			model.addListDataListener(this);
			setEnabled(model.size() > 0);
		}

		/**
		 * actionPerformed
		 * 
		 * @param e
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// clear fires intervalRemoved when the model had entries, which disables this button
			// and submitButton and resets the count label.
			model.clear();
		}

		/**
		 * contentsChanged
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void contentsChanged(ListDataEvent e) {
		}

		/**
		 * intervalAdded
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void intervalAdded(ListDataEvent e) {
			setEnabled(model.size() > 0);
		}

		/**
		 * intervalRemoved
		 * 
		 * @param e
		 *            ListDataEvent
		 */
		public void intervalRemoved(ListDataEvent e) {
			setEnabled(model.size() > 0);
		}
	}

	/**
	 * getSelectedModel
	 * 
	 * @return DefaultListModel
	 */
	public DefaultListModel getSelectedModel() {
		return selectedModel;
	}

	/**
	 * setSelectedModel
	 * 
	 * @param selectedModel
	 *            DefaultListModel
	 */
	public void setSelectedModel(DefaultListModel selectedModel) {
		// Only the field changes: selectedList and the buttons stay bound to the model they were
		// built with, while the double-click handlers, the listeners' size checks and
		// actionPerformed read the new one.
		this.selectedModel = selectedModel;
	}
}
