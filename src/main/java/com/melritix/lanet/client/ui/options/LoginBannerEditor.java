/*
 * Edits the login banner: it reads the banner text through the client services' login settings
 * manager while the dialog is constructed, and shows it in an editable text pane. Save checks a
 * capability, normalizes line endings and writes the text back behind a progress window before
 * closing the dialog. Save is enabled only when the caller has access and the load succeeded, and
 * the default action and initial focus follow that choice. Preview shows the current, unsaved text
 * in LoginBannerDialog.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.user.LoginBannerDialog;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginBannerEditor extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();
    private final Window parent;
    private final ClientServices services;
    /**
     * Text as loaded at construction; null means loading failed.
     */
    private final String banner;
    private final boolean haveAccessToConfigureLoginSettings;
    private JTextPane textPanel;

    public LoginBannerEditor(Window parent, String title, ClientServices services, boolean haveAccessToConfigureLoginSettings) {
        super(parent, title);
        this.services = services;
        this.parent = parent;
        this.haveAccessToConfigureLoginSettings = haveAccessToConfigureLoginSettings;

        setSize(new Dimension(640, 480));

        banner = initBanner();
    }

    private String initBanner() {
        // This stays null if loading fails, so the editor opens empty with Save disabled and the
        // error is logged.
        String banner = null;
        try {
            banner = UiUtils.runWithProgressWindow(new Callable<String>() {
                @Override
                public String call() {
                    // No stored banner reads as empty text, so only a failed load leaves null.
                    return Objects.toString(services.getLoginSettingsManager().getBanner(), "");
                }
            }, parent, "Loading banner...");
        } catch (Exception e1) {
            LOGGER.error("unable to get banner", e1);
        }
        return banner;
    }

    @Override
    public JComponent createBannerPanel() {
        // No banner area is shown above the content.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        textPanel = new JTextPane();
        // A null banner leaves the pane empty.
        textPanel.setText(banner);
        textPanel.setEditable(true);

        JScrollPane scrollPane = new JScrollPane(textPanel);
        scrollPane.setPreferredSize(new Dimension(640, 480));
        scrollPane.setMaximumSize(new Dimension(640, 480));

        return scrollPane;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        Action okAction;
        JButton okButton;
        // The dialog closes with an affirmed result only when saving went ahead; if the capability
        // check refuses, it stays open.
        panel.add(okButton = new JButton(okAction = new ActionBean().setName("Save").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (saveBannerContent()) {
                    LoginBannerEditor.this.setDialogResult(RESULT_AFFIRMED);
                    LoginBannerEditor.this.setVisible(false);
                    LoginBannerEditor.this.dispose();
                }
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
        // Without access, or if the banner failed to load, Save is disabled. Enter and the initial
        // focus then go to Cancel instead.
        okButton.setEnabled(haveAccessToConfigureLoginSettings && banner != null);

        Action cancelAction;
        JButton cancelButton;
        panel.add(cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                LoginBannerEditor.this.setDialogResult(RESULT_CANCELLED);
                LoginBannerEditor.this.setVisible(false);
                LoginBannerEditor.this.dispose();
            }
        })), ButtonPanel.CANCEL_BUTTON);

        panel.add(new JButton(new ActionBean().setName("Preview").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The preview uses the pane's current text, including unsaved edits.
                LoginBannerDialog.showDialog(LoginBannerEditor.this.getOwner(), "Login Banner", textPanel.getText());
            }
        })), ButtonPanel.OTHER_BUTTON);

        // Enter triggers Save when it is enabled, and Cancel otherwise.
        setDefaultAction((okButton.isEnabled() ? okAction : cancelAction));
        setDefaultCancelAction(cancelAction);
        setInitFocusedComponent((okButton.isEnabled() ? okButton : cancelButton));

        return panel;
    }

    private boolean saveBannerContent() {
        // The capability check can still refuse here even though the Save button is enabled.
        if (services.getClientActions().requireCapabilities(this, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
            final StringBuilder bannerToWrite = new StringBuilder();
            // Empty text is saved as an empty string.
            if (!textPanel.getText().isEmpty()) {
                // CRLF, CR and LF all become LF, and every line is ended with one; for example
                // "a\r\nb" is saved as "a\nb\n". String.split drops trailing empty parts, so
                // "a\n\n" is saved as "a\n".
                String[] parsedStrArray = textPanel.getText().split("\r\n|\r|\n");
                for (int i = 0; i < parsedStrArray.length; i++) {
                    bannerToWrite.append(parsedStrArray[i]).append("\n");
                }
            }
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    // The builder is complete before the task runs, so the task only reads it.
                    services.getLoginSettingsManager().setBanner(bannerToWrite.toString());
                }
            }, parent, "Setting banner...");
            return true;
        } else {
            return false;
        }
    }
}
