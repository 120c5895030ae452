/*
 * Shows and edits one user's device configuration access in a modal dialog built around
 * UserDeviceAccessPanel. Construction registers a listener on the account manager and a window
 * listener, then starts an asynchronous load whose success hands the access, config manager and
 * group service to the panel. While the dialog is open, USER_DEVICE_ACCESS_CHANGED events for the
 * same user reload the panel. OK reads the access back from the panel and starts an asynchronous
 * save with details of the current client session. When the window closes, the window listener
 * detaches the button handlers and both listeners.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AbstractAsyncCallback;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ui.user.manager.access.UserDeviceAccessPanel;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.commons.audit.pojo.UserActivitySource;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.session.SessionInfo;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserAccountManagerAsync;
import com.melritix.lanet.commons.core.user.UserAccountManagerEvent;
import com.melritix.lanet.commons.core.user.UserAccountManagerListener;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.time.Instant;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * This class is *the* dialog to view and change access information for a user
 */
public class AllDeviceAccessDialog extends StandardDialog {

    /**
     * Created only in createContentPanel; the load callback and the account listener both call
     * into it, so they rely on it existing when they run.
     */
    private UserDeviceAccessPanel mainPanel;

    private final ClientServices services;
    private final SdfConfigManager configManager;
    private final UserAccountManager userAccountManager;
    private final UserAccountManagerAsync userAccountManagerAsync;
    private final GroupService groupService;

    /**
     * The username being edited; change events are matched against it with equals.
     */
    private String user;
    /**
     * Replaced by each successful load and by each matching change event.
     */
    private UserDeviceAccess deviceAccess;

    /**
     * Registered in the constructor, then removed and set to null when the window closes.
     */
    private UserAccountManagerListener userAccountManagerListener = new UserAccountManagerListenerImpl();
    /**
     * Kept so the close handler can remove itself.
     */
    private WindowListener windowListener;

    private JButton okButton;
    private JButton cancelButton;

    /**
     * Kept so the close handler can clear their action listeners.
     */
    private ActionBean okButtonAction;
    private ActionBean cancelButtonAction;


