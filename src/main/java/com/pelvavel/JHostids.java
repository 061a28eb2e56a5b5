/*
 * A Swing tab that lists host identifiers in a JHostidsTable and can write them to a text file.
 * The table reloads in the constructor, when Refresh is clicked, or on refresh() after other code
 * has called cleanHostidTable() to set the shared static flag; observer notifications are ignored.
 * Save opens a file chooser limited to .txt files and remembers the chosen file for the next save.
 * It then fetches the list again with a GetHostids request and writes it grouped by type.
 */
package com.pelvavel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

public class JHostids extends JPanel implements LicserverGUITab{

    private JFileChooser hostidsFileChooser;
    private JLabel descriptionLabel;
    private JButton refreshButton;
    private JScrollPane hostidsScrollPane;
    private JHostidsTable hostidsTable;
    private JButton saveButton;
    /**
     * Shared by all instances and set from other threads, hence volatile; refresh() reads and
     * clears it, so one request causes one reload.
     */
    public static volatile boolean cleanHostidTable = false;
    /**
     * Last file chosen in the save dialog, preselected the next time; it starts as the default
     * name taken from the resource bundle.
     */
    private File selectedFile;

    public JHostids() {
        initComponents();
        // Removing the accept-all filter leaves the text filter as the only choice, so the dialog
        // lists only directories and .txt files.
        hostidsFileChooser.setAcceptAllFileFilterUsed(false);
        hostidsFileChooser.addChoosableFileFilter(new JTextFileFilter());
        selectedFile = new File(ApplicationResourcesBundle.getText("dialog.hostid.default.filename"));
        hostidsTable.updateTable();
    }

    /**
     * Scheduler notifications are ignored; this tab reloads only through the flag, the constructor
     * or the Refresh button.
     */
    @Override
    public void update(Observable argObservable, Object arg){
    }

    @Override
    public synchronized void refresh() {
        if (cleanHostidTable) {
            cleanHostidTable = false;
            hostidsTable.updateTable();
        }
    }

    public synchronized static void cleanHostidTable() {
        cleanHostidTable = true;
    }

    /**
     * Fetches the host ids anew rather than reading the table, then groups them by type in a
     * HashMap. Groups come out in hash order, not server order, while entries within a group keep
     * the order received. Each entry becomes two lines, 'type: description' and 'Hostid: value',
     * and each group ends with a blank line; two entries of one type and one of another give eight
     * lines.
     */
    private void saveHostidsToFile(File selectedFile){
        JsonRequest.get(result -> {
            Map<String, ArrayList<LicenseManagementUtils.Hostid>> hostidsMap = new HashMap<>();
            for (LicenseManagementUtils.Hostid hostid : result) {
                // computeIfAbsent creates the list on a type's first appearance, so the get on the
                // next line never returns null.
                hostidsMap.computeIfAbsent(hostid.type, k -> new ArrayList<>());
                hostidsMap.get(hostid.type).add(hostid);
            }
            try {
                // FileWriter replaces any existing content, and try-with-resources closes the
                // writer even when a write fails.
                try (BufferedWriter out = new BufferedWriter(new FileWriter(selectedFile))) {
                    for (List<LicenseManagementUtils.Hostid> val : hostidsMap.values()) {
                        for (LicenseManagementUtils.Hostid hostid : val) {
                            out.write(hostid.type + ": " + hostid.description);
                            out.newLine();
                            out.write("Hostid: " + hostid.value);
                            out.newLine();
                        }
                        out.newLine();
                    }
                }
            } catch (IOException e) {
                // Any failure to open or write ends in one error dialog that names the file path.
                JOptionPane.showMessageDialog(this, ApplicationResourcesBundle.getText("dialog.file.error.save") + " "
                        + selectedFile.getPath(), ApplicationResourcesBundle.getText("dialog.file.error.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }, LicenseManagementUtils.Hostid[].class, "GetHostids");
    }

    private void initComponents() {

        hostidsFileChooser = new JFileChooser();
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        hostidsScrollPane = new JScrollPane();
        hostidsTable = new JHostidsTable();
        saveButton = new JButton();

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.hostids.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        // Bound to mouseClicked, so the handler runs for a mouse press and release on the button,
        // not for keyboard activation.
        refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked();
            }
        });

        hostidsScrollPane.setViewportView(hostidsTable);

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        // The description label stretches across the top row, with fixed 89-pixel Save and Refresh
        // buttons at its right; the table's scroll pane takes all remaining space below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(hostidsScrollPane, GroupLayout.DEFAULT_SIZE, 1264, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(descriptionLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(descriptionLabel)
                                        .addComponent(refreshButton)
                                        .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(hostidsScrollPane, GroupLayout.DEFAULT_SIZE, 433, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    private void refreshButtonMouseClicked() {
        hostidsTable.updateTable();
    }

    private void saveButtonMouseClicked(MouseEvent evt) {
        // A throwaway frame serves as the dialog's parent only so the dialog carries the
        // application icon; it is disposed once the dialog closes, whatever the choice.
        JFrame saveFileFrame = new JFrame();
        saveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));
        hostidsFileChooser.setSelectedFile(selectedFile);
        if (hostidsFileChooser.showSaveDialog(saveFileFrame) == JFileChooser.APPROVE_OPTION) {
            // The chosen file is stored before saving, so the next dialog starts from it even if
            // writing fails.
            saveHostidsToFile(selectedFile = hostidsFileChooser.getSelectedFile());
        }
        saveFileFrame.dispose();
    }

    /**
     * Directories are accepted so the user can navigate into them; the name test ignores case, so
     * report.TXT passes and report.csv does not.
     */
    private class JTextFileFilter extends FileFilter {
        @Override
        public boolean accept(File pathname) {
            if(pathname.getName().toLowerCase().endsWith(".txt") || pathname.isDirectory()) {
                return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            return ApplicationResourcesBundle.getText("filter.textfile.desc");
        }
    }
}
