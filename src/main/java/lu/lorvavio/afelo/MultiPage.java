/*
 * Steps the user through SplitTextPanel steps one at a time. Pages are added first, populate
 * builds the header and shows step 0, and next, previous or showPage swap the step in the centre
 * panel. currentIndex is the shared state, and getCurrentPage reads pages at it, so it throws
 * while no step is shown. reset hides the step, forgets every page and fires index 0 to close the
 * wizard.
 */
package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lu.lorvavio.files.GraphicsUtils;

/**
 * A step wizard: the step bar and the step title above the current step. Leaving a step calls its
 * onHide, showing one its onShow.
 */
public class MultiPage extends BasePanel {

	private Afelo app;
	private ArrayList<SplitTextPanel> pages = new ArrayList<SplitTextPanel>();
	/**
	 * -1 while no step is shown.
	 */
	private int currentIndex = -1;
	private JLabel titleLabel;
	private JPanel center;

	public MultiPage(Afelo app) {
		this.app = app;
		titleLabel = new JLabel();
		titleLabel.setFont(new Font("Arial", Font.BOLD, 24));
		titleLabel.setForeground(Color.GRAY);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(10, 50, 10, 50));
	}

	public void addPage(SplitTextPanel page) {
		pages.add(page);
	}

	/**
	 * Builds the wizard and shows step 1.
	 */
	@Override
	public void populate() {
		LayerPanel header = new LayerPanel();
		header.setLayout(new BorderLayout());
		header.add(BorderLayout.NORTH, GraphicsUtils.createVerticalSpacer(50));
		header.add(BorderLayout.CENTER, titleLabel);
		// The LayerPanel paints this view over the header, behind the title label.
		header.addView(new TimelineView(0, 5, 0, 40, this));
		center = new JPanel(new BorderLayout());
		center.setOpaque(false);
		center.add(BorderLayout.NORTH, header);
		add(BorderLayout.CENTER, center);
		// With no pages added this returns at once, and currentIndex stays -1.
		showPage(0);
	}

	/**
	 * An index outside the pages is ignored.
	 */
	public void showPage(int index) {
		// This bound makes next on the last step and previous on the first step do nothing: with 3
		// steps, next from index 2 asks for 3 and returns.
		if (index < 0 || index >= pages.size()) {
			return;
		}
		// onHide runs and the old step is removed before currentIndex moves, because
		// getCurrentPage reads that index.
		if (currentIndex >= 0) {
			getCurrentPage().onHide();
			center.remove(getCurrentPage());
		}
		currentIndex = index;
		center.add(BorderLayout.CENTER, getCurrentPage());
		getCurrentPage().onShow();
		// revalidate lays out the step just added; repaint clears the old step from the screen.
		revalidate();
		repaint();
	}

	public void next() {
		showPage(currentIndex + 1);
	}

	public void previous() {
		showPage(currentIndex - 1);
	}

	public Action nextAction(String name) {
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				next();
			}
		};
	}

	public Action previousAction(String name) {
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				previous();
			}
		};
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
	}

	/**
	 * Closes the wizard and drops its pages.
	 */
	public void reset() {
		// Only a wizard that is showing a step has its center panel in place; removing center
		// takes the header and the step away together.
		if (currentIndex >= 0) {
			getCurrentPage().onHide();
			remove(center);
		}
		currentIndex = -1;
		pages.clear();
		// fireEvent runs onClose and then the listeners after pages are already empty. Clearing
		// afterwards means a later reset reaches none of them.
		fireEvent(new IndexedItem(this, 0));
		clearListeners();
	}

	public Afelo getApp() {
		return app;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Throws while currentIndex is -1, so call it only after a step is shown.
	 */
	public SplitTextPanel getCurrentPage() {
		return pages.get(currentIndex);
	}

	public int getPageCount() {
		return pages.size();
	}

	public SplitTextPanel getPage(int index) {
		return pages.get(index);
	}
}