    /**
     * Creates the device configuration access dialog owned by a frame
     */
    public AllDeviceAccessDialog(java.awt.Frame parent, boolean modal, ClientServices clientServices, String user) {

        super(parent, "Device Configuration Access", modal);

        this.services = clientServices;
        this.user = user;

        this.configManager = clientServices.getSdfConfigManager();
        this.userAccountManager = clientServices.getUserAccountManager();
        this.userAccountManagerAsync = clientServices.getUserAccountManagerAsync();
        // Registered here and removed only by the windowClosed handler below.
        userAccountManager.addUserAccountManagerListener(userAccountManagerListener);
        this.groupService = clientServices.getGroupService();

        // windowClosed runs once the dialog has been disposed. It drops the button references and
        // their handlers, clears the default action, and unregisters the account listener and
        // itself. Each field is read and set to null before removal, so each removal happens at
        // most once.
        windowListener = new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (okButtonAction != null) {
                    okButtonAction.setActionListener(null);
                }
                if (cancelButtonAction != null) {
                    cancelButtonAction.setActionListener(null);
                }
                okButton = null;
                cancelButton = null;
                setDefaultAction(null);

                UserAccountManagerListener listener = userAccountManagerListener;
                userAccountManagerListener = null;
                if (listener != null) {
                    userAccountManager.removeUserAccountManagerListener(listener);
                }

                WindowListener windowListener = AllDeviceAccessDialog.this.windowListener;
                AllDeviceAccessDialog.this.windowListener = null;
                if (windowListener != null) {
                    removeWindowListener(windowListener);
                }
            }
        };
        addWindowListener(windowListener);
        // init starts the load, so every field it uses is assigned above.
        init();
    }

    /**
     * Creates the device configuration access dialog owned by a dialog
     */
    public AllDeviceAccessDialog(java.awt.Dialog parent, boolean modal, ClientServices clientServices,
            String user) {

        super(parent, "Device Configuration Access", modal);

        this.services = clientServices;
        this.user = user;

        this.configManager = clientServices.getSdfConfigManager();
        this.userAccountManager = clientServices.getUserAccountManager();
        this.userAccountManagerAsync = clientServices.getUserAccountManagerAsync();
        // Mirrors the Frame constructor line for line; a change to one needs the same change here.
        userAccountManager.addUserAccountManagerListener(userAccountManagerListener);
        groupService = clientServices.getGroupService();

        windowListener = new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (okButtonAction != null) {
                    okButtonAction.setActionListener(null);
                }
                if (cancelButtonAction != null) {
                    cancelButtonAction.setActionListener(null);
                }
                okButton = null;
                cancelButton = null;
                setDefaultAction(null);

                UserAccountManagerListener listener = userAccountManagerListener;
                userAccountManagerListener = null;
                if (listener != null) {
                    userAccountManager.removeUserAccountManagerListener(listener);
                }

                WindowListener windowListener = AllDeviceAccessDialog.this.windowListener;
                AllDeviceAccessDialog.this.windowListener = null;
                if (windowListener != null) {
                    removeWindowListener(windowListener);
                }
            }
        };
        addWindowListener(windowListener);
        init();
    }


    /**
     * Checks the MANAGE_OTHER_USER_ACCOUNTS capability first and returns without a dialog if
     * requireCapabilities refuses. The dialog is modal, so setVisible blocks until it closes, and
     * the finally block disposes it even if setup throws.
     */
    public static void showDialog(final Window parentWindow,
            final ClientServices clientServices, final String user) {

        if (!clientServices.getClientActions().requireCapabilities(parentWindow,
                new Capability[] {Capability.MANAGE_OTHER_USER_ACCOUNTS})) {
            return;
        }

        AllDeviceAccessDialog accessDialog = null;
        try {
            // A Dialog parent uses the Dialog constructor; every other parent, including null, is
            // cast to Frame, so the parent must be a Frame, a Dialog or null.
            if (parentWindow instanceof Dialog) {
                accessDialog = new AllDeviceAccessDialog((Dialog) parentWindow, true,
                        clientServices, user);
            } else {
                accessDialog = new AllDeviceAccessDialog((Frame) parentWindow, true,
                        clientServices, user);
            }
            accessDialog.pack();
            // Set after pack, and Window.setMinimumSize enlarges the packed window if it is
            // smaller than 750 by 600.
            accessDialog.setMinimumSize(new Dimension(750, 600));
            accessDialog.setPreferredSize(accessDialog.getMinimumSize());
            UiUtils.centerWindow(accessDialog);
            accessDialog.setVisible(true);
        } finally {
            // accessDialog is still null if a constructor threw, which this check allows for.
            if (accessDialog != null) {
                accessDialog.dispose();
            }
        }

    }


    /**
     * Starts the load; on success the result is stored and shown in mainPanel. The chain shows a
     * progress window, logs and reports a failure, and closes this dialog when loading fails.
     */
    private void init() {

        // Closing from the title bar disposes the dialog, which fires windowClosed and with it the
        // cleanup.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        AsyncCallback<UserDeviceAccess> asyncCallback =
                new AbstractAsyncCallback<UserDeviceAccess>() {
                    @Override
                    public void onSuccess(UserDeviceAccess deviceAccess) {
                        AllDeviceAccessDialog.this.deviceAccess = deviceAccess;
                        mainPanel.loadUserInformation(deviceAccess, configManager, groupService);
                    }
                };

        userAccountManagerAsync.getUserDeviceAccess(user,
                AsyncCallbacks.chainedCallback(
                        AsyncCallbacks.progressWindowCallback(this, "Loading..."),
                        AsyncCallbacks.logFailureCallback("Failed to load user device access list"),
                        AsyncCallbacks.errorDialogCallback(this, "Load Failed",
                                "Failed to load user device access information."),
                        AsyncCallbacks.closeWindowOnFailureCallback(this),
                        asyncCallback));
    }



    /**
     * The title banner of the dialog
     * Has to override standard dialog method
     *
     * @return The bannner
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }


    /**
     * Create panel for dialog buttons
     * Has to override standard dialog method
     *
     * @return The panel for the buttons
     */
    @Override
    public ButtonPanel createButtonPanel() {

        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // OK starts the save and disposes at once; the asynchronous save reports its own progress
        // and failure.
        okButton = new JButton(okButtonAction = new ActionBean().setName("OK").setActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        saveDeviceAccessBasedOnUi();
                        dispose();
                    }
                }
        ));
        panel.add(okButton, "AFFIRMATIVE");
        setDefaultAction(okButtonAction);

        cancelButton = new JButton(cancelButtonAction = new ActionBean()
                .setName("Cancel").setActionListener(
                        new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent event) {
                                // Cancel only disposes; nothing is sent, and the close handler
                                // still runs.
                                dispose();
                            }
                        }
                )
        );
        panel.add(cancelButton, "CANCEL");

        return panel;
    }


    /*
     * saveDeviceAccessBasedOnUi
     * Starts saving the device access currently shown in the panel
     */
    private void saveDeviceAccessBasedOnUi() {

        // The panel builds the access to send, so whatever it shows when OK is pressed, including
        // data from a reload triggered by a change event, is what gets saved.
        UserDeviceAccess userDeviceAccessFromUi = mainPanel.getUserDeviceAccessFromUi();

        final ClientSessionInfo clientSessionInfo = services.getClientSessionInfo();
        // Session details: id, signed-in username, role, the current time in epoch milliseconds,
        // JAVA_CLIENT and the server address, with the final two fields null.
        final SessionInfo sessionInfo = new SessionInfo(
                new SessionId(clientSessionInfo.getSessionId()),
                clientSessionInfo.getUsername(),
                services.getCurrentUserManager().getRole(),
                Instant.now().toEpochMilli(),
                SessionInfo.SessionType.JAVA_CLIENT,
                clientSessionInfo.getServerAddress(),
                null,
                null);
        
        // No success callback is chained; only progress, failure logging and an error dialog.
        userAccountManagerAsync.setUserDeviceAccess(userDeviceAccessFromUi, sessionInfo,
                new UserActivitySource("Java Client", "User device access set"), AsyncCallbacks.chainedCallback(
                        AsyncCallbacks.progressWindowCallback(AllDeviceAccessDialog.this, "Saving..."),
                        AsyncCallbacks.logFailureCallback("failed to save user device access list"),
                        AsyncCallbacks.errorDialogCallback(AllDeviceAccessDialog.this, "Save Failed",
                                "Failed to save user device access information.")));

    }


    /**
     * Create content panel for the dialog
     * Has to override standard dialog method
     *
     * @return The dialog's content panel
     */
    @Override
    public JComponent createContentPanel() {
        // The only place mainPanel is assigned.
        mainPanel = new UserDeviceAccessPanel();
        return mainPanel;
    }



    private class UserAccountManagerListenerImpl implements UserAccountManagerListener {

        @Override
        public void userAccountManagerEvent(UserAccountManagerEvent event) {

            // Only USER_DEVICE_ACCESS_CHANGED is handled; every other event type reaches the
            // default branch and is ignored.
            switch (event.getType()) {
                case USER_DEVICE_ACCESS_CHANGED:

                    // Events for other users are skipped; equals is called on the event's
                    // username, so that value must not be null.
                    if (event.getUsername().equals(user)) {
                        // Stores and displays the access carried by the event rather than fetching
                        // it again.
                        deviceAccess = event.getUserDeviceAccess();
                        mainPanel.loadUserInformation(deviceAccess, configManager, groupService);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
