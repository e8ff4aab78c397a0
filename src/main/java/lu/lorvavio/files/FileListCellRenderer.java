/*
 * Renders every list entry as a left-aligned label with the same folder icon, coloured from the
 * current look and feel's list defaults. The constructor reads those colours and the focus border
 * once. Each render call then reconfigures this single label from the value's text and the
 * selection state.
 */
package lu.lorvavio.files;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;

import lu.lorvavio.afelo.ResourceLoader;

/**
 * Cell renderer that draws a folder icon next to each entry of a file list.
 */
public class FileListCellRenderer extends JLabel implements ListCellRenderer {

	private Color selectedBackground;
	private Color selectedForeground;
	private Color background;
	private Color	foreground;
	private Border focusBorder;

	public FileListCellRenderer()  {
		super(new ImageIcon(ResourceLoader.getResourceUrl("/icons/16x16/folder.png")),JLabel.LEFT);
		// JLabel paints no background unless opaque, so the selection colour would not show
		// without this.
		setOpaque(true);
		UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
		focusBorder = defaults.getBorder("List.focusCellHighlightBorder");
		selectedBackground = defaults.getColor("List.selectionBackground");
		selectedForeground = defaults.getColor("List.selectionForeground");
		background = defaults.getColor("List.background");
		foreground = defaults.getColor("List.foreground");
	}
	
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// A null value throws here.
		setText(value.toString());
		setBackground(isSelected ? selectedBackground : background);
		setForeground(isSelected ? selectedForeground : foreground);
		// The border follows selection only; cellHasFocus is not consulted.
		if(isSelected) {
			setBorder(focusBorder);
		}
		else {
			setBorder(null);
		}
		// The same instance serves every cell, so the list must paint it before the next call
		// reconfigures it.
		return this;
	}
	
}
