/*
 * Stacks a server-list combo box, its caption and a supplied tab pane in one OverlayLayout, using
 * alignment values so the combo box and label sit over the tab pane. refresh() reloads the combo
 * box from LicserverClient's server collection, and the constructor calls it once after building
 * the layout.
 */
package com.pelvavel;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.OverlayLayout;

public class JTabbedPane extends javax.swing.JPanel {

    private RemoveButtonComboBox serverListComboBox = new RemoveButtonComboBox();
    private javax.swing.JTabbedPane tabbedPane;

    public JTabbedPane(javax.swing.JTabbedPane tabbedPane) {
        this.tabbedPane = tabbedPane;
        this.tabbedPane.setVisible(true);
        init();
        refresh();
    }

    public void refresh() {
        serverListComboBox.refresh(LicserverClient.getServerCollection());
    }

    private void init() {
        setLayout(new OverlayLayout(this));

        tabbedPane.setAlignmentX(0.77f);
        tabbedPane.setAlignmentY(0.0f);

        // Swing paints the child added first on top, so the combo box and label are added before
        // the tab pane to stay visible above it.
        add(initComboBox());
        add(getServerListLabel());
        add(tabbedPane);
    }

    private JComboBox initComboBox() {
        serverListComboBox.setAlignmentX(0.0f);
        serverListComboBox.setAlignmentY(0.2f);
        return serverListComboBox;
    }

    private JLabel getServerListLabel() {
        JLabel serverListLabel = new JLabel("License Server URL:  ");
        serverListLabel.setLabelFor(serverListComboBox);
        serverListLabel.setAlignmentX(1.f);
        serverListLabel.setAlignmentY(0.f);
        return serverListLabel;
    }
}
