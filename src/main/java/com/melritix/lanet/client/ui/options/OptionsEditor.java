/*
 * Builds and shows a multi-page options dialog whose pages depend on the user's capabilities.
 * showOptionsDialog asks ClientActions about each of four capabilities in turn and appends a page
 * for each check that passes. When fewer than four capabilities were acquired, it asks the user
 * whether to continue, and then installs the page list and shows the editor. The button panel from
 * createButtonPanel listens to every page, so a page can enable or disable APPLY, and Apply writes
 * each page's changes through updateOptions. Any capability access that was gathered is released
 * on another thread in the finally block, whether or not the dialog was shown.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonEvent;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.MultiplePageDialog;
import com.jidesoft.dialog.PageList;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.annotation.Logical;

@SuppressWarnings("serial")
public class OptionsEditor extends MultiplePageDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private static boolean haveAccessToAllRequiredCapabilities = true;

    /**
     * Source of the saved window width and height that getPreferredSize reads; set once by either
     * constructor.
     */
    private final ClientPreferences preferences;

    /**
     * Picks the constructor by the parent's runtime type: any Window that is not a Dialog is cast
     * to Frame, so the parent must be one of the two. A null parent fails the instanceof check and
     * goes to the Frame constructor.
     */
    private static OptionsEditor createDialog(Window parent, String title, ClientPreferences clientPreferences) {
        if (parent instanceof Dialog) {
            return new OptionsEditor((Dialog) parent, title, clientPreferences);
        }
        return new OptionsEditor((Frame) parent, title, clientPreferences);
    }

    private OptionsEditor(Frame parent, String title, ClientPreferences clientPreferences) {
        super(parent, title);
        preferences = clientPreferences;
    }

    private OptionsEditor(Dialog parent, String title, ClientPreferences clientPreferences) {
        super(parent, title);
        preferences = clientPreferences;
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        getContentPanel().setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        getButtonPanel().setBorder(BorderFactory.createEmptyBorder(20, 10, 10, 10));

        getIndexPanel().setBackground(Color.white);

        // Each page gets the button panel as a button listener, which is how a page's enable and
        // disable events reach the APPLY toggle built in createButtonPanel.
        PageList pageList = getPageList();
        for (int i = 0; i < pageList.getPageCount(); i++) {
            AbstractDialogPage page = pageList.getPage(i);
            page.addButtonListener(getButtonPanel());
        }

        // Closing from the title bar counts as cancel: the result is set before dispose, so a
        // caller reading getDialogResult sees RESULT_CANCELLED.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosing(e);
                setDialogResult(RESULT_CANCELLED);
                dispose();
            }
        });
    }

    public ButtonPanel createButtonPanel() {

        final JButton applyButton = new JButton("APPLY");
        final JButton closeButton = new JButton("CLOSE");

        ButtonPanel buttonPanel = new ButtonPanel() {
            @Override
            public void buttonEventFired(ButtonEvent event) {
                // Only events named APPLY are handled; their ID decides the enabled state, and any
                // other ID leaves the button as it is.
                String buttonName = event.getButtonName();
                if ("APPLY".equals(buttonName)) {
                    int id = event.getID();

                    // 3301: enable button event, 3302: disable button event
                    if (3301 == id) {
                        applyButton.setEnabled(true);
                    } else if (3302 == id) {
                        applyButton.setEnabled(false);
                    }
                }
            }
        };

        buttonPanel.addButton(applyButton);
        buttonPanel.addButton(closeButton);

        AbstractAction applyAction = new AbstractAction("Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every page is cast to AbstractOptionsPage, so the page list must hold only that
                // type, and each page decides in its own updateOptions whether it has anything to
                // write.
                PageList model = getPageList();
                for (int i = 0; i < model.getPageCount(); i++) {
                    AbstractOptionsPage page = (AbstractOptionsPage) model.getPage(i);
                    page.updateOptions();
                }
                ((JButton) e.getSource()).setEnabled(false);
                // The result stays cancelled, so applying does not by itself mark the dialog as
                // affirmed.
                setDialogResult(RESULT_CANCELLED);
            }
        };

        AbstractAction closeAction = new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDialogResult(RESULT_CANCELLED);
                setVisible(false);
                dispose();
            }
        };

        closeButton.setAction(closeAction);

        applyButton.setAction(applyAction);
        // APPLY starts disabled, so it becomes usable only after some page fires the enable event.
        applyButton.setEnabled(false);

        // Close serves as both the default and the cancel action, so either one closes the dialog
        // with a cancelled result.
        setDefaultCancelAction(closeAction);
        setDefaultAction(closeAction);

        return buttonPanel;
    }

    @Override
    public Dimension getPreferredSize() {
        // Width and height come from stored window preferences keyed by this class's name, so pack
        // sizes the dialog to the saved values rather than to the pages' own layout.
        int width = preferences.getWindowPreference(OptionsEditor.class.getName(), "windowWidth");
        int height = preferences.getWindowPreference(OptionsEditor.class.getName(), "windowHeight");

        return new Dimension(width, height);
    }

    public static void showOptionsDialog(Window parent, ClientServices services) {
        showOptionsDialog(parent, services, null);
    }

    /**
     * When initialPage is not null, the page whose title equals its toString value is selected
     * before showing.
     */
    public static void showOptionsDialog(Window parent, ClientServices services, OptionDialogPages initialPage) {
        OptionsEditor editor = createDialog(parent, "Options", services.getClientPreferences());
        editor.setStyle(3);
        PageList model = new PageList();

        // Collects every capability actually acquired across the four checks; both the
        // partial-access prompt and the release in the finally block depend on it.
        Set<Capability> access = new HashSet<Capability>();
        ClientActions clientActions = services.getClientActions();
        try {

        // Each block runs only when the check passes. The acquired set is then tested for the
        // capability, and the resulting flag is handed to the page, so a page can exist with
        // access false.
        if (clientActions.requireCapabilitiesWithUnauthorizedErrorDialog(parent, false, Capability.MANAGE_PREFERENCES)) {
            Set<Capability> requireCapabilityAccess = clientActions.requireCapabilityAccess(parent, false, Capability.MANAGE_PREFERENCES);
            access.addAll(requireCapabilityAccess);

            boolean haveAccessToManagePreferences = requireCapabilityAccess.contains(Capability.MANAGE_PREFERENCES);

            AbstractOptionsPage generalOptions = new PreferencesOptionsPage(services, services.getClientPreferences(), haveAccessToManagePreferences);
            model.append(generalOptions);
        }

        if (clientActions.requireCapabilitiesWithUnauthorizedErrorDialog(parent, false, Capability.MANAGE_DATABASE)) {
            Set<Capability> requireCapabilityAccess = clientActions.requireCapabilityAccess(parent, false, Capability.MANAGE_DATABASE);
            access.addAll(requireCapabilityAccess);

            boolean haveAccessToManageDatabase = requireCapabilityAccess.contains(Capability.MANAGE_DATABASE);

            AbstractOptionsPage databaseOptions = new DatabaseOptionsPage2(parent, services, editor, haveAccessToManageDatabase);
            model.append(databaseOptions);
        }

        if (clientActions.requireCapabilitiesWithUnauthorizedErrorDialog(parent, false, Capability.CONFIGURE_EMAIL)) {
            Set<Capability> requireCapabilityAccess = clientActions.requireCapabilityAccess(parent, false, Capability.CONFIGURE_EMAIL);
            access.addAll(requireCapabilityAccess);

            boolean haveAccessToConfigureEmail = requireCapabilityAccess.contains(Capability.CONFIGURE_EMAIL);

            // A failure while building the email page is logged and the page is left out, but its
            // acquired capability stays in access and is still released.
            AbstractOptionsPage emailOptions = null;
            try {
                emailOptions = new EmailOptionsPage(parent, services, haveAccessToConfigureEmail);
                model.append(emailOptions);
            } catch (Exception e) {
                LOGGER.error("error constructing the email options page", e);
            }
        }

        if (clientActions.requireCapabilitiesWithUnauthorizedErrorDialog(parent, false, Capability.CONFIGURE_LOGIN_SETTINGS)) {
            Set<Capability> requireCapabilityAccess = clientActions.requireCapabilityAccess(parent, false, Capability.CONFIGURE_LOGIN_SETTINGS);
            access.addAll(requireCapabilityAccess);

            boolean haveAccessToConfigureLoginSettings = requireCapabilityAccess.contains(Capability.CONFIGURE_LOGIN_SETTINGS);

            AbstractOptionsPage securityOptions = new SecurityOptionsPage(parent, services, editor, haveAccessToConfigureLoginSettings);
            model.append(securityOptions);
        }

        boolean proceed = true;

        // Four capabilities are requested, so a size below four means partial access. For example,
        // with MANAGE_PREFERENCES and CONFIGURE_EMAIL acquired the size is 2, and the message is
        // built from all four and the two acquired. Only an answer of 0 continues.
        if (access.size() < 4) {
            Set<Capability> all = new HashSet<Capability>(Arrays.asList(Capability.MANAGE_PREFERENCES, Capability.MANAGE_DATABASE, Capability.CONFIGURE_EMAIL, Capability.CONFIGURE_LOGIN_SETTINGS));
            AuthorizationException ae = new AuthorizationException(String.format("Capability access not available for: [%s] %s", Logical.AND, CollectionUtils.setDifference(all, access)));

            int answer = ClientDialogs.showPartialCapabilityAccessNotAvailableContinuePrompt(parent, ae);
            proceed = (answer == 0);
        }

            if (proceed) {

                editor.setPageList(model);
                editor.pack();
                editor.setLocationRelativeTo(parent);

                if (initialPage != null)
                    editor.setCurrentPage(initialPage.toString());

                editor.setVisible(true);

                // Pages are written again here only when the result is RESULT_AFFIRMED; the Apply,
                // Close and window-closing paths in this class all set RESULT_CANCELLED.
                if (editor.getDialogResult() == RESULT_AFFIRMED) {
                    for (int i = 0; i < model.getPageCount(); i++) {
                        ((AbstractOptionsPage) model.getPage(i)).updateOptions();
                    }
                }
            }
        } finally {
            // A copy of the acquired set is released through ThreadManagement on another thread,
            // so the release does not run on the caller's thread; an empty set skips the release.
            if (access.size() > 0) {
                final Set<Capability> accessToRelease = new HashSet<Capability>(access);

                ThreadManagement.performInThread(new Runnable() {
                    @Override
                    public void run() {
                        services.getCapabilityAccessService().releaseAccess(accessToRelease);
                    }
                }, "Releasing capability access...");
            }
        }
    }
}
