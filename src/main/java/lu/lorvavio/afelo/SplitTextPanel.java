/*
 * Builds a panel with a read-only HTML help pane on the left of a split pane, an optional content
 * component on the right and a row of buttons at the bottom right. The constructors all end in the
 * four-argument one, passing an empty string for missing text or name and null for missing content
 * or buttons. The divider starts at 0, so the help pane opens collapsed. setHelpText, setContent
 * and setButtons then swap those parts in the existing layout.
 */
package lu.lorvavio.afelo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class SplitTextPanel extends LayerPanel {
	private String text;
	private JComponent content;
	private JButton[] buttons;
	private JPanel buttonPanel;
	private JPanel southPanel;
	private JEditorPane editorPane;
	private JScrollPane scrollPane;
	private JSplitPane splitPane;
	String tag;

	/**
	 * name becomes the component name, which toString returns.
	 */
	public SplitTextPanel(String name, String text, JComponent content, JButton[] buttonsList) {
		setLayout(new BorderLayout());
		setOpaque(false);
		setForeground(Color.GRAY);
		setName(name);
		this.text = text;
		// The text is read as HTML, and setHelpText later replaces it the same way.
		editorPane = new JEditorPane("text/html", text);
		editorPane.setEditable(false);
		editorPane.setForeground(Color.red);
		scrollPane = new JScrollPane(editorPane);
		splitPane = new JSplitPane();
		splitPane.addComponentListener(new ComponentListener() {
			public void componentResized(ComponentEvent e) {
				// On each resize, the divider is put back at the location last recorded and that
				// location is recorded again, so resizing the panel does not move the divider.
				splitPane.setDividerLocation(splitPane.getLastDividerLocation());
				splitPane.setLastDividerLocation(splitPane.getDividerLocation());
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentShown(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});
		splitPane.setOpaque(false);
		splitPane.setBorder(null);
		splitPane.setDividerSize(5);
		splitPane.setLeftComponent(scrollPane);
		add(BorderLayout.CENTER, splitPane);
		// Must come after the split pane is built, because setContent places the component on its
		// right side. Null content leaves the right side empty.
		setContent(content);
		buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		southPanel = new JPanel(new BorderLayout());
		southPanel.setOpaque(false);
		// Placing the button row EAST inside the south panel pushes the buttons to the right edge.
		southPanel.add(BorderLayout.EAST, buttonPanel);
		add(BorderLayout.SOUTH, southPanel);
		setButtons(buttonsList);
		// A divider at 0 hides the help pane until the user drags it open.
		splitPane.setDividerLocation(0);
		splitPane.revalidate();

	}

	public SplitTextPanel(String name, JComponent content, JButton[] buttonsList) {
		this(name, "", content, buttonsList);
	}

	public SplitTextPanel(String name, String text, JComponent content) {
		this(name, text, content, null);
	}

	public SplitTextPanel(String name, String text, JButton[] buttonsList) {
		this(name, text, null, buttonsList);
	}

	public SplitTextPanel(JComponent content, JButton[] buttonsList) {
		this("", content, buttonsList);
	}

	public SplitTextPanel(String name, JButton[] buttonsList) {
		this(name, "", null, buttonsList);
	}

	public SplitTextPanel(String name, String text) {
		this(name, text, null, null);
	}

	public SplitTextPanel(JComponent content) {
		this(content, null);
	}

	public SplitTextPanel(JButton[] buttonsList) {
		this("", buttonsList);
	}

	public SplitTextPanel(String name) {
		this(name, "", null, null);
	}

	public SplitTextPanel() {
		this("");
	}

	@Override
	public String toString() {
		return getName();
	}

	public JButton[] getButtons() {
		return buttons;
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void setButtons(JButton[] buttonsList) {
		// The old buttons leave the panel first. With a null list they are removed, but the field,
		// and so getButtons, still holds the old array.
		if (buttons != null) {
			for (int i = 0; i < buttons.length; i++) {
				buttonPanel.remove(buttons[i]);
			}
		}
		if (buttonsList != null) {
			buttons = buttonsList;
			for (int i = 0; i < buttonsList.length; i++) {
				buttonsList[i].setOpaque(false);
				buttonPanel.add(buttonsList[i]);
			}
		}
		repaint();
	}

	public JComponent getContent() {
		return content;
	}

	public void setContent(JComponent content) {
		// Null is ignored, keeping any earlier content in place.
		if (content != null) {
			this.content = content;
			splitPane.setRightComponent(content);
		}
		repaint();
	}

	public String getHelpText() {
		return text;
	}

	public void setHelpText(String text) {
		// The divider location is saved before the text change and restored after it, so it stays
		// where the user left it. Caret position 0 scrolls the help back to the top.
		int loc = splitPane.getDividerLocation();
		this.text = text;
		editorPane.setText(text);
		editorPane.setCaretPosition(0);
		splitPane.setDividerLocation(loc);
	}

	public JSplitPane getSplitPane() {
		return splitPane;
	}

	public void setSplitPane(JSplitPane splitPane) {
		// Only replaces the field. The split pane already added to the panel stays in the layout,
		// while later calls such as setContent and setHelpText act on the new one.
		this.splitPane = splitPane;
	}

	public JEditorPane getEditorPane() {
		return editorPane;
	}

	public void setEditorPane(JEditorPane editorPane) {
		// Only replaces the field. The pane already shown stays in the scroll pane, while
		// setHelpText writes to the new one.
		this.editorPane = editorPane;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
