/*
 * Shows a modal OK/Cancel or Yes/No confirmation with an optional "do not show again" checkbox,
 * and returns which choice ended it. The static show methods build the dialog, which has init
 * validate the arguments and bind Enter and Escape. They then show it blocking, dispose it and
 * read returnValue. The content and button panels handed to StandardDialog follow the options bit
 * mask. When a button is clicked, its handler can store the inverted checkbox state in
 * ClientPreferences under dialogKey.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.service.ClientPreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class SDFConfirmDialog extends StandardDialog {

    /**
     * This and dialogKey may be null only when OPTION_HIDE_DO_NOT_SHOW_CHECKBOX is set; init
     * rejects a null in any other case.
     */
    private final ClientPreferences preferences;

    /**
     * OK and Yes share 0, and Cancel and No share 1, so callers can compare against either name.
     */
    public static final int OK_RESPONSE = 0;
    public static final int YES_RESPONSE = 0;
    public static final int CANCEL_RESPONSE = 1;
    public static final int NO_RESPONSE = 1;
    /**
     * Each option is a separate bit, combined with bitwise OR. For example,
     * OPTION_ONLY_SHOW_OK_BUTTON | OPTION_BUTTONS_NAMED_YES_NO gives 3, which shows a single
     * button labeled "Yes".
     */
    public static final int OPTION_ONLY_SHOW_OK_BUTTON = 1;
    public static final int OPTION_BUTTONS_NAMED_YES_NO = 2; // show the buttons as "Yes", "No" instead of "Ok", "Cancel", respectively
    public static final int OPTION_DO_NOT_SAVE_SETTING_ON_CANCEL = 4;
    public static final int OPTION_ALLOW_DEFAULT_CLOSE_OPERATION = 8;
    public static final int OPTION_DISABLE_AFFIRM_ON_RETURN = 16;
    public static final int OPTION_DISABLE_CANCEL_ON_ESCAPE = 32;
    public static final int OPTION_HIDE_DO_NOT_SHOW_CHECKBOX = 64;
    public static final int OPTION_CHECKBOX_LABELED_SAVE_TO_STARTUP = 1 << 30;
    /**
     * 1 << 31 is Integer.MIN_VALUE, a negative int. isOptionSet tests for a non-zero AND rather
     * than a positive one, so this bit still reads as set.
     */
    public static final int OPTION_CHECKBOX_LABELED_ALWAYS_OVERWRITE = 1 << 31;

    private static final long serialVersionUID = 445663072287367943L;

    private final static String defaultCheckBoxText = "Do not show again";
    private final static String alwaysOverwriteCheckBoxText = "Always overwrite without warning";
    private final static String saveToStartupCheckBoxText = "Do not show again \n(current configuration will not be saved to startup configuration on further use)";

    private final String dialogKey;
    private final JCheckBox doNotShowAgainCheckBox = new JCheckBox();
    private JComponent messageComponent;
    private final int options;

    /**
     * Stays CANCEL_RESPONSE unless an OK action runs, so closing the window from its title bar,
     * where that is allowed, reports cancel.
     */
    private int returnValue = CANCEL_RESPONSE;

    private SDFConfirmDialog(ClientPreferences preferences, Window parent, String dialogKey, Object message, String title, int options) {
        super(parent, title);
        // Modal, so that setVisible(true) in the show method blocks until a button or key action
        // hides the dialog.
        setModal(true);

        this.preferences = preferences;
        this.options = options;
        this.dialogKey = dialogKey;
        // Runs after the fields are assigned because its checks read options, dialogKey and
        // preferences. It must also run before the content panel is built, since
        // createContentPanel uses the messageComponent that init sets.
        init(message);
    }

    /**
     * Shows the modal confirmation dialog and returns the user response.
     */
    public static int showSDFConfirmationDialog(ClientPreferences preferences, Window parent, String dialogKey, Object message, String title) {
        return showSDFConfirmationDialog(preferences, parent, dialogKey, message, title, 0);
    }

    /**
     * Shows the modal confirmation dialog with the given OPTION_* flags and returns the user response.
     */
    public static int showSDFConfirmationDialog(ClientPreferences preferences, Window parent, String dialogKey, Object message, String title, int options) {

        SDFConfirmDialog dialog = new SDFConfirmDialog(preferences, parent, dialogKey, message, title, options);
        // When closing is allowed, this replaces the close operation chosen in init.
        if (dialog.isOptionSet(OPTION_ALLOW_DEFAULT_CLOSE_OPERATION)) {
            // Hiding is enough here because dispose follows as soon as setVisible returns.
            dialog.setDefaultCloseOperation(HIDE_ON_CLOSE);
        }
        // Blocks until the dialog is hidden, because the dialog is modal.
        dialog.setVisible(true);
        dialog.dispose();

        return dialog.returnValue;
    }

    /**
     * Validates the arguments and sets up the message component, the default actions and the close behaviour.
     *
     * @param message a JComponent to show as is, or any other object shown as text
     */
    private void init(Object message) {
        String messageString;

        // Without the checkbox nothing is ever saved, so the key and the preferences are required
        // only when the checkbox is shown.
        if ((dialogKey == null) && !isOptionSet(OPTION_HIDE_DO_NOT_SHOW_CHECKBOX)) {
            throw new IllegalArgumentException("dialogKey is null");
        }

        if ((preferences == null) && !isOptionSet(OPTION_HIDE_DO_NOT_SHOW_CHECKBOX)) {
            throw new IllegalArgumentException("preferences is null");
        }

        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }

        // Set up the "content pane"
        if (message instanceof JComponent) {
            // If the user passed in a hand-made JComponent, just use it regardless of what type it is.
            messageComponent = (JComponent) message;
        } else {
            // Any message that is not a component is shown as its toString text, in a wrapped,
            // read-only text area inside a scroll pane.
            messageString = message.toString();

            JTextArea textArea = new JTextArea() {
                @Override
                public Dimension getMinimumSize() {
                    // Reporting the preferred size as the minimum keeps layout managers from
                    // shrinking the text area below what its text needs.
                    return getPreferredSize();
                }
            };

            // Make JTextArea look like JLabel.
            textArea.setOpaque(false);
            textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            textArea.setEditable(false);
            textArea.setText(messageString);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            // A caret at 0 makes the scroll pane start at the top of a long message.
            textArea.setCaretPosition(0);

            JScrollPane scrollPane = new JScrollPane(textArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            messageComponent = scrollPane;
            // The 400 by 150 preferred size fixes the message area, so longer text scrolls instead
            // of growing the dialog.
            messageComponent.setPreferredSize(new Dimension(400, 150));
        }


        // Set up the dialog callbacks
        Action affirmAction = new ActionBean().setName("Ok").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                returnValue = OK_RESPONSE;
                setVisible(false);
                dispose();
            }
        });

        Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                returnValue = CANCEL_RESPONSE;
                setVisible(false);
                dispose();
            }
        });

        if (isOptionSet(OPTION_ONLY_SHOW_OK_BUTTON)) {
            setDefaultAction(affirmAction);
            setDefaultCancelAction(affirmAction);  // If no cancel button available return a 'ok' response
        } else {
            // Each key binding can be switched off on its own. With both flags set, only the
            // buttons, or the title bar where allowed, close the dialog.
            if (!isOptionSet(OPTION_DISABLE_CANCEL_ON_ESCAPE)) {
                setDefaultCancelAction(cancelAction);
            }

            if (!isOptionSet(OPTION_DISABLE_AFFIRM_ON_RETURN)) {
                setDefaultAction(affirmAction);
            }
        }

        // Title-bar closing is ignored unless OPTION_ALLOW_DEFAULT_CLOSE_OPERATION is set, in
        // which case it leaves returnValue at CANCEL_RESPONSE.
        int defaultCloseOperation = DO_NOTHING_ON_CLOSE;
        if (isOptionSet(OPTION_ALLOW_DEFAULT_CLOSE_OPERATION)) {
            defaultCloseOperation = DISPOSE_ON_CLOSE;
        }
        setDefaultCloseOperation(defaultCloseOperation);

        // pack sizes the dialog to its panels. That size is then fixed by setResizable(false) and
        // used for centering.
        pack();

        setResizable(false);

        // Center the dialog.
        UiUtils.centerWindow(this);
    }

    /**
     * Default contentPanel.
     */
    @Override
    public JComponent createContentPanel() {
        String checkBoxText;
        // The overwrite label wins when both label flags are set.
        if (isOptionSet(OPTION_CHECKBOX_LABELED_ALWAYS_OVERWRITE)) {
            checkBoxText = alwaysOverwriteCheckBoxText;
        } else if (isOptionSet(OPTION_CHECKBOX_LABELED_SAVE_TO_STARTUP)) {
            checkBoxText = saveToStartupCheckBoxText;
        } else {
            checkBoxText = defaultCheckBoxText;
        }

        if (isOptionSet(OPTION_HIDE_DO_NOT_SHOW_CHECKBOX)) {
            // The hidden checkbox is still added below, so it stays unselected.
            doNotShowAgainCheckBox.setVisible(false);
        }

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 15, 6, 15));
        panel.add(messageComponent, BorderLayout.CENTER);
        doNotShowAgainCheckBox.setText(checkBoxText);
        panel.add(doNotShowAgainCheckBox, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Default bannerPanel.
     */
    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Default buttonPanel.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.setAlignment(SwingConstants.CENTER);

        JButton okButton;
        // The ActionBean name is replaced by the setText below, which picks "Yes" or "OK".
        panel.add(okButton = new JButton(new ActionBean().setName("OK").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // OK/YES
                if (!isOptionSet(OPTION_HIDE_DO_NOT_SHOW_CHECKBOX)) {
                    // Stores whether to show the dialog again, so a ticked checkbox saves false
                    // under dialogKey.
                    if (null != dialogKey && null != preferences) {
                        preferences.putConfirmDlgPreference(dialogKey, !doNotShowAgainCheckBox.isSelected());
                    }
                }

                returnValue = OK_RESPONSE;
                setVisible(false);
                dispose();
            }
        })), ButtonPanel.AFFIRMATIVE_BUTTON);
        okButton.setText(isOptionSet(OPTION_BUTTONS_NAMED_YES_NO) ? "Yes" : "OK");

        if (!isOptionSet(OPTION_ONLY_SHOW_OK_BUTTON)) {
            // Add Cancel/NO button if necessary.
            JButton cancelButton;
            panel.add(cancelButton = new JButton(new ActionBean().setName("Cancel").setActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // With OPTION_DO_NOT_SAVE_SETTING_ON_CANCEL, a tick is ignored when the user
                    // cancels, so only OK can suppress the dialog.
                    if (!isOptionSet(OPTION_DO_NOT_SAVE_SETTING_ON_CANCEL)) {
                        // CANCEL/NO
                        if (null != dialogKey && null != preferences) {
                            preferences.putConfirmDlgPreference(dialogKey, !doNotShowAgainCheckBox.isSelected());
                        }
                    }

                    returnValue = CANCEL_RESPONSE;
                    setVisible(false);
                    dispose();
                }
            })), ButtonPanel.CANCEL_BUTTON);
            cancelButton.setText(isOptionSet(OPTION_BUTTONS_NAMED_YES_NO) ? "No" : "Cancel");
        }

        return panel;
    }

    /**
     * Here to make continuous isOptionSet(xyz) comparisons more readable.
     *
     * @param option One of OPTION_*
     * @return true if the the provided option was set when creating this dialog.
     */
    private boolean isOptionSet(int option) {
        // Example: options 6 (Yes/No names plus no saving on cancel) gives 6 & 4 = 4, which is
        // set, and 6 & 1 = 0, which is not.
        return ((options & option) != 0);
    }
}
