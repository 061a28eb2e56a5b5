/*
 * Edits the remove column of a JLicenseFilesTable. Starting an edit records the row's filename and
 * highlights the row. Pressing the icon asks for confirmation: on yes, JLoginPane.login is given a
 * task that removes the file through the table if a login is active, and on no, editing ends at
 * once.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class JLicenseFileRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor {
    private JLabel label;
    /**
     * The cell's value, returned unchanged as the editor value.
     */
    private Boolean remove;
    private String removedFilename;
    private JLicenseFilesTable parentTable;
    
	class RemoveLicenseFile implements Runnable {
        @Override
        public void run() {
            // Removal happens only when a login is active at this point; editing stops in both
            // cases so the cell leaves edit mode.
            if (JLoginPane.getInstance().isLogIn()) {
                parentTable.removeLicenseFile(removedFilename);
            }
            fireEditingStopped();
        }
    }
    
    public JLicenseFileRemoveButtonCellEditor(JLicenseFilesTable table) {
    	parentTable = table;
        label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove-big.png")));
        label.setOpaque(true);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (JOptionPane.showConfirmDialog(null, ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeLicense"), 
                		ApplicationResourcesBundle.getText("tab.licenseFilesTable.dialog.removeLicense.confirm"), 
                		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                    JLoginPane.getInstance().login(new RemoveLicenseFile());
                } else
                    fireEditingStopped();
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
    	return remove;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int column) {
    	remove = (Boolean) value;
    	LicenseFile[] licenseFiles = parentTable.getLicenseFiles();
    	// row indexes the table's current license file array directly.
    	removedFilename = licenseFiles[row].filename;
        table.getSelectionModel().setSelectionInterval(row, row);
        label.setBackground(table.getSelectionBackground());
        label.setForeground(table.getSelectionForeground());
        return label;
    }
}
