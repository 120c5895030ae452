/*
 * Lets the current user view, create and remove their API key, and copy it to the system
 * clipboard. showDialog returns at once unless the user holds the MANAGE_CURRENT_USER_ACCOUNT
 * capability; otherwise it opens the modal dialog with the service's CurrentUserManagerAsync.
 * Building the content panel starts an asynchronous fetch of the key. The Generate Key and Remove
 * Key buttons call the async manager and, when it answers true, fetch the key again to refresh the
 * read-only text area. The copy link copies whatever the text area shows at the moment it is
 * clicked.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManagerAsync;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManageApiKeyDialog extends StandardDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set once by the constructors; all three key operations go through it.
     */
    private CurrentUserManagerAsync currentUserManagerAsync;

    /**
     * Read-only area that holds the key, or 'N/A' when none is returned; both the refresh callback
     * and the copy link use it.
     */
    private JTextArea apiKeyTextField;

    public static void showDialog(final Window parent, final String title, final ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        // requireCapabilities receives the parent window; when it returns false, no dialog is
        // built.
        if (!services.getClientActions().requireCapabilities(parent, Capability.MANAGE_CURRENT_USER_ACCOUNT)) {
            return;
        }

        final ManageApiKeyDialog manageApiKeyDialog;
        // A Frame parent uses the Frame constructor. Any other Window, or null, goes to the Dialog
        // constructor, with null as the owner when the parent is not a Dialog.
        if (parent instanceof Frame) {
            manageApiKeyDialog = new ManageApiKeyDialog((Frame) parent, title, services.getCurrentUserManagerAsync());
        } else {
            Dialog dialog = null;
            if (parent instanceof Dialog) {
                dialog = (Dialog) parent;
            }
            manageApiKeyDialog = new ManageApiKeyDialog(dialog, title, services.getCurrentUserManagerAsync());
        }
        manageApiKeyDialog.pack();
        // The minimum size is set after pack, so the packed size still applies but the user cannot
        // shrink the dialog below 400 by 150.
        manageApiKeyDialog.setMinimumSize(new Dimension(400, 150));
        UiUtils.centerWindow(manageApiKeyDialog);
        manageApiKeyDialog.setVisible(true);
    }

    private ManageApiKeyDialog(final Frame parent, final String title,
                               final CurrentUserManagerAsync currentUserManagerAsync) {
        super(parent, title, true);
        if (currentUserManagerAsync == null) {
            throw new IllegalArgumentException("currentUserManagerAsync is null");
        }
        this.currentUserManagerAsync = currentUserManagerAsync;
    }

    private ManageApiKeyDialog(final Dialog parent, final String title,
                               final CurrentUserManagerAsync currentUserManagerAsync) {
        super(parent, title, true);
        if (currentUserManagerAsync == null) {
            throw new IllegalArgumentException("currentUserManagerAsync is null");
        }
        this.currentUserManagerAsync = currentUserManagerAsync;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {

        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton btnGenerateKey = new JButton("Generate Key");
        btnGenerateKey.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                generateApiKey();
            }
        });
        panel.add(btnGenerateKey, ButtonPanel.OTHER_BUTTON);

        final JButton btnRemoveKey = new JButton("Remove Key");
        btnRemoveKey.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                removeApiKey();
            }
        });
        panel.add(btnRemoveKey, ButtonPanel.OTHER_BUTTON);

        final Action okAction = new ActionBean().setName("Ok").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        // The only closing button sits in the cancel slot and is also registered as the default
        // cancel action, so it both dismisses the dialog and acts as its cancel path.
        panel.addButton(new JButton(okAction), ButtonPanel.CANCEL_BUTTON);
        setDefaultCancelAction(okAction);

        return panel;
    }

    @Override
    public JComponent createContentPanel() {

        final JPanel panel = new JPanel();
        // One growing column; the first row grows with the key area and the second row sizes
        // itself to the link.
        panel.setLayout(new MigLayout("", "[grow]", "[grow][]"));

        apiKeyTextField = new JTextArea();
        apiKeyTextField.setEditable(false);
        // Line wrap keeps a long key within the area's width instead of scrolling sideways.
        apiKeyTextField.setLineWrap(true);
        final JScrollPane scrollPane = new JScrollPane(apiKeyTextField);
        panel.add(scrollPane, "cell 0 0,grow");

        final JTextPane copyTextPane = new JTextPane();
        copyTextPane.setText("Copy key to clipboard");
        copyTextPane.setEditable(false);
        copyTextPane.setFocusable(false);
        copyTextPane.setBorder(BorderFactory.createEmptyBorder());
        copyTextPane.setOpaque(false);
        copyTextPane.setContentType("text/html");
        // Makes the HTML link use the component's font rather than the HTML default.
        copyTextPane.putClientProperty("JEditorPane.honorDisplayProperties", Boolean.TRUE);
        // The link target is empty; the listener ignores the URL and only reacts to the click.
        copyTextPane.setText("<a href=\"\">Copy to clipboard</a>");
        copyTextPane.addHyperlinkListener(createCopyToClipboardListener(apiKeyTextField));
        panel.add(copyTextPane, "cell 0 1");

        // The fetch is asynchronous, so the panel is returned with an empty area that fills in
        // when getApiKey answers.
        getApiKeyAndUpdateTextField();

        return panel;
    }

    private void generateApiKey() {
        // A true result triggers a fresh fetch of the key instead of using a returned value. A
        // false result or a failure shows an error and leaves the displayed key unchanged.
        currentUserManagerAsync.generateApiKey(new AsyncCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean result) {
                if (result) {
                    getApiKeyAndUpdateTextField();
                } else {
                    JOptionPane.showMessageDialog(ManageApiKeyDialog.this, "Unable to generate a new API key",
                            "API Key Generation Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                LOGGER.error(throwable.getLocalizedMessage());
                JOptionPane.showMessageDialog(ManageApiKeyDialog.this, throwable.getLocalizedMessage(),
                        "API Key Generation Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void removeApiKey() {
        // Same pattern as generation: after a true result the key is fetched again, so the area
        // shows whatever is now reported, or 'N/A' if nothing is.
        currentUserManagerAsync.removeApiKey(new AsyncCallback<Boolean>() {
            @Override
            public void onSuccess(final Boolean result) {
                if (result) {
                    getApiKeyAndUpdateTextField();
                } else {
                    JOptionPane.showMessageDialog(ManageApiKeyDialog.this, "Unable to remove the API key",
                            "API Key Removal Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                LOGGER.error(throwable.getLocalizedMessage());
                JOptionPane.showMessageDialog(ManageApiKeyDialog.this, throwable.getLocalizedMessage(),
                        "API Key Removal Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private void getApiKeyAndUpdateTextField() {
        currentUserManagerAsync.getApiKey(new AsyncCallback<String>() {
            @Override
            public void onSuccess(final String result) {
                // Null and empty results both show 'N/A', so the area is never left blank after a
                // successful fetch.
                if ((result == null) || result.isEmpty()) {
                    apiKeyTextField.setText("N/A");
                } else {
                    apiKeyTextField.setText(result);
                }
            }

            @Override
            public void onFailure(final Throwable throwable) {
                // A failure logs only the localized message and shows it to the user; the area
                // keeps its previous text.
                LOGGER.error(throwable.getLocalizedMessage());
                JOptionPane.showMessageDialog(ManageApiKeyDialog.this, throwable.getLocalizedMessage(),
                        "Unable to obtain API Key", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    private static HyperlinkListener createCopyToClipboardListener(final JTextArea textArea) {
        ValidationUtils.checkNull(textArea);

        return actionEvent -> {
            // only copy when the link is clicked, not on hover
            if (actionEvent.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
                return;
            }
            // Copies the area's text at click time, so after a refresh the new key is copied, and
            // 'N/A' is copied when no key is shown.
            final StringSelection stringSelection = new StringSelection(textArea.getText());
            final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // A null owner means no notification is given when another application replaces the
            // clipboard contents.
            clipboard.setContents(stringSelection, null);
        };
    }
}
