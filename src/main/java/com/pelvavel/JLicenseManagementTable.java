/*
 * Shows the activation keys known to the server as a table whose action column holds activate and
 * remove icons. updateTable() fetches the key list, merges it with the rows held in activationKeys
 * and rebuilds the model. Every model rebuild resets activationKeys to the new rows, so that list
 * and the table rows stay in step. The action column's editor maps the edited row to its key and
 * runs reactivation or removal on a new thread, and each of these ends by reloading or redrawing
 * the table. Observers registered through addObserver are notified when a fetched list is empty.
 */
package com.pelvavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JLicenseManagementTable extends JTableExt {
    /**
     * Rows of the table in display order; the cell editor reads keys from this list by row index.
     */
    private List<LicenseManagementUtils.ActivationKey> activationKeys = new ArrayList<>();
    private ActivationKeysStatus activationKeysStatus = new ActivationKeysStatus();

    public JLicenseManagementTable() {
        addMouseMotionListener(new MouseInputAdapter() {

            @Override
            public void mouseMoved(MouseEvent mouseEvent) {
                // Compares the header under the pointer with the localized action column name,
                // showing a hand cursor only over that column.
                boolean isActionColumn = getColumnName(columnAtPoint(mouseEvent.getPoint()))
                        .equals(ApplicationResourcesBundle.getText("tab.licenseManagementTable.column.action"));
                setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }

        });
    }

    public void addObserver(Observer observer) {
        activationKeysStatus.addObserver(observer);
    }

    /**
     * Reloads the key list from the server and merges it with the current rows before redrawing.
     * Example: a local row for key K whose status starts with Error, plus a server entry for K
     * whose time starts with Not, keeps the local row with its error status and gives it the
     * server's time.
     */
    @Override
    public synchronized void updateTable() {
        JsonRequest.get(result -> {
            List<LicenseManagementUtils.ActivationKey> activationKeyList = new ArrayList<>();

            for (LicenseManagementUtils.ActivationKey key : result) {
                // An entry with no time shows its status in the time column instead.
                if (key.activationTime.isEmpty()) {
                    key.activationTime = key.activationStatus;
                }
                // if exist already activation key get into activation
                // time and original key value
                if (activationKeys != null) {
                    boolean error = false;
                    for (LicenseManagementUtils.ActivationKey activationKey : activationKeys) {
                        if (!(key.activationKey.equals(activationKey.activationKey) && key.activationTime
                                .startsWith("Not") && activationKey.activationStatus.startsWith("Error"))) {
                            continue;
                        }
                        activationKey.activationTime = key.activationTime;
                        activationKeyList.add(activationKey);
                        error = true;
                        break;
                    }
                    // The merged local row has already been added, so the server entry itself is
                    // skipped.
                    if (error) {
                        continue;
                    }
                }

                // not add identical activation keys
                if (activationKeyList.isEmpty()
                        || !activationKeyList.get(activationKeyList.size() - 1).activationKey.equals(key.activationKey)) {
                    // Compares only with the last row added, so just adjacent duplicates are
                    // dropped: server order A, A, B gives A, B, while A, B, A keeps all three.
                    activationKeyList.add(key);
                }
            }

            // Assigned before updateModel, which resets the list again from the same array.
            activationKeys = activationKeyList;
            LicenseManagementUtils.ActivationKey[] keysTable = activationKeys.toArray(new LicenseManagementUtils.ActivationKey[0]);
            updateModel(keysTable);
            // Notifies observers only when the list is empty.
            activationKeysStatus.update(keysTable);
        }, LicenseManagementUtils.ActivationKey[].class, "GetActivationKeys");
    }

    /**
     * Keeps one row per key: an existing row takes only the new status and keeps its time, while a
     * new key is appended. The model is not redrawn here, so callers call updateModel()
     * afterwards.
     */
    void addKey(LicenseManagementUtils.ActivationKey activationKey) {
        for (LicenseManagementUtils.ActivationKey key : activationKeys) {
            if (key.activationKey.equals(activationKey.activationKey)) {
                key.activationStatus = activationKey.activationStatus;
                return;
            }
        }

        activationKeys.add(activationKey);
    }

    /**
     * Asks the server to drop the key by sending it with activationTime=-1. On a true reply, all
     * rows with that key are removed locally and the model is redrawn; otherwise an error dialog
     * shows the reply.
     */
    private void removeActivationKey(String removedActivationKey) {
        JsonRequest.get(result -> {
            if (result) {
                activationKeys.removeIf(activationKey -> activationKey.activationKey.equals(removedActivationKey));
                updateModel(activationKeys.toArray(new LicenseManagementUtils.ActivationKey[0]));
            } else {
                JOptionPane.showMessageDialog(null,
                        ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey.unable") + result
                                + ".",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        }, Boolean.class, "SetActivationKey&activationKey=" + removedActivationKey + "&activationTime=-1");
    }

    /**
     * Marks the first row with this key as being activated, sends the activation and offers a
     * restart on success; the table is then reloaded from the server even if no row matched.
     */
    private void reactivateKey(String reactivatedKey) {
        for (LicenseManagementUtils.ActivationKey activationKey : activationKeys) {
            if (!activationKey.activationKey.equals(reactivatedKey)) {
                continue;
            }
            activationKey.activationStatus = activationKey.activationTime = ApplicationResourcesBundle
                    .getText("tab.licenseManagement.status.activation");

            if (LicenseManagementUtils.activateKey(activationKey)) {
                LicenseServerControl.showConfirmationDialog(new RestartServer());
            }
            break;
        }
        updateTable();
    }

    /**
     * Redraws from the in-memory rows without contacting the server, e.g. after addKey.
     */
    public synchronized void updateModel() {
        super.updateModel(LicenseManagementUtils.ActivationKey[].class, activationKeys.toArray());
    }

    @Override
    public synchronized void updateModel(Class itemClass, Object[] items) {
        super.updateModel(itemClass, items);
        // Copied into a new ArrayList because the list from Arrays.asList is fixed-size, and later
        // calls add to and remove from activationKeys.
        activationKeys = new ArrayList<>(Arrays.asList((LicenseManagementUtils.ActivationKey[]) items));
    }

    /**
     * Each rebuild installs fresh renderer and editor instances on whichever column carries the
     * localized action name.
     */
    private synchronized void updateModel(LicenseManagementUtils.ActivationKey[] activationKeys) {
        updateModel(LicenseManagementUtils.ActivationKey.class, activationKeys);
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumnName(i).equals(ApplicationResourcesBundle
                    .getText("tab.licenseManagementTable.column.action"))) {
                this.getColumnModel().getColumn(i).setCellRenderer(new JActionsButtonCellRenderer());
                this.getColumnModel().getColumn(i).setCellEditor(new JActionsCellEditor());
            }
        }
    }

    @Override
    protected AbstractTableModel createModel(Class itemClass, Object[] items) {
        return new JLicenseManagementTableModel(itemClass, items);
    }

    /**
     * Shared base for the action cell: a white panel with the activate icon in grid column 0
     * anchored east and the remove icon in column 1 anchored west, so the two meet in the middle
     * of the cell.
     */
    class JActionsButtonCell extends AbstractCellEditor {
        JLabel removeLabel, activateLabel;
        JPanel actionPanel = new JPanel();

        JActionsButtonCell() {
            actionPanel.setLayout(new GridBagLayout());
            actionPanel.setBackground(Color.white);

            activateLabel = addLabel(actionPanel, "activate", 0, 0, GridBagConstraints.EAST);
            removeLabel = addLabel(actionPanel, "remove", 1, 0, GridBagConstraints.WEST);
        }

        /**
         * Editing changes no cell value; the actions run through the labels' mouse listeners
         * instead.
         */
        public Object getCellEditorValue() {
            return null;
        }

        /**
         * Loads resourceName.png as the icon, failing with a NullPointerException if the image
         * can't be loaded, and takes the tooltip from a resource key ending in resourceName.
         */
        private JLabel addLabel(JPanel parent, String resourceName, int posX, int posY, int anchor) {
            JLabel label = new JLabel(new ImageIcon(
                    Objects.requireNonNull(ImageLoader.load(getClass(), resourceName + ".png"))));
            label.setOpaque(true);
            label.setBackground(Color.white);
            label.setToolTipText(ApplicationResourcesBundle.getText("tab.licenseManagement.table.action.tooltip." + resourceName));
            GridBagConstraints constraint = new GridBagConstraints();
            constraint.insets = new Insets(2, 2, 2, 2);
            constraint.gridx = posX;
            constraint.gridy = posY;
            constraint.anchor = anchor;
            parent.add(label, constraint);

            return label;
        }
    }

    class JActionsButtonCellRenderer extends JActionsButtonCell implements TableCellRenderer {
        JActionsButtonCellRenderer() {
            super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable jTable, Object object, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            // The same panel is returned for every row, since the icons don't depend on the row.
            return actionPanel;
        }

    }


    /**
     * Editor that turns presses on the icons into actions for the row being edited.
     */
    class JActionsCellEditor extends JActionsButtonCell implements TableCellEditor {
        /**
         * Key of the row whose cell was last opened for editing; both runnables read it when they
         * run.
         */
        private String activationKey;

        class RemoveActivationKey implements Runnable {
            @Override
            public void run() {
                removeActivationKey(activationKey);
                // Ends editing after the removal request is issued, on the background thread.
                fireEditingStopped();
            }
        }

        class ReactivateKey implements Runnable {
            @Override
            public void run() {
                reactivateKey(activationKey);
                fireEditingStopped();
            }
        }

        JActionsCellEditor() {
            super();
            activateLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent layerEvent) {
                    // Reactivation runs on a new thread rather than on the event thread.
                    new Thread(new ReactivateKey()).start();
                }
            });
            removeLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent layerEvent) {
                    // YES_OPTION and OK_OPTION share the value 0, so a Yes answer passes this
                    // test.
                    if (JOptionPane.showConfirmDialog(null,
                                    ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey"),
                                    ApplicationResourcesBundle.getText("tab.licenseManagementTable.dialog.removeKey.confirm"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
                        new Thread(new RemoveActivationKey()).start();
                    } else {
                        // Declining still ends the edit, so the cell returns to its rendered
                        // state.
                        fireEditingStopped();
                    }
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable jTable, Object object, boolean isSelected, int row,
                                                     int column) {
            // row is used directly as an index into activationKeys, so the table rows must be in
            // list order.
            activationKey = activationKeys.get(row).activationKey;

            return actionPanel;
        }
    }

    class JLicenseManagementTableModel extends JTableExtModel {

        JLicenseManagementTableModel(Class itemClass, Object[] items) {
            super(itemClass, items);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the action column is editable, which is what lets its editor receive the
            // clicks.
            return getColumnName(columnIndex)
                    .equals(ApplicationResourcesBundle.getText("tab.licenseManagementTable.column.action"));
        }

    }

    /**
     * Observable that fires, with no argument, only when an update brings an empty key array.
     */
    class ActivationKeysStatus extends Observable {
        public void update(LicenseManagementUtils.ActivationKey[] activationKeys) {
            if (activationKeys.length == 0) {
                // setChanged is needed first, because notifyObservers does nothing on an
                // Observable that is not marked changed.
                setChanged();
                notifyObservers();
            }
        }
    }
}
