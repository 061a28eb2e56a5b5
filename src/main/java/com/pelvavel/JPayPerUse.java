/*
 * A Swing tab for the server's usage-recording settings: the database file name, the detail level,
 * the write interval and anonymization. refresh() sends a "ReadSettings" request for the four
 * USAGE_* keys and fills the form from the reply, and enableCheckBoxStateChangedAction() then
 * enables or disables the config panel and the download button to match the enable checkbox. Save
 * validates the two text fields through validationManager, but only while recording is enabled. It
 * then logs in and runs SaveConfiguration, which sends all four keys with "SaveSettings" and
 * offers a server restart if that succeeds. Download fetches the database with "GetPPUDatabase"
 * and moves it to a path the user picks, which starts at lastSavedFilename.
 */
package com.pelvavel;

import com.google.gson.Gson;
import com.jgoodies.validation.util.ValidationUtils;
import com.pelvavel.components.PayPerUseFileFilter;
import com.pelvavel.validation.AbstractComponentValidator;
import com.pelvavel.validation.CommonValidators;
import com.pelvavel.validation.ValidationManager;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

public class JPayPerUse extends javax.swing.JPanel implements LicserverGUITab {

    private javax.swing.JLabel descriptionLabel;
    private javax.swing.JLabel usageDetailsLabel;
    private javax.swing.JLabel usageDatabaseLabel;
    private javax.swing.JLabel usageWriteIntervalLabel;
    private javax.swing.JLabel databaseValidationLabel;
    private javax.swing.JLabel writeIntervalValidationLabel;
    private javax.swing.JLabel usageAnonymizationLabel;
    private javax.swing.JPanel configPanel;
    private javax.swing.JButton downloadButton;
    private javax.swing.JButton refreshButton;
    private javax.swing.JButton saveButton;
    private javax.swing.JComboBox detailsComboBox;
    private javax.swing.JCheckBox enableCheckBox;
    private javax.swing.JCheckBox usageAnonymizationCheckBox;
    private javax.swing.JTextField databaseTextField;
    private javax.swing.JTextField writeIntervalTextField;
    private javax.swing.JFileChooser downloadFileChooser;

    /**
     * Holds the USAGE_DATABASE value from the last refresh() that found the key, and is the file
     * name the download dialog suggests. It stays empty until then, and saving does not update it.
     */
    private String lastSavedFilename = "";

    /**
     * Holds the validators that initComponents() registers for databaseTextField and
     * writeIntervalTextField; saveButtonMouseClicked() asks it whether every field is valid.
     */
    private ValidationManager validationManager = new ValidationManager<>();

    /**
     * Only builds the widgets; the form holds no server values until refresh() is called.
     */
    public JPayPerUse() {
        initComponents();
    }

    /**
     * Asks the server for the four usage keys and applies the reply in processResult. Whether
     * recording is enabled comes only from the presence of USAGE_DATABASE. When that key is
     * absent, the other fields keep whatever they showed before and only the checkbox and enabled
     * state change.
     */
    @Override
    public void refresh() {
        JsonRequest.get(new JsonRequester<ConfigSettings>() {

            @Override
            public void processResult(ConfigSettings result) {

                enableCheckBox.setSelected(result.isKeyPresent("USAGE_DATABASE"));
                if (enableCheckBox.isSelected()) {

                    databaseTextField.setText(result.getSingleResult("USAGE_DATABASE"));
                    lastSavedFilename = result.getSingleResult("USAGE_DATABASE");
                    // When USAGE_LEVEL is absent the level falls back to "Normal"; a stored value
                    // is turned back into a combo label by translateSavedValueToUsageFormat, the
                    // inverse of the map lookup in SaveConfiguration.
                    detailsComboBox.setSelectedItem(result.isKeyPresent("USAGE_LEVEL") ?
                        ConfigSettings.translateSavedValueToUsageFormat(result.getSingleResult("USAGE_LEVEL"))
                        : "Normal");
                    // A missing USAGE_WRITE_INTERVAL shows as 1000 in the field.
                    writeIntervalTextField.setText(result.isKeyPresent("USAGE_WRITE_INTERVAL") ?
                        result.getSingleResult("USAGE_WRITE_INTERVAL")
                        : String.valueOf(1000));
                    // Only a stored value equal to "TRUE" in any case ticks the box: "true" ticks
                    // it, while "yes" or a missing key clears it.
                    usageAnonymizationCheckBox.setSelected(result.isKeyPresent("USAGE_ANONYMIZATION") &&
                        "TRUE".equalsIgnoreCase(result.getSingleResult("USAGE_ANONYMIZATION")));

                }

                // Called directly because setSelected() fires no item event when the checkbox
                // already had that state, so the listener alone would leave the panel's enabled
                // state stale.
                enableCheckBoxStateChangedAction();
            }
        }, ConfigSettings.class, "ReadSettings",
            "message=[\"USAGE_DATABASE\", \"USAGE_LEVEL\", \"USAGE_WRITE_INTERVAL\", \"USAGE_ANONYMIZATION\"]");
    }

