/*
 * Lets an administrator pick users found in an LDAP directory, grouped under their base DNs in a
 * filterable tree table, give each a role, and create them as LDAP-directory accounts in one
 * batch. showDialog loads the LDAP search results and the existing accounts with their roles
 * before the dialog builds its panels, so the table starts from that data. The rows, renderers and
 * editors share two case-insensitive maps: existingUserMappings, which locks accounts that already
 * exist, and addedUserMappings, which holds every pending selection with its DN and role. Ticking
 * check boxes or choosing roles edits addedUserMappings and refreshes the Add Users button, whose
 * action then creates one account per entry.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.AbstractRow;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationMethod;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapBaseDn;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUser;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapFoundUsers;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserExistsException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class CreateNewUserLdapSimpleDialog extends StandardDialog {
    /**
     * A base DN row with more than this many children asks for confirmation before selecting them
     * all; with 11 children the prompt shows, with 10 it does not.
     */
    private static final int CONFIRM_USER_ADD_THRESHOLD = 10;

    /**
     * Headers by column index; the row getValueAt methods, the filter columns and the renderer and
     * editor wiring all use this order: 0 check box, 1 display name, 2 account name, 3 role.
     */
    private final String[] columnNames = {"Add", "LDAP Display Name", "LDAP Username", "Role"};
    private final ClientServices services;
    /**
     * Filled by showDialog before pack; createContentPanel makes one parent row per key, each
     * holding that key's users as children.
     */
    private LinkedHashMap<LdapBaseDn, List<LdapFoundUser>> ldapUsers = new LinkedHashMap<>();
    /**
     * The window passed to showDialog; used as owner of the progress windows and of the custom
     * user dialog.
     */
    private Window parent;
    private TreeTable userTable;
    private LdapUserTreeTableModel userTableModel;
    /**
     * Pending account name to (DN, role); case-insensitive, so names differing only in case share
     * one entry. Each entry becomes one addUser call, and updateOkButton enables the Add Users
     * action only while this map has entries.
     */
    private Map<String, Pair<String, Role>> addedUserMappings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Existing account name to role, loaded in showDialog; case-insensitive so an LDAP account
     * name matches an existing account whatever its case. Accounts found here cannot be ticked and
     * show their current role in gray.
     */
    private Map<String, Role> existingUserMappings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Created and disabled in createButtonPanel; afterwards switched on or off only through
     * updateOkButton.
     */
    private Action createAction;

    /**
     * Builds the dialog with a Frame owner when parent is a frame, otherwise with a Dialog owner,
     * which is null when parent is neither; loads data under a progress window, then packs, sizes
     * and shows the modal dialog. If any existing user's role lookup throws NoSuchUserException,
     * the dialog is disposed and never shown.
     */
    public static void showDialog(final Window parent, String title, final ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("ClientServices Cannot be null");
        }
        final CreateNewUserLdapSimpleDialog createUserDialog;
        if (parent instanceof Frame) {
            createUserDialog = new CreateNewUserLdapSimpleDialog((Frame) parent, title, services);
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            createUserDialog = new CreateNewUserLdapSimpleDialog(dialog, title, services);
        }
        createUserDialog.parent = parent;

        // Set from inside the runnable so the outcome of the role lookups can be checked once the
        // progress window call returns.
        final MutableSingleton<Boolean> failure = new MutableSingleton<>(false);
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                LdapFoundUsers foundUsers = createUserDialog.services.getUserAccountManager().findAllUsersOnLdapServer();
                // Must be filled before pack, because createContentPanel reads ldapUsers when the
                // panels are built.
                createUserDialog.ldapUsers.putAll(foundUsers.getFoundUsers());

                List<String> users = createUserDialog.services.getUserAccountManager().getUsers();
                for (String user : users) {
                    try {
                        // A user listed by getUsers but missing when its role is fetched makes the
                        // whole load count as failed; the loop still goes on through the remaining
                        // users.
                        createUserDialog.existingUserMappings.put(user, createUserDialog.services.getUserAccountManager().getRole(user));
                    } catch (NoSuchUserException nsue) {
                        failure.set(true);
                    }
                }
            }
        }, parent, "Searching LDAP directory...");

        if (failure.get()) {
            createUserDialog.dispose();
            return;
        }

        // userTableModel and userTable are only assigned in createContentPanel, so they are used
        // below only after pack has built the panels.
        createUserDialog.pack();

        // Refreshes the table from the rows built during pack before the columns are sized to
        // their content.
        createUserDialog.userTableModel.fireTableDataChanged();
        createUserDialog.setResizable(false);
        TableUtils.autoResizeAllColumns(createUserDialog.userTable);
        UiUtils.centerWindow(createUserDialog);

        createUserDialog.setVisible(true);
    }

    /**
     * Modal dialog owned by a frame; closing it disposes it.
     */
    private CreateNewUserLdapSimpleDialog(Frame parent, String title, ClientServices services) {
        super(parent, title, true);
        this.services = services;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Same as the frame constructor but owned by a dialog, which may be null.
     */
    private CreateNewUserLdapSimpleDialog(Dialog parent, String title, ClientServices services) {
        super(parent, title, true);
        this.services = services;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * No banner; only the table content and the button row are shown.
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Builds the Add Users, Cancel and Custom User buttons; Add Users starts disabled and is the
     * default action, Cancel is the default cancel action.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        panel.add(new JButton(createAction = new ActionBean()
                .setName("Add Users")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        UiUtils.runWithProgressWindow(new Runnable() {
                            @Override
                            public void run() {
                                // Hides the dialog first so only the progress window is visible
                                // while accounts are created; the dialog is disposed after the
                                // loop.
                                setVisible(false);
                                // One account per pending entry, in case-insensitive key order; a
                                // failure for one user shows a message and moves on to the next.
                                for (Map.Entry<String, Pair<String, Role>> addedUser : addedUserMappings.entrySet()) {
                                    ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
                                    // A fresh SessionInfo for the current client session and role
                                    // is built for each user, stamped with the time of that
                                    // iteration.
                                    SessionInfo sessionInfo = new SessionInfo(
                                            new SessionId(clientSessionInfo.getSessionId()),
                                            clientSessionInfo.getUsername(),
                                            services.getCurrentUserManager().getRole(),
                                            Instant.now().toEpochMilli(),
                                            SessionInfo.SessionType.JAVA_CLIENT,
                                            clientSessionInfo.getServerAddress(),
                                            null,
                                            null
                                    );
                                    // The stored DN is used as the LDAP identity with the FULL_DN
                                    // method.
                                    LdapAuthenticationUserProperties userProperties = new LdapAuthenticationUserProperties(LdapAuthenticationMethod.FULL_DN, addedUser.getValue().getFirst(), null, null);
                                    try {
                                        // The account name is lowercased for both name arguments,
                                        // so mixed-case LDAP names are stored lowercase.
                                        services.getUserAccountManager().addUser(
                                                addedUser.getKey().toLowerCase(),
                                                null,
                                                UserDirectory.LDAP,
                                                addedUser.getValue().getSecond(),
                                                userProperties,
                                                addedUser.getKey().toLowerCase(),
                                                null,
                                                null,
                                                sessionInfo,
                                                new UserActivitySource("Java Client", "Ldap user added"));
                                    } catch (UserExistsException ex) {
                                        // Reports the duplicate by the key as it came from LDAP,
                                        // not the lowercased form passed to addUser.
                                        JOptionPane.showMessageDialog(
                                                CreateNewUserLdapSimpleDialog.this,
                                                "A user account with the name " + addedUser.getKey() + " already exists.",
                                                "User Creation Failed",
                                                JOptionPane.ERROR_MESSAGE);
                                    } catch (Exception ex) {
                                        JOptionPane.showMessageDialog(
                                                CreateNewUserLdapSimpleDialog.this,
                                                "The user " + addedUser.getKey() + " could not be created.",
                                                "User Creation Failed",
                                                JOptionPane.ERROR_MESSAGE);
                                    }
                                }
                                dispose();
                            }
                        }, parent, "Adding Users...");
                    }
                })
        ), ButtonPanel.AFFIRMATIVE_BUTTON);

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean()
                .setName("Cancel")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Closes without creating anything; pending selections are discarded with
                        // the dialog.
                        setVisible(false);
                        dispose();
                    }
                })
        ), ButtonPanel.CANCEL_BUTTON);

        panel.add(new JButton(new ActionBean()
                .setName("Custom User")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Opens the single-user dialog over the same owner; this dialog closes
                        // only if that one reports a user was added, otherwise the LDAP list stays
                        // open.
                        boolean added = CreateNewUserDialog.showDialog(parent, "Create Custom User", services);
                        if (added) {
                            setVisible(false);
                            dispose();
                        }
                    }
                })
        ), ButtonPanel.OTHER_BUTTON);

        // Starts disabled since nothing is selected yet; updateOkButton enables it once
        // addedUserMappings has an entry.
        createAction.setEnabled(false);

        setDefaultAction(createAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Builds one expandable parent row per base DN with its users as children, wraps the model in
     * a quick filter, and lays the filter field out above the scrolling tree table.
     */
    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        List<LdapBaseDnRow> userRows = new ArrayList<>();
        for (Map.Entry<LdapBaseDn, List<LdapFoundUser>> entry : ldapUsers.entrySet()) {
            LdapBaseDn baseDn = entry.getKey();
            List<LdapFoundUser> users = entry.getValue();

            LdapBaseDnRow baseDnRow = new LdapBaseDnRow(baseDn, users);
            userRows.add(baseDnRow);
        }
        userTableModel = new LdapUserTreeTableModel(userRows);

        // The table is built on the filter's display model rather than userTableModel, so typed
        // text narrows rows by columns 1 and 2 only.
        QuickTableFilterField filterField = new QuickTableFilterField(userTableModel, new int[] {1, 2});
        userTable = new TreeTable(filterField.getDisplayTableModel());

        // Column 0 shows and edits the check box for both base DN rows and user rows; the editor's
        // Boolean value arrives in each row's setValueAt.
        TableColumn column = userTable.getColumnModel().getColumn(0);
        column.setCellRenderer(new AddUserCellRenderer());
        column.setCellEditor(new AddUserCellEditor(new JCheckBox()));

        // Column 3 shows the role as a combo box only for pending users; the minimum width keeps
        // that combo box readable.
        column = userTable.getColumnModel().getColumn(3);
        column.setCellRenderer(new RoleCellRenderer());
        column.setCellEditor(new RoleCellEditor());
        column.setMinWidth(90);

        // Column 1 carries the tree handles and lines and is also the initial sort column.
        userTable.setExpandableColumn(1);
        userTable.setShowsRootHandles(true);
        userTable.setShowTreeLines(true);
        userTable.sortColumn(1);
        userTable.setShowSortOrderNumber(false);
        userTable.setAutoResizeMode(257);

        JScrollPane scrollPane = new JScrollPane(userTable);

        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(filterField)
                .addComponent(scrollPane)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(filterField)
                .addComponent(scrollPane)
        );

        return panel;
    }

    private void updateOkButton() {
        // Only gate on the Add Users action; called after every change made through the row
        // setValueAt methods.
        createAction.setEnabled(!addedUserMappings.isEmpty());
    }

    /**
     * Sets column 3's preferred width to the wider of the role editor prepared for row 0 plus 10
     * pixels and the header, then adds 10 more. For example, an editor 120 pixels wide and a
     * header 80 wide give max(130, 80) + 10 = 140.
     */
    private void sizeRoleComboboxColumn() {
        int width = 0;
        int columnIndex = 3;
        TableColumn column = userTable.getColumnModel().getColumn(columnIndex);
        TableCellEditor editor = column.getCellEditor();
        Component comp = userTable.prepareEditor(editor, 0, columnIndex);

        width = comp.getPreferredSize().width + 10;

        Object value = column.getHeaderValue();
        TableCellRenderer renderer = column.getHeaderRenderer();
        // Columns without their own header renderer fall back to the table header's default one.
        if (renderer == null) {
            renderer = userTable.getTableHeader().getDefaultRenderer();
        }
        comp = renderer.getTableCellRendererComponent(userTable, value, false, false, -1, columnIndex);
        width = Math.max(width, comp.getPreferredSize().width);

        // Add a few pixels to the width
        column.setPreferredWidth(width + 10);
    }

    /**
     * Parent row for one base DN; its check box selects or clears all its users at once, and its
     * checked state is derived from the children rather than stored.
     */
    private class LdapBaseDnRow extends AbstractExpandableRow {
        private final LdapBaseDn baseDn;
        private final List<LdapFoundUserRow> users;

        public LdapBaseDnRow(LdapBaseDn baseDn, List<LdapFoundUser> users) {
            this.baseDn = baseDn;
            // Each found user is wrapped in a child row whose parent is set to this row so the
            // tree table places it under this base DN.
            this.users = new ArrayList<>();

            for (LdapFoundUser user : users) {
                LdapFoundUserRow row = new LdapFoundUserRow(user);
                row.setParent(this);
                this.users.add(row);
            }
        }

        @Override
        public List<LdapFoundUserRow> getChildren() {
            return users;
        }

        /**
         * Children are fixed at construction; a list passed here is ignored.
         */
        @Override
        public void setChildren(List<?> children) {
            // Nothing to do!
        }

        @Override
        public Object getValueAt(int col) {
            switch (col) {
                case 0:
                    // Returns the row itself so the check box renderer and editor can inspect all
                    // children to decide the combined state.
                    return this;
                case 1:
                    return baseDn.getBaseDn();
                case 2:
                    // No account name or role at the base DN level; the role renderer and editor
                    // return no component for null.
                    return null;
                case 3:
                    return null;
                default:
                    throw new IllegalArgumentException("Unhandled column index: " + col);
            }
        }

        @Override
        public void setValueAt(Object value, int column) {
            switch (column) {
                case 0:
                    // Only selecting asks for confirmation; clearing a large group is never
                    // prompted. Declining leaves every child unchanged.
                    if ((Boolean) value && users.size() > CONFIRM_USER_ADD_THRESHOLD) {
                        int confirm = JOptionPane.showConfirmDialog(
                                CreateNewUserLdapSimpleDialog.this,
                                "Selecting this entry will add " + users.size() + " users. Proceed? ",
                                "Add Multiple Users",
                                JOptionPane.YES_NO_OPTION);
                        if (confirm != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    // Selecting puts each non-existing child with MONITOR_ONLY, replacing any role
                    // chosen earlier for it; clearing, or meeting an existing account, removes the
                    // entry. Example: ticking over children a (pending with another role), b
                    // (existing) and c (not pending) leaves a and c with MONITOR_ONLY and no entry
                    // for b.
                    for (LdapFoundUserRow userRow : users) {
                        LdapFoundUser user = userRow.user;
                        String accountName = user.getAccountName();
                        boolean existingUser = existingUserMappings.containsKey(user.getAccountName());

                        if ((Boolean) value && !existingUser) {
                            addedUserMappings.put(accountName, new ImmutablePair<>(user.getDn(), Role.MONITOR_ONLY));
                        } else {
                            addedUserMappings.remove(accountName);
                        }
                    }
                    // Full refresh, because every child row's check box and role cell may have
                    // changed.
                    userTableModel.fireTableDataChanged();
                    updateOkButton();
                    break;
                default:
                    // do nothing
            }
        }

        /**
         * Only the check box is editable on a base DN row, even when every child already exists.
         */
        @Override
        public boolean isCellEditable(int col) {
            switch (col) {
                case 0:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public boolean hasChildren() {
            return users != null && !users.isEmpty();
        }

        @Override
        public int getChildrenCount() {
            return users.size();
        }

        /**
         * Always expandable, even with no users; such a row then renders no check box.
         */
        @Override
        public boolean isExpandable() {
            return true;
        }
    }

    /**
     * Child row for one found user; columns 0 and 3 return the LdapFoundUser itself so the check
     * box and role cells can look up both maps by account name.
     */
    private class LdapFoundUserRow extends AbstractRow {
        private final LdapFoundUser user;

        public LdapFoundUserRow(LdapFoundUser user) {
            this.user = user;
        }

        @Override
        public Object getValueAt(int column) {
            switch (column) {
                case 0:
                    return user;
                case 1:
                    return user.getDisplayName();
                case 2:
                    return user.getAccountName();
                case 3:
                    return user;
                default:
                    throw new RuntimeException("Unhandled column index: " + column);
            }
        }

        @Override
        public Class<?> getCellClassAt(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return LdapFoundUser.class;
                case 1:
                case 2:
                    return String.class;
                case 3:
                    return LdapFoundUser.class;
                default:
                    throw new RuntimeException("Unhandled column index: " + columnIndex);
            }
        }

        @Override
        public void setValueAt(Object value, int column) {
            // The key for both maps; differences in case do not matter because both maps compare
            // keys case-insensitively.
            String accountName = user.getAccountName();
            switch (column) {
                case 0:
                    // Ticking keeps an existing pending entry, so a role already picked survives,
                    // and never adds an account that exists; clearing drops the entry.
                    if ((Boolean) value) {
                        if (!addedUserMappings.containsKey(accountName) && !existingUserMappings.containsKey(accountName)) {
                            addedUserMappings.put(accountName, new ImmutablePair<>(user.getDn(), Role.MONITOR_ONLY));
                        }
                    } else {
                        addedUserMappings.remove(accountName);
                    }
                    // Repaints only this row; a negative index from the model is skipped.
                    int row = userTableModel.getRowIndex(this);
                    if (row >= 0) {
                        userTableModel.fireTableRowsUpdated(row, row);
                    }
                    break;
                case 3:
                    // Role edits are only possible while the user is pending (see isCellEditable),
                    // so this replaces the role and keeps the stored DN.
                    addedUserMappings.put(accountName, new ImmutablePair<>(user.getDn(), (Role) value));
                    break;
                default:
                    // do nothing
            }
            // Runs for every column, so the Add Users button follows the map after each edit.
            updateOkButton();
        }

        @Override
        public boolean isCellEditable(int column) {
            switch (column) {
                case 0:
                    // Existing accounts cannot be ticked.
                    return !existingUserMappings.containsKey(user.getAccountName());
                case 1:
                case 2:
                    return false;
                case 3:
                    // The role can be changed only after the user is ticked; unticked and existing
                    // users get a read-only cell.
                    return addedUserMappings.get(user.getAccountName()) != null;
                default:
                    throw new RuntimeException("Unhandled column index: " + column);
            }
        }
    }

    /**
     * Tree table model over the base DN rows; column count and headers come from columnNames, cell
     * values from the row classes.
     */
    private class LdapUserTreeTableModel extends TreeTableModel<LdapBaseDnRow> {
        public LdapUserTreeTableModel(List<LdapBaseDnRow> rows) {
            super(rows);
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }
    }

    /**
     * Check box editor that starts from the row's current state, so a click flips what is shown;
     * DefaultCellEditor reports the check box state as a Boolean to the row's setValueAt.
     */
    private class AddUserCellEditor extends DefaultCellEditor {
        private final JCheckBox checkbox;

        public AddUserCellEditor(JCheckBox checkbox) {
            super(checkbox);
            this.checkbox = checkbox;
            this.checkbox.setHorizontalAlignment(JCheckBox.CENTER);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // A base DN row starts unchecked if any child is neither pending nor existing, and
            // checked otherwise; an empty base DN gets no editor component.
            if (value instanceof LdapBaseDnRow) {
                LdapBaseDnRow baseDn = (LdapBaseDnRow) value;
                if (baseDn.users.isEmpty()) {
                    return null;
                } else {
                    for (LdapFoundUserRow userRow : baseDn.users) {
                        if (!addedUserMappings.containsKey(userRow.user.getAccountName()) && !existingUserMappings.containsKey(userRow.user.getAccountName())) {
                            checkbox.setSelected(false);
                            return checkbox;
                        }
                    }
                    checkbox.setSelected(true);
                }
            } else if (value instanceof LdapFoundUser) {
                LdapFoundUser user = (LdapFoundUser) value;
                // The base editor hands back the same check box passed to the constructor; its
                // selection is then set from whether the user is pending.
                JCheckBox checkbox = (JCheckBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
                checkbox.setSelected(addedUserMappings.containsKey(user.getAccountName()));
            }
            return checkbox;
        }
    }

    /**
     * One check box is reused for every cell, so colours, enabled state and selection are set on
     * each call to avoid carrying over from the previous cell.
     */
    private class AddUserCellRenderer implements TableCellRenderer {
        private final JCheckBox checkbox = new JCheckBox();

        public AddUserCellRenderer() {
            checkbox.setHorizontalAlignment(JCheckBox.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                return null;
            }

            if (isSelected) {
                checkbox.setForeground(table.getSelectionForeground());
                checkbox.setBackground(table.getSelectionBackground());
            } else {
                checkbox.setForeground(table.getForeground());
                checkbox.setBackground(table.getBackground());
            }

            // Same combined rule as the editor: checked only when every child is pending or
            // already exists. Example: with one child pending, one existing and one neither, the
            // box shows unchecked.
            if (value instanceof LdapBaseDnRow) {
                LdapBaseDnRow baseDn = (LdapBaseDnRow) value;
                checkbox.setEnabled(true);
                if (baseDn.users.isEmpty()) {
                    return null;
                } else {
                    for (LdapFoundUserRow userRow : baseDn.users) {
                        if (!addedUserMappings.containsKey(userRow.user.getAccountName()) && !existingUserMappings.containsKey(userRow.user.getAccountName())) {
                            checkbox.setSelected(false);
                            return checkbox;
                        }
                    }
                    checkbox.setSelected(true);
                }
            } else if (value instanceof LdapFoundUser) {
                LdapFoundUser user = (LdapFoundUser) value;
                boolean existingUser = existingUserMappings.containsKey(user.getAccountName());
                // Existing accounts show a disabled, unchecked box, matching isCellEditable, which
                // refuses to edit them.
                if (existingUser) {
                    checkbox.setEnabled(false);
                    checkbox.setSelected(false);
                } else {
                    checkbox.setEnabled(true);
                    checkbox.setSelected(addedUserMappings.containsKey(user.getAccountName()));
                }
            }

            return checkbox;
        }
    }

    /**
     * Shows an existing account's role as gray text, a pending user's role inside a combo box, and
     * an empty label for users not ticked.
     */
    private class RoleCellRenderer extends DefaultTableCellRenderer {
        private final JComboBox<Object> comboBox;

        public RoleCellRenderer() {
            comboBox = CreateNewUserLdapSimpleDialog.getRoleComboBox();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The base call runs first so the label's colours are reset for this cell before any
            // gray is applied, keeping gray from leaking to other cells.
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value == null) {
                return null;
            }
            LdapFoundUser user = (LdapFoundUser) value;
            Role role = existingUserMappings.get(user.getAccountName());
            if (role != null) {
                label.setForeground(Color.GRAY);
                label.setText(role.getDisplayName());
                return label;
            } else {
                if (addedUserMappings.get(user.getAccountName()) == null) {
                    label.setText(null);
                    return label;
                }
                role = addedUserMappings.get(user.getAccountName()).getSecond();
                // One combo box is shared by all pending rows and only displays the chosen role;
                // changing it happens through RoleCellEditor.
                comboBox.setSelectedItem(role);
                return comboBox;
            }
        }
    }

    /**
     * Combo box editor that starts at the user's current role; its selected Role is what
     * LdapFoundUserRow.setValueAt stores for column 3.
     */
    private class RoleCellEditor extends DefaultCellEditor {
        public RoleCellEditor() {
            super(CreateNewUserLdapSimpleDialog.getRoleComboBox());
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            @SuppressWarnings("unchecked") JComboBox<Object> combobox = (JComboBox) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            if (value == null) {
                return null;
            }
            LdapFoundUser user = (LdapFoundUser) value;
            // The existing role is checked first, though existing users are not editable here; for
            // pending users the role comes from addedUserMappings, which holds the user since the
            // cell is only editable then.
            Role role = existingUserMappings.get(user.getAccountName());
            if (role == null) {
                role = addedUserMappings.get(user.getAccountName()).getSecond();
            }
            if (role == null) {
                // With no role found, the first Role constant is preselected.
                combobox.setSelectedIndex(0);
            } else {
                combobox.setSelectedItem(role);
            }

            return combobox;
        }
    }

    /**
     * A fresh combo box listing every Role constant in declaration order, shown through the
     * labeled list renderer; the role renderer and role editor each get their own instance.
     */
    private static JComboBox<Object> getRoleComboBox() {
        List<Object> items = new ArrayList<>();
        items.addAll(Arrays.asList(Role.values()));

        JComboBox<Object> combobox = new JComboBox<>(items.toArray());
        combobox.setRenderer(Renderers.getLabeledListCellRenderer());
        return combobox;
    }
}
