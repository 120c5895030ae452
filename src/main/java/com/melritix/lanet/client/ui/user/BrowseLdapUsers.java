/*
 * Shows a modal dialog listing LDAP users in a sortable two-column table and lets the person pick
 * one. showDialog picks a constructor based on the parent window type, packs, centers and shows
 * the dialog; because it is modal, setVisible blocks until it closes, so the returned dialog's
 * getSelectedUser then gives the chosen user or null. The table, the Select action and the table
 * model all read the same foundUsers list, and the Select action is enabled only while a row is
 * selected.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class BrowseLdapUsers extends StandardDialog {

    private static final String[] COLUMN_NAMES = new String[] {
        "Account Name",
        "Display Name"
    };

    /**
     * A Frame parent uses the Frame constructor; any other window type, or null, falls through to
     * the Dialog constructor, with a null owner unless the parent is a Dialog.
     */
    public static BrowseLdapUsers showDialog(Window parent, String title, List<LdapFoundUser> foundUsers) {
        if (foundUsers == null) {
            throw new IllegalArgumentException("foundUsers is null");
        }
        BrowseLdapUsers browseLdapUsersDialog;
        if (parent instanceof Frame) {
            browseLdapUsersDialog = new BrowseLdapUsers((Frame) parent, title, foundUsers);
        }
        else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            browseLdapUsersDialog = new BrowseLdapUsers(dialog, title, foundUsers);
        }
        browseLdapUsersDialog.pack();
        browseLdapUsersDialog.setResizable(false);
        UiUtils.centerWindow(browseLdapUsersDialog);
        browseLdapUsersDialog.setVisible(true);
        return browseLdapUsersDialog;
    }

    private SortableTable userTable;
    /**
     * Stored as given; the table model reads rows from it by index, and Select maps the chosen row
     * back into it.
     */
    private List<LdapFoundUser> foundUsers;
    private Action okAction;
    /**
     * Stays null until Select is pressed, so a cancel or a window close leaves it null.
     */
    private LdapFoundUser selectedUser;

    public BrowseLdapUsers(Frame parent, String title, List<LdapFoundUser> foundUsers) {
        super(parent, title, true);
        if (foundUsers == null) {
            throw new IllegalArgumentException("foundUsers is null");
        }
        this.foundUsers = foundUsers;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public BrowseLdapUsers(Dialog owner, String title, List<LdapFoundUser> foundUsers) {
        super(owner, title, true);
        if (foundUsers == null) {
            throw new IllegalArgumentException("foundUsers is null");
        }
        this.foundUsers = foundUsers;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public LdapFoundUser getSelectedUser() {
        return selectedUser;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        panel.add(new JButton(okAction = new ActionBean().setName("Select").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getActualRowAt converts the sorted view row to the model row, which is also the
                // list index; for example, after sorting, view row 0 might be model row 3, giving
                // foundUsers.get(3).
                selectedUser = foundUsers.get(userTable.getActualRowAt(userTable.getSelectedRow()));
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
        // Starts disabled so Select cannot run with no row selected, where getSelectedRow would
        // return -1.
        okAction.setEnabled(false);

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);

        // Registers the two actions as the dialog's default and cancel actions, so those
        // dialog-level triggers run the same code as the buttons.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();

        // Wrapping the model in a SortableTableModel lets sorting reorder the view rows, which is
        // why Select maps rows back through getActualRowAt.
        userTable = new SortableTable(new SortableTableModel(new UserTableModel()));

        // Single selection guarantees that Select always refers to exactly one user.
        userTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        userTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Enables Select exactly while some row is selected and disables it again when the
                // selection is cleared.
                okAction.setEnabled(userTable.getSelectedRow() >= 0);
            }
        });

        panel.add(new JScrollPane(userTable));

        return panel;
    }

    /**
     * Overrides the count and value methods to read directly from foundUsers, so the rows always
     * reflect that list rather than data stored in DefaultTableModel.
     */
    private class UserTableModel extends DefaultTableModel {

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public int getRowCount() {
            return foundUsers.size();
        }

        /**
         * Column 0 is the account name and column 1 the display name; any other index throws.
         */
        @Override
        public Object getValueAt(int row, int column) {
            LdapFoundUser user = foundUsers.get(row);
            switch (column) {
            case 0:
                return user.getAccountName();
            case 1:
                return user.getDisplayName();
            default:
                throw new RuntimeException("Unhandled column index: " + column);
            }
        }

        /**
         * Both columns report String, which determines how the table renders and sorts them.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            switch (columnIndex) {
            case 0:
            case 1:
                return String.class;
            default:
                throw new RuntimeException("Unhandled column index: " + columnIndex);
            }
        }

    }

}
