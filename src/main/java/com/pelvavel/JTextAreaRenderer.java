/*
 * Draws table cells as a text area; one component is reused for every cell, so each call resets
 * its colours, font and text.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a table cell's text on several lines.
 */
public class JTextAreaRenderer extends JTextArea implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		setFont(table.getFont());
		// A null value shows as an empty cell.
		setText(value == null ? "" : value.toString());
		return this;
	}
}
