/*
 * Builds a form with one label and text field for each setting name a subclass passes, and moves
 * those settings to and from the server. refresh sends the names as a JSON array to ReadSettings
 * and fills each field with the first value returned, or blanks it; every update from an observed
 * source runs it too. Saving goes through the login prompt, then SaveConfiguration posts each
 * field as a one-element list or an empty list, and offers a restart when the server answers true.
 */
package com.pelvavel;

import com.google.gson.Gson;

import java.awt.event.MouseAdapter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * A form of the Configuration tab with one labelled field for each setting of
 * the config file; an emptied field removes its setting when saved.
 */
public abstract class JSettingsTab extends JPanel implements LicserverGUITab {

    /**
     * LinkedHashMap keeps the constructor's order, so rows are shown and sent in the order the
     * subclass names them; a repeated name keeps a single field at its first position.
     */
    private final Map<String, JTextField> settingFields = new LinkedHashMap<>();
    private JPanel configPanel;
    private JLabel descLabel;
    private JButton saveButton;
    private JButton refreshButton;

    /**
     * The fields must exist before initComponents, which lays out one row for each entry of
     * settingFields.
     */
    protected JSettingsTab(String descriptionKey, String... settingNames) {
        for (String settingName : settingNames) {
            settingFields.put(settingName, new JTextField());
        }
        initComponents(descriptionKey);
    }

    @Override
    public void refresh() {
        // The answer is a ConfigSettings keyed by setting name; a setting missing from it or with
        // no values gives an empty field, e.g. an answer holding only LOG_FILE blanks the other
        // three fields of the logging tab.
        JsonRequest.get(result -> {
            for (Map.Entry<String, JTextField> setting : settingFields.entrySet()) {
                // Only the first value is shown, even when the setting has several.
                setting.getValue().setText(result.isKeyPresent(setting.getKey()) ?
                    result.getSingleResult(setting.getKey()) : "");
            }
        }, ConfigSettings.class, "ReadSettings", "message=" + new Gson().toJson(settingFields.keySet()));
    }

    @Override
    public void update(Observable argObservable, Object arg) {
        // Any notification, whatever its source or argument, rereads the settings.
        refresh();
    }

    private void initComponents(String descriptionKey) {
        configPanel = new JPanel();
        descLabel = new JLabel();
        saveButton = new JButton();
        refreshButton = new JButton();

        configPanel.setBorder(BorderFactory.createTitledBorder(ApplicationResourcesBundle.getText("tab.config.configPanel")));

        GroupLayout configPanelLayout = new GroupLayout(configPanel);
        configPanel.setLayout(configPanelLayout);
        GroupLayout.ParallelGroup labelsGroup = configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup fieldsGroup = configPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup rowsGroup = configPanelLayout.createSequentialGroup().addContainerGap();
        for (Map.Entry<String, JTextField> setting : settingFields.entrySet()) {
            // The label text comes from the key tab.settings.label plus the setting name; without
            // that key the whole key string shows as the label.
            JLabel settingLabel = new JLabel(ApplicationResourcesBundle.getText("tab.settings.label." + setting.getKey()));
            settingLabel.setLabelFor(setting.getValue());
            labelsGroup.addComponent(settingLabel);
            // Every field gets the same fixed 250-pixel width.
            fieldsGroup.addComponent(setting.getValue(), 250, 250, 250);
            // Each row aligns its label and field on the baseline; rows and columns are filled in
            // the same order, so a setting's label and field line up.
            rowsGroup.addGroup(configPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(settingLabel)
                    .addComponent(setting.getValue()))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        }
        configPanelLayout.setHorizontalGroup(
            configPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(labelsGroup)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 30, 30)
                .addGroup(fieldsGroup)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        configPanelLayout.setVerticalGroup(rowsGroup.addContainerGap(10, 10));

        descLabel.setText(ApplicationResourcesBundle.getText(descriptionKey));

        saveButton.setText(ApplicationResourcesBundle.getText("button.save"));
        saveButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Saving always passes through login: when not logged in the password prompt shows
                // first, and SaveConfiguration runs whatever the prompt's outcome.
                JLoginPane.getInstance().login(new SaveConfiguration());
            }
        });

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // Reading the settings asks for no login here.
                refresh();
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(descLabel)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(saveButton, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(refreshButton))
                        .addComponent(configPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(descLabel)
                        .addComponent(refreshButton)
                        .addComponent(saveButton))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(configPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(328, Short.MAX_VALUE))
        );
    }

    /**
     * Checks isLogIn again because login() runs this action even after a cancelled or failed
     * prompt.
     */
    class SaveConfiguration implements Runnable {
        @Override
        public void run() {
            if (JLoginPane.getInstance().isLogIn()) {
                final ConfigSettings settingsMap = new ConfigSettings();
                for (Map.Entry<String, JTextField> setting : settingFields.entrySet()) {
                    // Trimmed, so a blank field becomes the empty list that removes the setting,
                    // and any other text a one-element list, e.g. " 8080 " is saved as ["8080"].
                    String value = setting.getValue().getText().trim();
                    settingsMap.put(setting.getKey(),
                        value.isEmpty() ? ConfigSettings.getNoKeyElement() : Arrays.asList(value));
                }

                JsonRequest.get(result -> {
                    // Only a true answer offers to restart the server through the confirmation
                    // dialog.
                    if (result) {
                        LicenseServerControl.showConfirmationDialog(new RestartServer());
                    }
                }, Boolean.class, "SaveSettings", "message=" + new Gson().toJson(settingsMap));
            }
        }
    }
}
