/*
 * A Swing tab that shows one of three license-status tables (features, users, reservations) in a
 * shared scroll pane, chosen with a combo box. The tables live in a map keyed by their localized
 * names, and the same strings fill the combo box, so the selected item is used directly as the map
 * key. refresh() reloads all three tables whether or not they are visible. It runs when Refresh is
 * clicked or when an UpdateScheduler sends a notification.
 */
package com.pelvavel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.LayoutStyle;

public class JLicStat extends JPanel implements LicserverGUITab{

    private JLabel descriptionLabel;
    private JScrollPane licStatScrollPane;
    private JButton refreshButton;
    private JComboBox viewTypeComboBox;
    private JLabel viewTypeLabel;

    /**
     * Keyed by display text, so the three resource strings must differ; two equal strings would
     * leave one table unreachable.
     */
    private Map<String, JTableExt> licStatTables = new HashMap<>();
    /**
     * Fixes the order of the combo box entries, which the HashMap cannot give.
     */
    private ArrayList<String> viewsOrder;

    public JLicStat() {
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatFeatures"), new JLicStatFeatures());
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatUsers"), new JLicStatUsers());
        licStatTables.put(ApplicationResourcesBundle.getText("tab.licstatReservations"), new JLicStatReservations());
        viewsOrder = new ArrayList<>(3);
        viewsOrder.add(0, ApplicationResourcesBundle.getText("tab.licstatFeatures"));
        viewsOrder.add(1, ApplicationResourcesBundle.getText("tab.licstatUsers"));
        viewsOrder.add(2, ApplicationResourcesBundle.getText("tab.licstatReservations"));
        // initComponents builds the combo model from viewsOrder, so the list must be filled first;
        // switchView then needs the combo box and scroll pane that it creates, and shows the first
        // entry, the features table.
        initComponents();
        switchView(viewTypeComboBox);
    }

    @Override
    public void update(Observable argObservable, Object arg) {
        // Notifications from any other observable are ignored.
        if(argObservable instanceof UpdateScheduler){
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Each table sends its own request; the loop follows map order, which makes no difference
        // here.
        for(String licStatTableName : licStatTables.keySet()) {
            licStatTables.get(licStatTableName).updateTable();
        }
    }

    private void initComponents() {
        descriptionLabel = new JLabel();
        refreshButton = new JButton();
        viewTypeComboBox = new JComboBox();
        viewTypeLabel = new JLabel();
        licStatScrollPane = new JScrollPane();
        // 800 by 600 sets the tab's initial preferred size; the scroll pane absorbs any later
        // change in size.
        this.setPreferredSize(new Dimension(800, 600));

        descriptionLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.desc"));

        refreshButton.setText(ApplicationResourcesBundle.getText("button.refresh"));
        refreshButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                refreshButtonMouseClicked(evt);
            }
        });

        // The combo box holds the same String objects as viewsOrder, which switchView casts back
        // to String for the map lookup.
        viewTypeComboBox.setModel(new DefaultComboBoxModel(viewsOrder.toArray()));
        viewTypeComboBox.addActionListener(this::viewTypeComboBoxActionPerformed);

        viewTypeLabel.setText(ApplicationResourcesBundle.getText("tab.licstat.label.view"));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The description label sits at the left, separated by a gap that grows with the width
        // from the view label, a fixed 160-pixel combo box and the Refresh button.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(licStatScrollPane)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(descriptionLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(viewTypeLabel)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(viewTypeComboBox, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
                                                .addGap(5, 5, 5)
                                                .addComponent(refreshButton)))
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(descriptionLabel)
                                        .addComponent(refreshButton)
                                        .addComponent(viewTypeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(viewTypeLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(licStatScrollPane, GroupLayout.DEFAULT_SIZE, 545, Short.MAX_VALUE)
                                .addContainerGap())
        );
    }

    private void refreshButtonMouseClicked(MouseEvent evt) {
        refresh();
    }

    /**
     * Each switch builds a new viewport holding the chosen table and replaces the old one. The
     * tables themselves are kept and not reloaded, so a switch shows whatever data that table last
     * received.
     */
    private void switchView(JComboBox cb) {
        String viewName = (String)cb.getSelectedItem();
        JViewport viewport = new JViewport();
        viewport.add(licStatTables.get(viewName));
        licStatScrollPane.setViewport(viewport);
    }

    private void viewTypeComboBoxActionPerformed(ActionEvent evt) {
        switchView((JComboBox)evt.getSource());
    }
}
