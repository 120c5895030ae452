/*
 * Modal dialog that asks for a backup directory path on the node and returns it. showDialog builds
 * the dialog and installs a new root pane whose Escape key sends a window-closing event. Because
 * the dialog is modal, showDialog blocks while it is visible, then returns the text accepted by
 * OK, or null when the dialog was closed any other way. The OK action is enabled only while the
 * text field holds at least one character.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.datamanagement.DataManagementService;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BackupDirectoryDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private JTextField backupDirectoryPath;
    /**
     * Null until OK is pressed; stays null when the dialog closes through Escape or the window
     * close button.
     */
    private String validatedBackupDirectory;
    /**
     * Assigned in createButtonPanel. The text listener reads it only when the text changes.
     */
    private Action okAction;
    private final DataManagementService dataManagementService;

    public static String showDialog(final Window parent, final DataManagementService dataManagementService) {
        final BackupDirectoryDialog dialog = new BackupDirectoryDialog(parent, dataManagementService);

        // Escape with no modifier keys, active whenever the dialog window has focus.
        final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        final JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // Sends a closing event so Escape closes the dialog the same way as its close
                // button, leaving the result null.
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setRootPane(rootPane);

        dialog.pack();
        dialog.setResizable(false);
        UiUtils.centerWindow(dialog);
        // Blocks here until OK or a close hides the dialog, so the field read afterwards holds the
        // final answer.
        dialog.setVisible(true);
        return dialog.validatedBackupDirectory;
    }

    private BackupDirectoryDialog(final Window parent, final DataManagementService dataManagementService) {
        super(parent, "Backup Directory");
        // Set to modal in the constructor, before showDialog makes it visible, so that showDialog
        // waits for the answer.
        this.setModal(true);
        ValidationUtils.checkNull(dataManagementService);
        this.dataManagementService = dataManagementService;
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel(new MigLayout("", "", ""));
        final JLabel messageLabel = new JLabel("Specify the backup directory on the node.");
        final JLabel directoryLabel = new JLabel("Directory:");
        backupDirectoryPath = new JTextField(50);
        final DocumentListener listener = new DocumentListener() {
            @Override
            public void insertUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void removeUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            @Override
            public void changedUpdate(final DocumentEvent e) {
                updateOkAction();
            }

            private void updateOkAction() {
                // Any character, including a single space, enables OK. For example, " " has length
                // 1 and enables OK, while clearing the field disables it.
                final String path = new String(backupDirectoryPath.getText());
                okAction.setEnabled(path.length() > 0);
            }
        };

        backupDirectoryPath.getDocument().addDocumentListener(listener);
        panel.add(messageLabel, "span, wrap");
        panel.add(directoryLabel, "");
        panel.add(backupDirectoryPath, "wrap");
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                // The text is stored as typed, with no trimming or further checks.
                final String backupDirectoryPathString = new String(backupDirectoryPath.getText());

                validatedBackupDirectory = backupDirectoryPathString;
                // Hiding the dialog ends the modal wait in showDialog. dispose then releases the
                // window.
                setVisible(false);
                dispose();
            }
        })), "AFFIRMATIVE");
        // Starts disabled because the field starts empty.
        okAction.setEnabled(false);
        // Registers OK as the dialog's default action, so the default key triggers it only while
        // it is enabled.
        setDefaultAction(okAction);
        return panel;
    }

}
