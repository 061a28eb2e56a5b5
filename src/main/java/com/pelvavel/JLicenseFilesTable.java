package com.pelvavel;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Extended JTable for displaying list of data retrieved from server with JSON
 * request created from specific type of Object.
 * 
 * <p> JLicenseFilesTable lists license files and its 'Action' column
 * contains a button for removing the license file from the server.
 */
public class JLicenseFilesTable extends JTableExt {

	/**
	 * Replaced as a whole on every change, never modified in place.
	 */
	private LicenseFile[] licenseFiles;
    
    /**
     * Constructor of JLicenseFilesTable class.
     * 
     * <p> Cursor is changed during mouse motion. If mouse is hover over 'Action'
     * column in the table then cursor changed to hand cursor.
     */
	
    public JLicenseFilesTable() {
        addMouseMotionListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Columns are matched by their localized header text, which is the same key the
                // model and updateModel use.
                boolean hand = getColumnName(columnAtPoint(e.getPoint())).
                        equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
                setCursor(new Cursor(hand ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });

    }
    
    /**
	 * Returns array of license files.
	 */
	public LicenseFile [] getLicenseFiles() {
		return licenseFiles;
	}

    /**
     * Removes chosen license file from the data model and updates the view.
     */
	public void removeLicenseFileFromModel(String filename) {
		// The loop walks the array it started with, so every entry with this filename is removed.
		// The model is rebuilt once per match.
		for (LicenseFile licenseFile : licenseFiles) {
			if (licenseFile.filename.equals(filename)) {
				List<LicenseFile> list = new ArrayList<LicenseFile>(Arrays.asList(licenseFiles));
				list.remove(licenseFile);
				licenseFiles = list.toArray(new LicenseFile[list.size()]);
				updateModel(licenseFiles);
			}
		}
	}

	public final void removeLicenseFile(String removedFilename) {
		// Removal is deferred to the Swing thread.
		SwingUtilities.invokeLater(new RemoveLicenseFileThread(this, removedFilename));
	}
    
	/**
	 * Requests the list of license files, puts the paths from the
	 * LICENSE_PATH setting in front of it and displays the result in the table.
	 */
	
    @Override
    public synchronized void updateTable() {
        JsonRequest.get(result -> {
            licenseFiles = result;
            Gson gson = new Gson();
            // Settings that cannot be read leave the table showing the server list alone.
            final ConfigSettings cs = gson.fromJson(
                    HttpPage.get(LicserverClient.getCurrentServerAddress() + "?json=ReadSettings",
                            "message=[\"LICENSE_PATH\"]"), ConfigSettings.class);
            if (cs != null) {
				List<LicenseFile> list = new ArrayList<LicenseFile>();
				if (cs.isKeyPresent("LICENSE_PATH")) {
					for (String f : cs.get("LICENSE_PATH")) {
						LicenseFile licenseFile = new LicenseFile();
						licenseFile.filename = f;
						// Paths from LICENSE_PATH are listed first and marked removable.
						licenseFile.action = true;
						list.add(licenseFile);
					}
				}
				list.addAll(Arrays.asList(licenseFiles));
				// The old array is reused only when the list still fits it, that is, when no paths
				// were added.
				licenseFiles = list.toArray(licenseFiles);
            }
            updateModel(licenseFiles);
        }, LicenseFile[].class, "GetLicenseFilesList");
    }
    

    @Override
    protected AbstractTableModel createModel(Class argClass, Object[] items) {
        return new JLicenseFilesTableModel(argClass, items);
    }
        
    /*
     * Cell renderer for the 'Action' column, showing a remove icon.
     */
    private class JRemoveButtonCellRenderer implements TableCellRenderer {
        JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove.png")));
        public JRemoveButtonCellRenderer() {
            label.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj,
                boolean isSelected, boolean hasFocus, int row, int column) {
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return label;
        }
    }

        
    private class JLicenseFilesTableModel extends JTableExtModel {

        public JLicenseFilesTableModel(Class argClass, Object[] items) {
            super(argClass, items);            
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the 'Action' column is editable, which is what lets the remove editor receive
            // clicks.
            return getColumnName(columnIndex).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"));
            
        }
    }
    
    /**
     * Renderer and editor are attached again after every model update. Each editor is new and
     * bound to this table.
     */
    private synchronized void updateModel(LicenseFile [] licenseFiles) {
        updateModel(LicenseFile.class, licenseFiles);
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licenseFilesTable.column.action"))) {
                getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
                getColumnModel().getColumn(i).setCellEditor(new JLicenseFileRemoveButtonCellEditor(this));
            }
        }
    }
}