    /**
     * Any notification from the observed object reloads the whole form from the server.
     */
    @Override
    public void update(Observable argObservable, Object arg) {
        refresh();
    }

    /**
     * Creates every widget before the layouts refer to them. The two validation labels come from
     * validationManager.addField(), so each text field must exist before it is registered.
     */
    private void initComponents() {

        downloadFileChooser = new javax.swing.JFileChooser();
        configPanel = new javax.swing.JPanel();
        usageDatabaseLabel = new javax.swing.JLabel();
        usageDetailsLabel = new javax.swing.JLabel();
        usageWriteIntervalLabel = new javax.swing.JLabel();
        usageAnonymizationLabel = new javax.swing.JLabel();
        databaseTextField = new javax.swing.JTextField();
        // addField pairs a field with its validator and returns the label that shows the result;
        // the layouts below place that label in the column to the right of the field.
        databaseValidationLabel =
            validationManager.addField(databaseTextField, CommonValidators.getEmptyFilenameValidator());
        detailsComboBox = new javax.swing.JComboBox();
        writeIntervalTextField = new javax.swing.JTextField();
        writeIntervalValidationLabel =
            validationManager.addField(writeIntervalTextField, getWriteIntervalFieldValidator());
        descriptionLabel = new javax.swing.JLabel();
        enableCheckBox = new javax.swing.JCheckBox();
        usageAnonymizationCheckBox = new javax.swing.JCheckBox();
        downloadButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();
        refreshButton = new javax.swing.JButton();

        configPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        usageDatabaseLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDb")); // NOI18N
        usageDetailsLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageDetails")); // NOI18N
        usageWriteIntervalLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageWriteInterval")); // NOI18N
        usageAnonymizationLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.usageAnonymization")); // NOI18N

        // These labels must be keys of ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP, because
        // SaveConfiguration looks the selected label up there to get the stored value.
        detailsComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {
            "Normal",
            "Extended"
        }));

        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        // Three columns: the labels, the inputs at a fixed 165 pixels wide, then the validation
        // labels, which may grow to fill the remaining width.
        configPanelLayout.setHorizontalGroup(
            configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(configPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(usageDetailsLabel, GroupLayout.Alignment.LEADING)
                        .addComponent(usageDatabaseLabel, GroupLayout.Alignment.LEADING)
                        .addComponent(usageWriteIntervalLabel, GroupLayout.Alignment.LEADING)
                        .addComponent(usageAnonymizationLabel, GroupLayout.Alignment.LEADING))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 30, 30)
                    .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(writeIntervalTextField, GroupLayout.Alignment.LEADING,
                            165, 165, 165)
                        .addComponent(detailsComboBox, GroupLayout.Alignment.LEADING,
                            165, 165, 165)
                        .addComponent(databaseTextField, GroupLayout.Alignment.LEADING,
                            165, 165, 165)
                        .addComponent(usageAnonymizationCheckBox, GroupLayout.Alignment.LEADING))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                        .addComponent(writeIntervalValidationLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
                            Short.MAX_VALUE)
                        .addComponent(databaseValidationLabel, GroupLayout.DEFAULT_SIZE, 189,
                            Short.MAX_VALUE))
                    .addContainerGap(870, Short.MAX_VALUE))
        );

        // One baseline-aligned row per setting (database, details, interval). The anonymization
        // row is centred instead, so the checkbox lines up with its label.
        configPanelLayout.setVerticalGroup(
            configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(configPanelLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(configPanelLayout.createSequentialGroup()
                            .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(usageDatabaseLabel)
                                .addComponent(databaseTextField)
                                .addComponent(databaseValidationLabel))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(usageDetailsLabel)
                                .addComponent(detailsComboBox))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(usageWriteIntervalLabel)
                                .addComponent(writeIntervalTextField)
                                .addComponent(writeIntervalValidationLabel))
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 10, 10)
                            .addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                .addComponent(usageAnonymizationLabel)
                                .addComponent(usageAnonymizationCheckBox))
                        )
                    )
                    .addContainerGap(10, 10))
        );

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.payPerUse.desc")); // NOI18N

        enableCheckBox.setText(ApplicationResourcesBundle.getText("tab.payPerUse.label.enable")); // NOI18N
        // The item listener keeps the panel's enabled state in step with the checkbox; the action
        // listener does nothing.
        enableCheckBox.addItemListener(evt -> enableCheckBoxItemStateChanged(evt));
        enableCheckBox.addActionListener(evt -> enableCheckBoxActionPerformed(evt));

        downloadButton.setText(ApplicationResourcesBundle.getText("button.download"));// NOI18N
        downloadButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                downloadButtonMouseClicked(evt);
            }
        });

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));// NOI18N
        saveButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                saveButtonMouseClicked(evt);
            }
        });

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));// NOI18N
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        // A header row with the description on the left and the download, save and refresh buttons
        // pushed to the right. Below it come the enable checkbox and then the config panel at its
        // preferred height.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(descriptionLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(downloadButton)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(refreshButton)
                        )
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(enableCheckBox, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                            .addGap(0, 0, Short.MAX_VALUE)
                        )
                        .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    )
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descriptionLabel)
                        .addComponent(refreshButton)
                        .addComponent(saveButton)
                        .addComponent(downloadButton))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(enableCheckBox)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(328, Short.MAX_VALUE))
        );

        configPanel.getAccessibleContext()
            .setAccessibleName(ApplicationResourcesBundle.getText("tab.label.config.configPanel"));
    }

    /**
     * When recording is disabled, validation is skipped, because SaveConfiguration then sends
     * every key as a removal and ignores the field contents.
     */
    private void saveButtonMouseClicked(java.awt.event.MouseEvent evt) {
        if (enableCheckBox.isSelected() && !validationManager.isValid()) {
            JOptionPane.showMessageDialog(configPanel,
                ApplicationResourcesBundle.getText("validation.msg.error.fields"),
                ApplicationResourcesBundle.getText("validation.msg.error.fields.dialogTitle"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The save runs through the login pane; SaveConfiguration checks the login state again
        // itself, so nothing is sent unless the user is logged in.
        JLoginPane.getInstance().login(new SaveConfiguration());
    }

    private void refreshButtonMouseClicked(java.awt.event.MouseEvent evt) {
        refresh();
    }

    /**
     * Fetches the database from the server first and shows the save dialog only in the reply
     * callback. So if the request produces no result, the user is never asked for a path.
     */
    private void downloadButtonMouseClicked(java.awt.event.MouseEvent evt) {
        JsonRequest.get(new JsonRequester<JsonFile>() {

            @Override
            public void processResult(JsonFile result) {
                try {
                    // A throwaway frame serves as the dialog's parent so the dialog carries the
                    // application icon; it is disposed as soon as the dialog closes.
                    final JFrame saveFileFrame = new JFrame();
                    saveFileFrame.setIconImage(ImageLoader.load(getClass(), "xficon.png"));
                    // The filters are reset on every download so the chooser offers only the
                    // usage-database filter and never piles up copies of it.
                    downloadFileChooser.setAcceptAllFileFilterUsed(false);
                    downloadFileChooser.resetChoosableFileFilters();
                    downloadFileChooser.addChoosableFileFilter(new PayPerUseFileFilter());
                    downloadFileChooser.setSelectedFile(new File(lastSavedFilename));
                    int option = downloadFileChooser.showSaveDialog(saveFileFrame);
                    saveFileFrame.dispose();
                    // The temporary file is created only after the user approves a path, so
                    // cancelling writes nothing. An existing file at the chosen path is
                    // overwritten.
                    if (option == JFileChooser.APPROVE_OPTION) {
                        File databaseFile = downloadFileChooser.getSelectedFile();
                        Files.move(result.createTempFile().toPath(), databaseFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    }
                } catch (IOException e) {
                    // The error message names the path the chooser had selected when the write
                    // failed.
                    JOptionPane.showMessageDialog(configPanel,
                        ApplicationResourcesBundle.getText("dialog.file.error.save") + " "
                            + downloadFileChooser.getSelectedFile().getPath(),
                        ApplicationResourcesBundle.getText("dialog.file.error.title"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        }, JsonFile.class, "GetPPUDatabase");
    }

    private void enableCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        enableCheckBoxStateChangedAction();
    }

    private void enableCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * The same checkbox state drives the config panel, the download button and each direct child
     * of configPanel, which includes the validation labels. The save and refresh buttons stay
     * enabled either way, so a disabled setting can still be saved.
     */
    private void enableCheckBoxStateChangedAction() {
        boolean isEnabled = enableCheckBox.isSelected();
        if (isEnabled) {
            validationManager.isValid();
        }
        configPanel.setEnabled(isEnabled);
        downloadButton.setEnabled(isEnabled);
        for (Component component : configPanel.getComponents()) {
            component.setEnabled(isEnabled);
        }
    }

    /**
     * Runs after login and builds the full set of four keys. When recording is disabled, each key
     * gets ConfigSettings.getNoKeyElement() instead of a value.
     */
    class SaveConfiguration implements Runnable {
        @Override
        public void run() {
            if (JLoginPane.getInstance().isLogIn()) {
                final ConfigSettings settingsMap = new ConfigSettings();
                settingsMap.put("USAGE_DATABASE",
                    enableCheckBox.isSelected() ? Arrays.asList(databaseTextField.getText())
                        : ConfigSettings.getNoKeyElement());
                settingsMap.put("USAGE_LEVEL",
                    enableCheckBox.isSelected() ? Arrays.asList(ConfigSettings.USAGE_FORMAT_TYPE_SAVED_PARAM_MAP
                        .get(detailsComboBox.getSelectedItem().toString())) : ConfigSettings.getNoKeyElement());
                settingsMap.put("USAGE_WRITE_INTERVAL",
                    enableCheckBox.isSelected() ? Arrays.asList(writeIntervalTextField.getText())
                        : ConfigSettings.getNoKeyElement());
                // Anonymization is sent as "TRUE" only when both checkboxes are ticked; otherwise
                // the key gets the no-key element, never an explicit false value.
                settingsMap.put("USAGE_ANONYMIZATION",
                    enableCheckBox.isSelected() && usageAnonymizationCheckBox.isSelected() ? Arrays.asList("TRUE")
                        : ConfigSettings.getNoKeyElement());

                // The map is sent as JSON in the request's message parameter. Only a true reply
                // leads to the restart confirmation; false changes nothing on screen.
                JsonRequest.get(result -> {
                    if (result) {
                        LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }

    /**
     * Returns the write-interval error messages, where an empty list means the value is valid. The
     * checks run in order and stop at the first failure: empty, not numeric, clearly too large by
     * its digits, and finally outside 1 to Integer.MAX_VALUE (2147483647).
     */
    private AbstractComponentValidator getWriteIntervalFieldValidator() {
        return new AbstractComponentValidator() {

            @Override
            public List<String> validate(String fieldValue) {
                List<String> messages = new ArrayList<String>();
                Long longValue = null;
                if (!ValidationUtils.hasMinimumLength(fieldValue, 1)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.empty"));
                } else if (!ValidationUtils.isNumeric(fieldValue)) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.numeric"));
                // quick rejection of values clearly above Integer.MAX_VALUE by length and leading digits
                } else if (!ValidationUtils.hasMaximumLength(fieldValue, 10) ||
                    (fieldValue.length() >= 10 &&
                        (fieldValue.charAt(0) > String.valueOf(Integer.MAX_VALUE).charAt(0) ||
                            (fieldValue.charAt(0) == String.valueOf(Integer.MAX_VALUE).charAt(0) &&
                                fieldValue.charAt(1) > String.valueOf(Integer.MAX_VALUE).charAt(1))))) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range",
                        1, Integer.MAX_VALUE));
                } else if ((longValue = Long.valueOf(fieldValue)) < 1 || longValue > Integer.MAX_VALUE) {
                    messages.add(ApplicationResourcesBundle.getText("tab.payPerUse.validation.writeInterval.range",
                        1, Integer.MAX_VALUE));
                }
                return messages;
            }
        };
    }
}
