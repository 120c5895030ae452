/*
 * Shows a modal message dialog whose long details sit in a hidden, read-only text area that a
 * Details button shows or hides. Each static showDetailsDlg builds the dialog, packs it, centers
 * it on the parent and shows it. The content panel and the button panel are built by the
 * StandardDialog base class, and both use the one details scroll pane that the constructor
 * creates. The Throwable overload turns the stack trace into the details.
 */
package com.melritix.lanet.client.ui.util;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * A modal message with an icon, and a "Details" button that shows or hides a text area holding
 * the long details, such as an error report or a stack trace, so they can be read and copied.
 */
public class ExpandableDetailsDialog extends StandardDialog {

    private static final long serialVersionUID = 1L;

    private static final String SHOW_DETAILS = "Details >>";
    private static final String HIDE_DETAILS = "<< Details";
    /**
     * Size of the details area once shown: 450 by 200 pixels.
     */
    private static final Dimension DEFAULT_DETAILS_SIZE = new Dimension(450, 200);

    private final String message;
    private final Icon icon;
    /**
     * Created in the constructor so that it already exists when the content and button panels are
     * built. The content panel places it, and the Details button toggles it.
     */
    private final JScrollPane detailsScrollPane;

    private ExpandableDetailsDialog(Component parent, String title, String message, String details, Icon icon,
            Dimension detailsSize) {
        // Application modal, so setVisible(true) in showDetailsDlg blocks until OK closes the
        // dialog.
        super(UiUtils.getParentWindow(parent), title, Dialog.ModalityType.APPLICATION_MODAL);
        this.message = message;
        this.icon = icon;

        // Null details become an empty area, not an error.
        final JTextArea detailsArea = new JTextArea(details == null ? "" : details);
        detailsArea.setEditable(false);
        // Keeps the scroll pane at the top, so a long stack trace opens at its first line.
        detailsArea.setCaretPosition(0);
        detailsScrollPane = new JScrollPane(detailsArea);
        detailsScrollPane.setPreferredSize(detailsSize == null ? DEFAULT_DETAILS_SIZE : detailsSize);
        // The details start hidden; the Details button shows them.
        detailsScrollPane.setVisible(false);
    }

    public static void showDetailsDlg(Component parent, String title, String message, String details, Icon icon) {
        showDetailsDlg(parent, title, message, details, icon, null);
    }

    /** detailsSize is the size of the details area once shown; null uses a default size. */
    public static void showDetailsDlg(Component parent, String title, String message, String details, Icon icon,
            Dimension detailsSize) {
        final ExpandableDetailsDialog dialog = new ExpandableDetailsDialog(parent, title, message, details, icon,
                detailsSize);
        // Packs with the details hidden, so the dialog first opens at the size of the message
        // alone.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** The exception's stack trace is the details; its message is shown after the message. */
    public static void showDetailsDlg(Component parent, String title, String message, Throwable exception) {
        final StringWriter trace = new StringWriter();
        // The writer is closed by try-with-resources; the StringWriter keeps the text.
        try (PrintWriter writer = new PrintWriter(trace)) {
            exception.printStackTrace(writer);
        }
        // For example, message "Save failed" and exception message "disk full" give "Save
        // failed\ndisk full"; a null exception message leaves the message as it is.
        final String fullMessage = exception.getMessage() == null ? message : message + "\n" + exception.getMessage();
        showDetailsDlg(parent, title, fullMessage, trace.toString(), null, null);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves out the banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        final JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        final JTextArea messageArea = new JTextArea(message == null ? "" : message);
        messageArea.setEditable(false);
        // Transparent and read-only, so it looks like a label, yet its text can still be selected
        // and copied.
        messageArea.setOpaque(false);
        messageArea.setBorder(BorderFactory.createEmptyBorder());
        panel.add(messageArea, BorderLayout.CENTER);

        if (icon != null) {
            final JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            panel.add(iconLabel, BorderLayout.WEST);
        }
        // While hidden, it takes no room in the BorderLayout.
        panel.add(detailsScrollPane, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        final ActionBean okAction = new ActionBean().setName("OK").setActionListener(e -> {
            setDialogResult(RESULT_AFFIRMED);
            setVisible(false);
            dispose();
        });
        final JButton okButton = new JButton(okAction);
        buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Enter and Escape both run the OK action, so every way of closing sets the affirmed
        // result and disposes the dialog.
        setDefaultAction(okAction);
        setDefaultCancelAction(okAction);

        final JButton detailsButton = new JButton(SHOW_DETAILS);
        detailsButton.addActionListener(e -> {
            // Takes the new state from the current visibility, so each click flips it.
            final boolean show = !detailsScrollPane.isVisible();
            detailsScrollPane.setVisible(show);
            detailsButton.setText(show ? HIDE_DETAILS : SHOW_DETAILS);
            // Repacking grows or shrinks the dialog by the height of the details area.
            pack();
        });
        buttonPanel.addButton(detailsButton, ButtonPanel.OTHER_BUTTON);
        return buttonPanel;
    }
}
