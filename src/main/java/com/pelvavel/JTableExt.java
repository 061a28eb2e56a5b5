/*
 * Shows an array of objects in a JTable, one row per object and one column per public field of a
 * given class, with a filter header from the coderazzi TableFilter library attached. Subclasses
 * implement updateTable and feed data through updateModel, which installs a JTableExtModel on the
 * first call and afterwards only swaps the item array. The model reads every cell by reflection
 * through Class.getFields, so column order is whatever order that call returns. setCellRenderer
 * and setTextAreaColumnModel change how one column's cells and its filter choices are drawn.
 */
package com.pelvavel;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import net.coderazzi.filters.gui.AutoChoices;
import net.coderazzi.filters.gui.ChoiceRenderer;
import net.coderazzi.filters.gui.FilterSettings;
import net.coderazzi.filters.gui.IFilterEditor;
import net.coderazzi.filters.gui.TableFilterHeader;

public abstract class JTableExt extends JTable {

	/**
	 * Built in the constructor against this table; setCellRenderer takes per-column filter editors
	 * from it and updateModel disables it around a model swap.
	 */
	protected TableFilterHeader filterHeader;

	public JTableExt() {
		super();
		// This assigns a static field, so the setting is shared by every filter header and not
		// only this table's.
		FilterSettings.autoChoices = AutoChoices.ENABLED;

		filterHeader = new TableFilterHeader(this);

		setColumnSelectionAllowed(true);
		setRowSelectionAllowed(false);
		setCellSelectionEnabled(true);
	}

	/**
	 * 	This method must update JTable content.
	 * 	Updated data should be obtained by calling updateModel.
	 */
	public abstract void updateTable();

	/**
	 * 	Sets cell renderer for choosen column and its corresponding
	 * 	FilterEditor control.
	 */
	void setCellRenderer(final int modelColumn, TableCellRenderer renderer) {
		getColumnModel().getColumn(modelColumn).setCellRenderer(renderer);
		IFilterEditor editor = filterHeader.getFilterEditor(modelColumn);
		// Adapts the column's TableCellRenderer to the filter's ChoiceRenderer, so choices in the
		// filter editor are drawn by the same renderer as the cells.
		class CustomChoiceRenderer implements ChoiceRenderer {

			private JTable table;
			private TableCellRenderer renderer;

		    public CustomChoiceRenderer(JTable _table, TableCellRenderer _renderer) {
		    	renderer = _renderer;
		    	table = _table;
		    }
			@Override
			public Component getRendererComponent(IFilterEditor editor, Object value, boolean isSelected) {
				// A filter choice has no table position, so row and column are 0 and isSelected is
				// passed as both the selected and the focus flag.
				return renderer.getTableCellRendererComponent(table, value, isSelected, isSelected, 0, 0);
			}
		}
		editor.setRenderer(new CustomChoiceRenderer(this, renderer));
	}

	/**
	 * Non-String columns are left unchanged. Each row gets 15 px per text line plus 3, with lines
	 * counted as newlines plus one: "a\nb\nc" has two newlines, so 3 lines and a height of 48.
	 * Heights come from the rows present at call time.
	 */
	public void setTextAreaColumnModel(int col) {
		if (this.getColumnClass(col) != String.class)
			return;
		this.setCellRenderer(col, new JTextAreaRenderer());
		for (int i = 0; i < this.getRowCount(); i++) {
			int lines = 1;
			String content = String.valueOf(this.getValueAt(i, col));
			for (int j = 0; j < content.length(); j++)
				if (content.charAt(j) == '\n')
					lines++;
			this.setRowHeight(i, 15*lines + 3);
		}
	}

	/**
	 * Once the model reports any columns, only the item array is replaced and cls is ignored, so a
	 * model returned by createModel must then be a JTableExtModel. Otherwise a new model is built
	 * with the filter header disabled around setModel.
	 */
	public synchronized void updateModel(Class cls, Object[] items) {
		if (getModel().getColumnCount() > 0) {
			((JTableExtModel)(getModel())).updateValues(items);
		} else {
			filterHeader.setEnabled(false);
			setModel(createModel(cls, items));
			filterHeader.setEnabled(true);
		}
	}

	/**
	 * Hook for subclasses: a non-empty result replaces the generated header for that field, and
	 * the default empty string keeps the generated one.
	 */
	protected String getCustomColumnName(String field) {
		return "";
	}

	protected AbstractTableModel createModel(Class cls, Object[] items) {
		return new JTableExtModel(cls, items);
	}

	class JTableExtModel extends AbstractTableModel {
		private Class cls;
		private Object[] items;

		public JTableExtModel(Class cls, Object[] items) {
			this.cls = cls;
			this.items = items;
		}

		public void updateValues(Object[] items) {
			// Keeps the caller's array reference and fires a full data change, so the view reads
			// every cell again.
			this.items = items;
			this.fireTableDataChanged();
		}

		@Override
		final public String getColumnName(int col) {
			// Splits the field name before each capital letter and capitalizes each part:
			// lastUsageTime gives "last", "Usage" and "Time", joined as "Last Usage Time".
			String result = getCustomColumnName(cls.getFields()[col].getName());
			if (!result.isEmpty())
				return result;
			for (String name:cls.getFields()[col].getName().split("(?=[A-Z])"))
				result += name.substring(0, 1).toUpperCase() + name.substring(1) + " ";
			return result.trim();
		}

		@Override
		public Class getColumnClass(int col) {
			return cls.getFields()[col].getType();
		}

		@Override
		public int getColumnCount() {
			return cls.getFields().length;
		}

		@Override
		public int getRowCount() {
			// A null array counts as zero rows.
			return items == null ? 0 : items.length;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// A null array or item, and a failed reflective read, all yield a new placeholder
			// Object instead of null.
			if (items == null || items[row] == null)
				return new Object();
			try {
				return cls.getFields()[col].get(items[row]);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				return new Object();
			}
		}
	}

}
