/*
 * Builds the license management tab: an upper half where an activation key is typed, checked and
 * sent to the server above a table of known keys, and a lower half where a license file is picked,
 * read and uploaded above a table of license files. Both halves sit in a vertical split pane under
 * a description label and a refresh button. Adding a key and uploading a file each end in
 * refresh(), which clears the key field and reloads both tables. update() routes observer
 * notifications to that same refresh. Field checks go through validationManager, which holds the
 * key field's validator and supplies the label that shows its messages.
 */
package com.pelvavel;

import com.pelvavel.components.LicFileFilter;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.ValidationManager;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Scanner;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class JLicenseManagement extends JPanel implements LicserverGUITab {
    private JLabel activationKeyLabel;
    private JLabel descriptionLabel;
    private JLabel keyValidationLabel;
    private JPanel licenseFilesPanel;
    private JPanel licenseManagementPanel;
    private JButton addKeyButton;
    private JButton uploadFileButton;
    private JButton refreshButton;
    private JTextField keyTextField;
    private JSplitPane splitPane;
    private JScrollPane licenseFilesScrollPane;
    private JScrollPane licenseManagementScrollPane;
    private JLicenseFilesTable licenseFilesTable;
    private JLicenseManagementTable licenseManagementTable;
    /**
     * Last file approved in the chooser, kept so that the next upload dialog opens with it
     * preselected.
     */
    private File selectedFile;
    /**
     * Holds the validator registered for keyTextField in initComponents(); isValid() is checked
     * before a key is sent.
     */
    private ValidationManager validationManager = new ValidationManager<>();

    @Override
    public void update(Observable source, Object arg) {
        // Any notification, whatever its source or argument, triggers the same full reload.
        refresh();
    }

    /**
     * Creates new form JLicenseManagement
     */
    public JLicenseManagement() {
        initComponents();
    }

    @Override
    public void refresh() {
        // Both the add-key callback and the upload path end here, so the key field is emptied
        // after each of them before the key table and the license files table are reloaded.
        keyTextField.setText("");
        licenseManagementTable.updateTable();
        licenseFilesTable.updateTable();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        splitPane = new JSplitPane();
        licenseManagementPanel = new JPanel();
        keyTextField = new JTextField();
        addKeyButton = new JButton();
        licenseManagementScrollPane = new JScrollPane();
        licenseManagementTable = new JLicenseManagementTable();
        // Must come after keyTextField is created, since the field is passed in; addField
        // registers the key validator for it and returns the label that shows its messages, which
        // the layout below places to the right of the field.
        keyValidationLabel = validationManager.addField(keyTextField, getKeyValidator());
        activationKeyLabel = new JLabel();
        licenseFilesPanel = new JPanel();
        uploadFileButton = new JButton();
        licenseFilesScrollPane = new JScrollPane();
        licenseFilesTable = new JLicenseFilesTable();

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.licenseManagement.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        // A weight of 0.5 gives each half of the split an equal share of extra space when the tab
        // is resized.
        splitPane.setResizeWeight(0.5);

        licenseManagementPanel.setPreferredSize(new java.awt.Dimension(798, 300));

        addKeyButton.setText(ApplicationResourcesBundle.getText("button.addActivationKey"));
        addKeyButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                addKeyButtonMouseClicked(evt);
            }
        });

        licenseManagementScrollPane.setViewportView(licenseManagementTable);

        activationKeyLabel.setText(ApplicationResourcesBundle.getText("label.activationKey"));

        // The key row is the label, a 174-pixel field, then the add button; the validation label
        // shares that row but is pushed 162 pixels further right, and the key table fills the full
        // width below.
        GroupLayout licenseManagementPanelLayout = new GroupLayout(licenseManagementPanel);
        licenseManagementPanel.setLayout(licenseManagementPanelLayout);
        licenseManagementPanelLayout.setHorizontalGroup(
                licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(licenseManagementPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(licenseManagementPanelLayout.createSequentialGroup()
                                                .addComponent(activationKeyLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(keyTextField, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE)
                                                .addGroup(licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addGroup(licenseManagementPanelLayout.createSequentialGroup()
                                                                .addGap(162, 162, 162)
                                                                .addComponent(keyValidationLabel, GroupLayout.PREFERRED_SIZE, 274, GroupLayout.PREFERRED_SIZE))
                                                        .addGroup(licenseManagementPanelLayout.createSequentialGroup()
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(addKeyButton)))
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 132, Short.MAX_VALUE))
                                        .addComponent(licenseManagementScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 812, Short.MAX_VALUE))
                                .addContainerGap())
        );
        licenseManagementPanelLayout.setVerticalGroup(
                licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(licenseManagementPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(licenseManagementPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(activationKeyLabel)
                                                .addComponent(keyTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(addKeyButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                        .addComponent(keyValidationLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(licenseManagementScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                                .addContainerGap())
        );

        // In a vertical split the left component is the top one, so the key panel sits above the
        // license files panel.
        splitPane.setLeftComponent(licenseManagementPanel);

        licenseFilesPanel.setPreferredSize(new java.awt.Dimension(798, 300));

        uploadFileButton.setText(ApplicationResourcesBundle.getText("button.uploadLicenseFile"));
        uploadFileButton.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                uploadFileButtonMousePressed(evt);
            }
        });

        licenseFilesScrollPane.setViewportView(licenseFilesTable);

        GroupLayout licenseFilesPanelLayout = new GroupLayout(licenseFilesPanel);
        licenseFilesPanel.setLayout(licenseFilesPanelLayout);
        licenseFilesPanelLayout.setHorizontalGroup(
                licenseFilesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(licenseFilesPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(licenseFilesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(licenseFilesScrollPane, GroupLayout.DEFAULT_SIZE, 802, Short.MAX_VALUE)
                                        .addComponent(uploadFileButton))
                                .addContainerGap())
        );
        licenseFilesPanelLayout.setVerticalGroup(
                licenseFilesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(licenseFilesPanelLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(uploadFileButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(licenseFilesScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                                .addContainerGap())
        );

        splitPane.setRightComponent(licenseFilesPanel);

        // Outer layout: the description label and a 120-pixel refresh button on one baseline, with
        // the split pane taking all remaining space below.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 1022, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(descriptionLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(refreshButton, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(descriptionLabel)
                                        .addComponent(refreshButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    /**
     * Sends a new activation key in three stages: a placeholder row is shown at once, the key is
     * stored on the server with setActivationKey, and the server's key list is then fetched to
     * find the stored entry and activate it. Nothing is sent unless every field registered with
     * validationManager passes; otherwise an error dialog is shown over the key panel.
     */
    private void addKeyButtonMouseClicked(MouseEvent evt) {
        if (validationManager.isValid()) {
            // The validator trims as well, so the value sent is the one that was checked for
            // length and characters.
            String keyStr = keyTextField.getText().trim();
            LicenseManagementUtils.ActivationKey actKey = new LicenseManagementUtils.ActivationKey();
            actKey.activationKey = keyStr;
            // Both status and time show the localized activation text until the server's entry
            // updates the row.
            actKey.activationStatus = actKey.activationTime = ApplicationResourcesBundle
                    .getText("tab.licenseManagement.status.activation");

            // addKey either updates the status of an existing row with the same key or appends a
            // new row; updateModel then redraws the table from that list.
            licenseManagementTable.addKey(actKey);
            licenseManagementTable.updateModel();

            // The server's list is requested only when storing the key succeeds; otherwise the
            // placeholder row stays until the next reload.
            if (LicenseManagementUtils.setActivationKey(keyStr, "0")) {
                // The callback receives the server's ActivationKey array; a null result skips both
                // activation and refresh.
                JsonRequest.get(result -> {
                    if (result != null) {
                        for (LicenseManagementUtils.ActivationKey activationKey : result) {
                            // Only the entry whose key equals the typed key is handled, and the
                            // loop stops at the first such entry.
                            if (!activationKey.activationKey.equals(keyStr)) {
                                continue;
                            }
                            // A successful activation offers a server restart through the
                            // confirmation dialog.
                            if (LicenseManagementUtils.activateKey(activationKey)) {
                                LicenseServerControl.showConfirmationDialog(new RestartServer());
                            }
                            // Updates the placeholder row's status with the server's status for
                            // that key.
                            licenseManagementTable.addKey(activationKey);
                            break;
                        }
                        // Runs even when no entry matched, so the field is cleared and both tables
                        // are reloaded.
                        refresh();
                    }
                }, LicenseManagementUtils.ActivationKey[].class, "GetActivationKeys");
            }
        } else {
            JOptionPane.showMessageDialog(
                    licenseManagementPanel,
                    ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                    ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void refreshButtonMouseClicked(MouseEvent evt) {
        refresh();
    }

    /**
     * Lets the user pick a license file, reads all of it into memory and sends it to the server
     * under the file's own name. A file that can't be read, or that is empty, is never sent.
     */
    private void uploadFileButtonMousePressed(MouseEvent evt) {
        // Short-lived frame used only as the dialog's parent so the chooser carries the
        // application icon; it is disposed as soon as the dialog closes.
        JFrame saveFileFrame = new JFrame();
        saveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));

        JFileChooser licenseFileChooser = new JFileChooser();
        licenseFileChooser.setDialogTitle(ApplicationResourcesBundle
                .getText("dialog.file.upload.title"));
        licenseFileChooser.setApproveButtonToolTipText(ApplicationResourcesBundle
                .getText("dialog.file.upload.approve.button.tooltip"));
        String fileContent = "";
        if (selectedFile != null) {
            licenseFileChooser.setSelectedFile(selectedFile);
        }
        // Only files accepted by LicFileFilter are offered, because the all-files option is
        // removed.
        licenseFileChooser.setAcceptAllFileFilterUsed(false);
        licenseFileChooser.setFileFilter(new LicFileFilter());

        int option = licenseFileChooser.showDialog(saveFileFrame, ApplicationResourcesBundle
                .getText("dialog.file.upload.approve.button"));
        saveFileFrame.dispose();
        if (option == JFileChooser.APPROVE_OPTION) {
            selectedFile = licenseFileChooser.getSelectedFile();
            try (Scanner scanner = new Scanner(selectedFile)) {
                // The \Z delimiter makes the whole file, up to its final line terminator, a single
                // token. An empty file has no token, so next() throws, the error dialog is shown
                // and fileContent stays empty.
                fileContent = scanner.useDelimiter("\\Z").next();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, ApplicationResourcesBundle.getText("dialog.file.error.read") + " "
                        + selectedFile.getPath(), ApplicationResourcesBundle.getText("dialog.file.error.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
            // Empty content, whether from a failed read or an empty file, skips both the upload
            // and the refresh.
            if (!fileContent.isEmpty()) {
                // A successful save offers a server restart; the tables are reloaded either way.
                if (LicenseManagementUtils.saveLicenseFile(selectedFile.getName(), fileContent)) {
                    LicenseServerControl.showConfirmationDialog(new RestartServer());
                }
                refresh();
            }
        }
    }

    /**
     * Builds the key check, applying rules in order: null or empty gives the empty-key message;
     * otherwise the trimmed value must be 23 characters long and then match four groups of five
     * letters or digits joined by hyphens. At most one message is returned, and an empty list
     * means the key is valid.
     */
    private AbstractComponentValidator getKeyValidator() {
        return new AbstractComponentValidator() {
            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<>();
                // The empty test runs before trimming, so a value of only spaces passes it, trims
                // to length 0 and gets the length message instead.
                if (fieldValue == null || fieldValue.isEmpty()) {
                    messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keyEmpty"));
                } else {
                    fieldValue = fieldValue.trim();
                    // 23 is four groups of 5 plus 3 hyphens, e.g. ABCDE-12345-FGHIJ-67890.
                    if (fieldValue.length() != 23) {
                        messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keyLength"));
                    } else if (!fieldValue.matches("^([A-Za-z0-9]{5}[-]){3}[A-Za-z0-9]{5}")) {
                        messages.add(ApplicationResourcesBundle.getText("tab.licenseManagement.validation.keySigns"));
                    }
                }
                return messages;
            }
        };
    }
}
