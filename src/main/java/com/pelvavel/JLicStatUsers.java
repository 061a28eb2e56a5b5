/*
 * Table of users holding licenses, with a remove action in the column whose header matches the
 * action resource string. updateTable() loads the users with GetUsers and keeps them in an array
 * that the cell editor indexes by row. Pressing the remove icon asks for confirmation and passes a
 * RemoveUser task to JLoginPane. When logged in, that task sends RemoveUser with the row's uid;
 * the reply prunes the local array and rebuilds the model without a new fetch.
 */
package com.pelvavel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.event.MouseInputAdapter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JLicStatUsers extends JTableExt
{
    /**
     * Current rows in display order; the editor reads users[row].uid, so the array must match the
     * model row for row.
     */
    private User[] users;

    public JLicStatUsers()
    {
        // A hand cursor over the action column shows that its cells react to the mouse; anywhere
        // else the cursor is the default one.
        addMouseMotionListener(new MouseInputAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent event)
            {
                boolean isActionColumn = getColumnName(columnAtPoint(event.getPoint())).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
                setCursor(new Cursor(isActionColumn ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            }
        });
    }

    /**
     * Both 'User removed' and 'User not found' drop the matching uid from the local array. Any
     * other reply, including 'User not found', also shows an error dialog that quotes the reply.
     */
    public final void removeUser(long removedUserUid)
    {
        JsonRequest.get(result ->
        {
            if(result.equals("User removed") || result.equals("User not found"))
            {
                for(User user : users)
                {
                    if(user.uid == removedUserUid)
                    {
                        // The array is copied into a list to remove the one element, then turned
                        // back into a new array, and updateModel rebuilds the table from it.
                        List<User> list = new ArrayList<>(Arrays.asList(users));
                        list.remove(user);
                        users = list.toArray(new User[list.size()]);
                        updateModel(users);
                    }
                }
            }
            if(!result.equals("User removed"))
                JOptionPane.showMessageDialog(null, String.format("%s\n%s.", ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.unableToRemove"), result), "Error", JOptionPane.ERROR_MESSAGE);
        }, String.class, "RemoveUser&uid=" + removedUserUid);
    }

    @Override
    public synchronized void updateTable()
    {
        JsonRequest.get(result ->
        {
            // users is replaced before the model, so the editor's row-to-uid lookup sees the new
            // rows.
            users = result;
            updateModel(users);
        }, User[].class, "GetUsers");
    }

    @Override
    protected String getCustomColumnName(String baseName)
    {
        // Only the ip column gets a custom name, equal to its base name; every other column gets
        // an empty string.
        if(baseName.equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip")))
            return ApplicationResourcesBundle.getText("tab.licstatUsers.column.ip");
        return "";
    }

    /**
     * Returning JUsersTableModel makes the action column the only editable one, which is how a
     * click reaches JRemoveButtonCellEditor.
     */
    @Override
    protected AbstractTableModel createModel(Class argClass, Object[] items)
    {
        return new JUsersTableModel(argClass, items);
    }

    /**
     * The action column's renderer and editor are installed after each model update, and the
     * column is found by its localized header text.
     */
    private synchronized void updateModel(User[] users)
    {
        updateModel(User.class, users);
        for(int i = 0; i < getColumnCount(); i++)
        {
            if(getColumnName(i).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action")))
            {
                getColumnModel().getColumn(i).setCellRenderer(new JRemoveButtonCellRenderer());
                getColumnModel().getColumn(i).setCellEditor(new JRemoveButtonCellEditor());
            }
        }
    }

    class JUsersTableModel extends JTableExtModel
    {
        public JUsersTableModel(Class argClass, Object[] items)
        {
            super(argClass, items);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return getColumnName(columnIndex).equals(ApplicationResourcesBundle.getText("tab.licstatUsers.column.action"));
        }
    }

    class User
    {
        public String name;
        public String host;
        public String ipAddress;
        public String feature;
        public String usedLicenses;
        public String loginTime;
        public String checkoutTime;
        public String licenseState;
        public String borrowExpiration;
        public Boolean action;

        private long uid;
    }

    class JRemoveButtonCellRenderer implements TableCellRenderer
    {
        /**
         * One label with the small remove icon is returned for every action cell and recoloured
         * for selection on each call.
         */
        JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove.png")));

        public JRemoveButtonCellRenderer()
        {
            label.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object obj, boolean isSelected, boolean hasFocus, int row, int column)
        {
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            return label;
        }
    }

    class JRemoveButtonCellEditor extends AbstractCellEditor implements TableCellEditor
    {
        /**
         * Shows the larger remove icon while a cell is being edited.
         */
        private JLabel label = new JLabel(new ImageIcon(ImageLoader.load(getClass(), "remove-big.png")));

        /**
         * Value and uid captured when editing starts, read later by getCellEditorValue and by
         * RemoveUser.
         */
        private Boolean remove;
        private long removedUserUid;

        public JRemoveButtonCellEditor()
        {
            label.setOpaque(true);
            label.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent event)
                {
                    // Yes passes a RemoveUser task to the login pane; No ends the edit at once.
                    if (JOptionPane.showConfirmDialog(null, ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser"), ApplicationResourcesBundle.getText("tab.licstatUsers.dialog.removeUser.confirm"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                        JLoginPane.getInstance().login(new RemoveUser());
                    else
                        fireEditingStopped();
                }
            });
        }

        @Override
        public Object getCellEditorValue()
        {
            // Returns the value the cell held when editing started, so the edit never changes the
            // stored Boolean.
            return remove;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            remove = (Boolean) value;
            removedUserUid = users[row].uid;
            // Selects the edited row and paints the label in selection colours, so the row to be
            // removed stays highlighted during the confirmation.
            table.getSelectionModel().setSelectionInterval(row, row);
            label.setBackground(table.getSelectionBackground());
            label.setForeground(table.getSelectionForeground());
            return label;
        }

        /**
         * Handed to JLoginPane.login; when run, it sends the removal request only if a login
         * holds, and it stops editing either way so the table leaves edit mode.
         */
        class RemoveUser implements Runnable
        {
            @Override
            public void run()
            {
                if(JLoginPane.getInstance().isLogIn())
                    removeUser(removedUserUid);
                fireEditingStopped();
            }
        }
    }
}
