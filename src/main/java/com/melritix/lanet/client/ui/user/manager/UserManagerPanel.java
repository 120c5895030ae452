/*
 * Shows the user accounts from the LDAP and internal directories in a sortable, single-selection
 * table, with buttons to add, edit, delete, activate, deactivate, change device access and open
 * LDAP settings. The constructor builds the layout and loads every account and its per-user
 * session timeout with blocking calls. After that the table changes only through two listeners,
 * which apply account and session-setting events to the private UserTableModel; the owner must
 * call registerPanelAsListener to start them and unregisterPanelAsListener to stop them. The
 * selection is held as a username rather than a row index, and button actions send async requests
 * without touching the table themselves.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ui.user.CreateNewUserDialog;
import com.melritix.lanet.client.ui.user.CreateNewUserLdapSimpleDialog;
import com.melritix.lanet.client.ui.user.EditUserDialog;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationUserProperties;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.session.SessionSettingsManager;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerEvent;
import com.melritix.lanet.commons.core.session.SessionSettingsManagerListener;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManagerAsync;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.jcip.annotations.Immutable;
import net.miginfocom.swing.MigLayout;

public class UserManagerPanel extends JPanel {
    private final ClientServices services;
    private final UserAccountManager userAccountManager;
    private final UserAccountManagerAsync userAccountManagerAsync;
    private final SessionSettingsManager sessionSettingsManager;

    private JButton activateButton;
    private JButton createButton;
    private JButton deactivateButton;
    private JButton deleteButton;
    private JButton deviceAccessButton;
    private JButton editButton;
    private JButton ldapSettingsButton;
    private JTable userTable;
    private UserTableModel userTableModel;
    private TableRowSorter<UserTableModel> rowSorter;

    /**
     * Username of the logged-in account, read once at construction; updateButtons compares it with
     * the selected row so that this account cannot be deleted, activated or deactivated from here.
     */
    private final String currentUsername;
    /**
     * Null when no row is selected; set by the selection listener from the model row behind the
     * selected view row, so it still names the same account after re-sorting or inserts.
     */
    private String selectedUsername;
    /**
     * System-wide timeout shown in the Session Timeout column for accounts without their own
     * value; set in the constructor and replaced by GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED
     * events.
     */
    private long globalSessionTimeoutInterval;

    /**
     * Kept in fields so that unregisterPanelAsListener removes the same instances that
     * registerPanelAsListener added.
     */
    private final UserAccountManagerListener userAccountManagerListener = new UserAccountManagerListenerImpl();
    private final SessionSettingsManagerListener sessionSettingsManagerListener = new SessionSettingsManagerListenerImpl();

    /**
     * The format is given a single mapping from Long.MAX_VALUE to "Never", so that value can be
     * shown as Never rather than as an interval; the Session Timeout column uses it for both
     * per-user and global values.
     */
    private final Format timeIntervalFormat = new TimeIntervalFormat(CollectionUtils.toImmutableMap(new ImmutablePair<>(Long.MAX_VALUE, "Never")));

    public UserManagerPanel(ClientServices services) {
        this.services = services;
        userAccountManager = services.getUserAccountManager();
        userAccountManagerAsync = services.getUserAccountManagerAsync();
        sessionSettingsManager = services.getSessionSettingsManager();
        currentUsername = services.getCurrentUserManager().getUsername();
        // Column 0 grows and holds the table, column 1 holds the buttons; of the nine rows only
        // the last grows, so the buttons keep their height while the table takes the extra space.
        setLayout(new MigLayout("", "[grow][]", "[][][][][][][][][grow]"));
        ldapSettingsButton = new JButton("LDAP Authentication Settings...");
        ldapSettingsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                ldapSettingsButtonActionPerformed(evt);
            }
        });
        // Row 0 of column 0 sits above the table, which starts at row 1.
        add(ldapSettingsButton, "cell 0 0");
        createButton = new JButton("Add");
        createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                createButtonActionPerformed(evt);
            }
        });
        // A single-user license disables Add for the life of the panel; updateButtons never
        // touches createButton, so this setting stays.
        boolean isSingleUserLicense = services.getClientLicensePropertiesService().getLicenseFeatures().isSingleUserLicense();
        createButton.setEnabled(!isSingleUserLicense);
        add(createButton, "cell 1 1,growx");
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        add(deleteButton, "cell 1 2,growx");
        editButton = new JButton("Edit");
        editButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                editButtonActionPerformed(evt);
            }
        });
        add(editButton, "cell 1 3,growx");
        activateButton = new JButton("Activate");
        activateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                activateButtonActionPerformed(evt);
            }
        });
        add(activateButton, "cell 1 4,growx");
        deactivateButton = new JButton("Deactivate");
        deactivateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deactivateButtonActionPerformed(evt);
            }
        });
        add(deactivateButton, "cell 1 5,growx");
        deviceAccessButton = new JButton("Modify Device Access");
        deviceAccessButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deviceAccessButtonActionPerformed(evt);
            }
        });
        add(deviceAccessButton, "cell 1 6,growx");
        // Runs before the table model exists; this is only possible because selectedUsername is
        // still null, so getSelectedUser returns without touching the model and every
        // selection-dependent button starts disabled.
        updateButtons();
        userTableModel = new UserTableModel();
        userTable = new JTable(userTableModel);
        userTable.getTableHeader().setReorderingAllowed(false);
        // With single selection, getSelectedRow gives the one row the listener needs.
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The sorter reorders only the view; view row numbers must be converted with
        // convertRowIndexToModel before indexing the model.
        rowSorter = new TableRowSorter<UserTableModel>(userTableModel);
        userTable.setRowSorter(rowSorter);
        // Starts the table sorted ascending by the Username column.
        rowSorter.toggleSortOrder(0);
        JScrollPane userTableScrollPane = new JScrollPane(userTable);
        // Spans column 0 from row 1 through row 8, beside the buttons in rows 1 to 6 and down into
        // the growing last row.
        add(userTableScrollPane, "cell 0 1 1 8,grow");
        userTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int row = userTable.getSelectedRow();
                if (row >= 0) {
                    // Converts the view row to the model row, because after sorting, view row 0
                    // may be any position in the model's insertion-ordered list.
                    int index = rowSorter.convertRowIndexToModel(row);
                    selectedUsername = userTableModel.getUser(index).getUsername();
                } else {
                    selectedUsername = null;
                }
                updateButtons();
            }
        });
        // Read before rows are added so the Session Timeout column can show the system default for
        // accounts without their own interval.
        globalSessionTimeoutInterval = sessionSettingsManager.getGlobalSessionTimeoutInterval();
        List<UserInfo> userInfos = userAccountManager.getUserInfos();
        for (UserInfo userInfo : userInfos) {
            // Only LDAP and internal accounts are listed; every other directory is skipped here.
            if (!userInfo.getDirectory().equals(UserDirectory.LDAP) && !userInfo.getDirectory().equals(UserDirectory.INTERNAL)) {
                continue;
            }
            final String username = userInfo.getUsername();
            // A null result means the account has no interval of its own, and column 6 then shows
            // the global value marked "(System Default)".
            final Long sessionTimeoutInterval = sessionSettingsManager.getUserSessionTimeoutInterval(username);
            // The User constructor rejects an empty username or display name and a null directory,
            // role or device access, so one such account would stop the constructor.
            final User user = new User(username, userInfo.getDirectory(), userInfo.getRole(), userInfo.isActivated(), userInfo.getUserDeviceAccess(), sessionTimeoutInterval, userInfo.getLdapUserProperties(), userInfo.getDisplayName());
            userTableModel.addUser(user);
        }
    }

    /**
     * Until this is called the table shows only what the constructor loaded and misses later
     * changes, including those caused by this panel's own buttons.
     */
    public void registerPanelAsListener() {
        userAccountManager.addUserAccountManagerListener(userAccountManagerListener);
        sessionSettingsManager.addSessionSettingsManagerListener(sessionSettingsManagerListener);
    }

    public void unregisterPanelAsListener() {
        userAccountManager.removeUserAccountManagerListener(userAccountManagerListener);
        sessionSettingsManager.removeSessionSettingsManagerListener(sessionSettingsManagerListener);
    }

    private Window getWindow() {
        return SwingUtilities.getWindowAncestor(this);
    }

    /**
     * Looks the account up by name rather than by row, so the result follows the account whatever
     * the sort order.
     */
    private User getSelectedUser() {
        return selectedUsername != null ? userTableModel.getUser(selectedUsername) : null;
    }

    /**
     * Recomputes every selection-dependent button from the selected account; called on each
     * selection change and after each account event, since an event can change activation or role
     * without changing the selection.
     */
    private void updateButtons() {
        final User selectedUser = getSelectedUser();
        if (selectedUser != null) {
            final Role role = selectedUser.getRole();
            // Device access can be changed only for roles outside ALL_DEVICE_ACCESS_ROLES.
            deviceAccessButton.setEnabled(!UserDeviceAccess.ALL_DEVICE_ACCESS_ROLES.contains(role));
            // For the logged-in account only Edit stays available, so an administrator cannot
            // delete, activate or deactivate their own account here.
            if (currentUsername.equals(selectedUser.getUsername())) {
                activateButton.setEnabled(false);
                deactivateButton.setEnabled(false);
                deleteButton.setEnabled(false);
                editButton.setEnabled(true);
            } else {
                // Activate and Deactivate are opposites: an active account enables only
                // Deactivate, a disabled one only Activate.
                final boolean active = selectedUser.isActivated();
                activateButton.setEnabled(!active);
                deactivateButton.setEnabled(active);
                deleteButton.setEnabled(true);
                editButton.setEnabled(true);
            }
        } else {
            activateButton.setEnabled(false);
            deactivateButton.setEnabled(false);
            deleteButton.setEnabled(false);
            editButton.setEnabled(false);
            deviceAccessButton.setEnabled(false);
        }
    }

    private void ldapSettingsButtonActionPerformed(ActionEvent evt) {
        LdapAuthSettingsDialog.showDialog(getWindow(), services);
    }

    private void deviceAccessButtonActionPerformed(ActionEvent evt) {
        final User selectedUser = getSelectedUser();
        if (selectedUser != null) {
            AllDeviceAccessDialog.showDialog(getWindow(), services, selectedUser.getUsername());
        }
    }

    private void editButtonActionPerformed(ActionEvent evt) {
        final User selectedUser = getSelectedUser();
        if (selectedUser != null) {
            EditUserDialog.showDialog(getWindow(), "Edit User", selectedUser.getUsername(), services);
        }
    }

    private void createButtonActionPerformed(ActionEvent evt) {
        // A mutable holder is needed because the anonymous Runnable cannot assign a local
        // variable; it starts as false, which selects the plain dialog.
        final MutableSingleton<Boolean> useLdapDialog = new MutableSingleton<>(false);
        // The login-settings lookups run under a progress window titled "Loading..."; the flag is
        // read only after this call returns.
        UiUtils.runWithProgressWindow(new Runnable() {
            @Override
            public void run() {
                // The LDAP dialog is chosen only when LDAP authentication is enabled and the LDAP
                // properties have a non-null LDAP user; if either is missing the internal-user
                // dialog is shown.
                useLdapDialog.set(services.getLoginSettingsManager().getLoginSettings().isLdapAuthenticationEnabled()
                        && services.getLoginSettingsManager().getLdapAuthenticationProperties().getLdapUser() != null);
            }
        }, getWindow(), "Loading...");
        if (useLdapDialog.get()) {
            CreateNewUserLdapSimpleDialog.showDialog(getWindow(), "Add LDAP Users", services);
        } else {
            CreateNewUserDialog.showDialog(getWindow(), "Add New User", services);
        }
    }

    private void deleteButtonActionPerformed(ActionEvent evt) {
        final User selectedUser = getSelectedUser();
        if (selectedUser != null) {
            // Deletion, like deactivation, asks for a Yes/No confirmation; any answer but Yes,
            // including closing the dialog, does nothing.
            final int answer = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete this user?",
                    "Delete user", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                final ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
                // Describes the current client session as the one making the request, stamped with
                // the current time in epoch milliseconds; the same value is built for activate and
                // deactivate.
                final SessionInfo sessionInfo = new SessionInfo(
                        new SessionId(clientSessionInfo.getSessionId()),
                        clientSessionInfo.getUsername(),
                        services.getCurrentUserManager().getRole(),
                        Instant.now().toEpochMilli(),
                        SessionInfo.SessionType.JAVA_CLIENT,
                        clientSessionInfo.getServerAddress(),
                        null,
                        null
                );
                // The chained callbacks show a progress window while the request runs, then on
                // failure log it and show an error dialog; the row itself is removed only when the
                // USER_REMOVED event reaches the listener.
                userAccountManagerAsync.removeUser(selectedUser.getUsername(), sessionInfo, new UserActivitySource("Java Client", "User removed"), AsyncCallbacks.chainedCallback(AsyncCallbacks.progressWindowCallback(getWindow(), "Deleting user..."), AsyncCallbacks.logFailureCallback("failed to delete user"), AsyncCallbacks.errorDialogCallback(getWindow(), "Failed to Delete User", "Failed to delete user.")));
            }
        }
    }

    private void activateButtonActionPerformed(ActionEvent evt) {
        final User selectedUser = getSelectedUser();
        // Activation is sent without a confirmation prompt, unlike deactivation and deletion.
        if (selectedUser != null) {
            final ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
            final SessionInfo sessionInfo = new SessionInfo(
                    new SessionId(clientSessionInfo.getSessionId()),
                    clientSessionInfo.getUsername(),
                    services.getCurrentUserManager().getRole(),
                    Instant.now().toEpochMilli(),
                    SessionInfo.SessionType.JAVA_CLIENT,
                    clientSessionInfo.getServerAddress(),
                    null,
                    null
            );
            // Sends the activation asynchronously; the Active column and the buttons update when
            // USER_ACTIVATED arrives through the listener.
            userAccountManagerAsync.setUserActivated(selectedUser.getUsername(), true, sessionInfo, new UserActivitySource("Java Client", "User status changed to activated"), AsyncCallbacks.chainedCallback(AsyncCallbacks.progressWindowCallback(getWindow(), "Activating user..."), AsyncCallbacks.logFailureCallback("failed to activate user"), AsyncCallbacks.errorDialogCallback(getWindow(), "Failed to Activate User", "Failed to activate user.")));
        }
    }

    private void deactivateButtonActionPerformed(ActionEvent evt) {
        final User selectedUser = getSelectedUser();
        if (selectedUser != null) {
            final int answer = JOptionPane.showConfirmDialog(this, "Are you sure you want to deactivate this user?", "Deactivate user", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                final ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
                final SessionInfo sessionInfo = new SessionInfo(
                        new SessionId(clientSessionInfo.getSessionId()),
                        clientSessionInfo.getUsername(),
                        services.getCurrentUserManager().getRole(),
                        Instant.now().toEpochMilli(),
                        SessionInfo.SessionType.JAVA_CLIENT,
                        clientSessionInfo.getServerAddress(),
                        null,
                        null
                );
                // Sends activated=false; the row changes to Disabled when the USER_DEACTIVATED
                // event arrives.
                userAccountManagerAsync.setUserActivated(selectedUser.getUsername(), false, sessionInfo, new UserActivitySource("Java Client", "User status changed to deactivated"), AsyncCallbacks.chainedCallback(AsyncCallbacks.progressWindowCallback(getWindow(), "Deactivating user..."), AsyncCallbacks.logFailureCallback("failed to deactivate user"), AsyncCallbacks.errorDialogCallback(getWindow(), "Failed to Deactivate User", "Failed to deactivate user.")));
            }
        }
    }

    /**
     * One table row: an immutable snapshot of an account whose set methods each return a new copy
     * with one field changed, which the listeners then store back with setUser.
     * sessionTimeoutInterval and ldapProperties may be null; the other references are checked in
     * the constructor.
     */
    @Immutable
    private static class User {
        private final String username;
        private final UserDirectory directory;
        private final Role role;
        private final boolean activated;
        private final UserDeviceAccess userDeviceAccess;
        /**
         * Null means the account uses the global timeout.
         */
        private final Long sessionTimeoutInterval;
        private final LdapAuthenticationUserProperties ldapProperties;
        private final String displayName;

        public User(String username, UserDirectory directory, Role role, boolean activated, UserDeviceAccess userDeviceAccess, Long sessionTimeoutInterval, LdapAuthenticationUserProperties ldapProperties, String displayName) {
            // Each set method goes back through this constructor, so a copy made with an empty
            // display name or null device access throws just like a new row would.
            ValidationUtils.checkEmptyString(username, "username is null");
            ValidationUtils.checkNull(directory, "directory is null");
            ValidationUtils.checkNull(role, "role is null");
            ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
            ValidationUtils.checkEmptyString(displayName, "displayName is null");
            this.username = username;
            this.directory = directory;
            this.role = role;
            this.activated = activated;
            this.userDeviceAccess = userDeviceAccess;
            this.sessionTimeoutInterval = sessionTimeoutInterval;
            this.ldapProperties = ldapProperties;
            this.displayName = displayName;
        }

        public String getUsername() {
            return username;
        }

        public UserDirectory getDirectory() {
            return directory;
        }

        public Role getRole() {
            return role;
        }

        public User setRole(Role role) {
            return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);
        }

        public boolean isActivated() {
            return activated;
        }

        public User setActivated(boolean activated) {
            return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);
        }

        public UserDeviceAccess getUserDeviceAccess() {
            return userDeviceAccess;
        }

        public User setUserDeviceAccess(UserDeviceAccess userDeviceAccess) {
            return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);
        }

        public Long getSessionTimeoutInterval() {
            return sessionTimeoutInterval;
        }

        public User setSessionTimeoutInterval(Long sessionTimeoutInterval) {
            return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);
        }

        public User setLdapProperties(LdapAuthenticationUserProperties ldapProperties){
            return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);
        }

        public String getDisplayName(){ return displayName;}

        public User setDisplayName(String displayName){ return new User(username, directory, role, activated, userDeviceAccess, sessionTimeoutInterval, ldapProperties, displayName);}
    }

    private class UserTableModel extends AbstractTableModel {
        /**
         * Column order here must match the case numbers in getValueAt.
         */
        private final List<String> COLUMN_NAMES = Arrays.asList("Username", "Display Name", "Directory", "Active", "Role", "Device Access", "Session Timeout");
        /**
         * Kept in insertion order; the displayed order comes from the row sorter.
         */
        private final List<User> users = new ArrayList<>();

        /**
         * Appends at the end and fires an insert for that one row, so the sorter places it.
         */
        public void addUser(User user) {
            if (user == null) {
                throw new IllegalArgumentException("user is null");
            }
            final int index = users.size();
            users.add(user);
            fireTableRowsInserted(index, index);
        }

        /**
         * Does nothing for an unknown name, since getIndex returns -1.
         */
        public void removeUser(String username) {
            final int index = getIndex(username);
            if (index >= 0) {
                users.remove(index);
                fireTableRowsDeleted(index, index);
            }
        }

        /**
         * Replaces a row in place and fires an update so the view and sorter refresh that row.
         */
        public void setUser(int index, User user) {
            if (user == null) {
                throw new IllegalArgumentException("user is null");
            }
            users.set(index, user);
            fireTableRowsUpdated(index, index);
        }

        /**
         * Linear search by username; returns -1 when no row matches, so callers must check the
         * result before indexing.
         */
        public int getIndex(String username) {
            if (username == null) {
                throw new IllegalArgumentException("username is null");
            }
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).getUsername().equals(username)) {
                    return i;
                }
            }
            return -1;
        }

        public User getUser(int index) {
            return users.get(index);
        }

        /**
         * An unknown name gives index -1, which the list rejects with IndexOutOfBoundsException.
         */
        public User getUser(String username) {
            return getUser(getIndex(username));
        }

        @Override
        public int getRowCount() {
            return users.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.size();
        }

        @Override
        public String getColumnName(int col) {
            return COLUMN_NAMES.get(col);
        }

        @Override
        public Object getValueAt(int row, int col) {
            // row is a model index; the JTable converts view rows before calling this.
            final User user = users.get(row);
            switch (col) {
                case 0:
                    return user.getUsername();
                case 1:
                    return user.getDisplayName();
                case 2:
                    return user.getDirectory().getDisplayName();
                case 3:
                    // Shows "Active" or "Disabled" rather than a boolean.
                    return user.isActivated() ? "Active" : "Disabled";
                case 4:
                    return user.getRole().getDisplayName();
                case 5: {
                    final UserDeviceAccess userDeviceAccess = user.getUserDeviceAccess();
                    // Checked from broadest to narrowest: full configure access gives "All";
                    // view-all with some configurable devices gives "View All, Limited Config";
                    // otherwise any configurable devices give "Limited (Config)", any viewable
                    // ones "Limited (View)", and nothing "None".
                    if (userDeviceAccess.getEffectiveAllConfigureAccess()) {
                        return "All";
                    } else if (userDeviceAccess.getEffectiveAllViewAccess()) {
                        if (!userDeviceAccess.getEffectiveConfigureDevices().isEmpty()) {
                            return "View All, Limited Config";
                        } else {
                            return "View All";
                        }
                    } else if (!userDeviceAccess.getEffectiveConfigureDevices().isEmpty()) {
                        return "Limited (Config)";
                    } else if (!userDeviceAccess.getViewDevices().isEmpty()) {
                        return "Limited (View)";
                    } else {
                        return "None";
                    }
                }
                case 6: {
                    final Long sessionTimeoutInterval = user.getSessionTimeoutInterval();
                    // An own value is formatted as is; null falls back to the global value with a
                    // suffix, giving for example "<global interval> (System Default)". The global
                    // value is read at paint time, so a repaint is enough after it changes.
                    return sessionTimeoutInterval != null ? timeIntervalFormat.format(sessionTimeoutInterval) : String.format("%s (System Default)", timeIntervalFormat.format(globalSessionTimeoutInterval));
                }
                default:
                    return null;
            }
        }
    }

    /**
     * Applies each account event to the matching row and then refreshes the buttons; all cases
     * except USER_ADDED and USER_REMOVED expect the username to be in the model already.
     */
    private class UserAccountManagerListenerImpl implements UserAccountManagerListener {
        @Override
        public void userAccountManagerEvent(UserAccountManagerEvent event) {
            final String username = event.getUsername();
            final UserDirectory userDirectory = event.getDirectory();
            // Events for the RADIUS, TACACS and SSO directories are dropped, keeping those
            // accounts out of the table.
            if (UserDirectory.RADIUS.equals(userDirectory) || UserDirectory.TACACS.equals(userDirectory) || UserDirectory.SSO.equals(userDirectory)) {
                return;
            }
            switch (event.getType()) {
                case USER_ADDED:
                    // A new row starts activated, with no own timeout (so the system default is
                    // shown) and no LDAP properties.
                    userTableModel.addUser(new User(username, event.getDirectory(), event.getRole(), true, event.getUserDeviceAccess(), null, null, event.getDisplayName()));
                    break;
                case USER_REMOVED:
                    // Unknown usernames are ignored here, since removeUser checks the index.
                    userTableModel.removeUser(username);
                    break;
                case USER_ROLE_CHANGED: {
                    final int index = userTableModel.getIndex(username);
                    User user = userTableModel.getUser(index);
                    // The role and the device access are updated together: the device access is
                    // rederived for the new role, so the Device Access column and the device
                    // access button follow the role change.
                    user = user.setRole(event.getRole());
                    user = user.setUserDeviceAccess(user.getUserDeviceAccess().setRole(event.getRole()));
                    userTableModel.setUser(index, user);
                    break;
                }
                case USER_ACTIVATED: {
                    // An event for a username missing from the model gives index -1, which getUser
                    // rejects.
                    final int index = userTableModel.getIndex(username);
                    userTableModel.setUser(index, userTableModel.getUser(index).setActivated(true));
                    break;
                }
                case USER_DEACTIVATED: {
                    final int index = userTableModel.getIndex(username);
                    userTableModel.setUser(index, userTableModel.getUser(index).setActivated(false));
                    break;
                }
                case USER_DEVICE_ACCESS_CHANGED: {
                    final int index = userTableModel.getIndex(username);
                    userTableModel.setUser(index, userTableModel.getUser(index).setUserDeviceAccess(event.getUserDeviceAccess()));
                    break;
                }
                case USER_LDAP_SETTINGS_CHANGED: {
                    final int index = userTableModel.getIndex(username);
                    userTableModel.setUser(index, userTableModel.getUser(index).setLdapProperties(event.getLdapUserProperties()));
                    break;
                }
                case USER_DISPLAY_NAME_CHANGED: {
                    final int index = userTableModel.getIndex(username);
                    userTableModel.setUser(index, userTableModel.getUser(index).setDisplayName(event.getDisplayName()));
                    break;
                }
            }
            // Runs after every handled event, so an activation change on the selected account
            // flips the Activate and Deactivate buttons at once.
            updateButtons();
        }
    }

    private class SessionSettingsManagerListenerImpl implements SessionSettingsManagerListener {
        @Override
        public void sessionSettingsManagerEvent(SessionSettingsManagerEvent event) {
            // Only the two timeout event types are handled; any other type falls through the
            // switch without effect.
            switch (event.getType()) {
                case GLOBAL_SESSION_TIMEOUT_INTERVAL_CHANGED:
                    // No row holds the global value, so no table event is fired; the repaint makes
                    // column 6 read the new value for rows without their own interval.
                    globalSessionTimeoutInterval = event.getSessionTimeoutInterval();
                    UserManagerPanel.this.repaint();
                    break;
                case USER_SESSION_TIMEOUT_INTERVAL_CHANGED: {
                    // Users not listed in the model, e.g. from excluded directories, are skipped.
                    final int index = userTableModel.getIndex(event.getUsername());
                    if (index >= 0) {
                        // Storing a null interval returns the row to showing the system default.
                        userTableModel.setUser(index, userTableModel.getUser(index).setSessionTimeoutInterval(event.getSessionTimeoutInterval()));
                    }
                    break;
                }
            }
        }
    }
}
