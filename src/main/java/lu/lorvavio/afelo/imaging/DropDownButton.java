/*
 * Builds a split button: a main button showing the current choice's icon beside a small arrow
 * button, and both open one shared popup of icon items. Pressing either button toggles the popup
 * below the main button. Picking an item copies its icon onto the main button and passes its value
 * to the registered selection listeners as the source of a ListSelectionEvent. Items must be added
 * with addItem before the menu has anything to show.
 */
package lu.lorvavio.afelo.imaging;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import lu.lorvavio.files.FileUtils;
import lu.lorvavio.files.ImageUtils;

public class DropDownButton extends JPanel implements MouseListener,
		ActionListener {

	/**
	 * Menu entry that keeps the caller's value so that a pick can report it; the label comes from
	 * val.toString(), so a null value fails at construction.
	 */
	private class IconMenuItem extends JMenuItem {

		private Object value;

		public IconMenuItem(Icon ic, Object val) {
			super(val.toString(), ic);
			value = val;
		}
	}

	private JButton mainButton;

	private JButton arrowButton;

	private JPopupMenu popupMenu;

	private ArrayList<ListSelectionListener> selectionListeners;

	public DropDownButton() {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buildUi();
	}

	private void buildUi() {
		mainButton = new JButton();
		mainButton.setMargin(new Insets(mainButton.getMargin().top, 2,
				mainButton.getMargin().bottom, 2));
		mainButton.addMouseListener(this);
		arrowButton = new JButton(ImageUtils
				.getIcon("/icons/16x16/pulldown_arrow.png"));
		// Copies mainButton's vertical margins so both buttons share the same height insets, while
		// the side margins of each are narrowed to 2 pixels.
		arrowButton.setMargin(new Insets(mainButton.getMargin().top, 2,
				mainButton.getMargin().bottom, 2));
		arrowButton.addMouseListener(this);

		add(mainButton);
		add(arrowButton);

		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent arg0) {
				// Hide the menu explicitly on cancel, except on Mac.
				if (!FileUtils.isMac()) {
					// Deferred with invokeLater so that the hide runs after the current event has
					// been dispatched.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							popupMenu.setVisible(false);
						}
					});
				}
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

		});
	}

	public void addItem(Icon ic, Object val) {
		IconMenuItem mi = new IconMenuItem(ic, val);
		mi.addActionListener(this);
		popupMenu.add(mi);

		// The first item added with a non-null icon sets the main button's face; later items leave
		// it unchanged until the user picks one.
		if (mainButton.getIcon() == null) {
			mainButton.setIcon(ic);
		}
	}

	private void fireSelectionChanged(Object val) {
		if (selectionListeners != null) {
			// The picked value travels as the event source with both indices set to 0, so
			// listeners must read getSource() rather than the indices.
			ListSelectionEvent e = new ListSelectionEvent(val, 0, 0, false);
			for (ListSelectionListener l : selectionListeners) {
				l.valueChanged(e);
			}
		}
	}

	public void addSelectionListener(ListSelectionListener l) {
		// The listener list is created on first registration, and adding the same listener twice
		// keeps a single entry.
		if (selectionListeners == null) {
			selectionListeners = new ArrayList<ListSelectionListener>();
		}
		if (!selectionListeners.contains(l)) {
			selectionListeners.add(l);
		}
	}

	public void removeSelectionListener(ListSelectionListener l) {
		if (selectionListeners != null) {
			selectionListeners.remove(l);
		}
	}

	public void actionPerformed(ActionEvent arg0) {
		// Only menu items are handled here; the main and arrow buttons are wired through the mouse
		// listener instead.
		if (arg0.getSource() instanceof IconMenuItem) {
			IconMenuItem mi = (IconMenuItem) arg0.getSource();
			mainButton.setIcon(mi.getIcon());
			fireSelectionChanged(mi.value);
		}
	}

	/**
	 * @details Not used.
	 */
	 
	public void mouseClicked(MouseEvent me) {
	}

	/**
	 * @details Shows the popup menu, or hides it if already visible.
	 */
	 
	public void mousePressed(MouseEvent me) {
		if (!popupMenu.isVisible()) {
			// Coordinates are relative to this panel, so the popup opens at the main button's left
			// edge, just under its bottom.
			popupMenu.show(this, mainButton.getLocation().x, mainButton
					.getLocation().y
					+ mainButton.getHeight());
		} else {
			popupMenu.setVisible(false);
		}
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

}
