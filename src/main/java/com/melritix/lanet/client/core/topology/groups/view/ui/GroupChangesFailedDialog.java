/*
 * Shows an application-modal dialog with a fixed heading over a scrollable HTML list of the group
 * changes that could not be made. The constructor stores the message and calls pack. The
 * StandardDialog panel methods then build the content from that message, plus a single OK button.
 */
package com.melritix.lanet.client.core.topology.groups.view.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Modal dialog listing the group changes that failed. The message is HTML; the dialog closes with
 * its OK button or the window's close box.
 */
public class GroupChangesFailedDialog extends StandardDialog {

    private static final long serialVersionUID = 1L;

    private final String message;

    public GroupChangesFailedDialog(Window parent, String title, String message) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        // createContentPanel reads message, so it is assigned before pack lays out the dialog.
        this.message = message;
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }

    @Override
    public JComponent createBannerPanel() {
        // Null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        panel.add(new JLabel("The following group changes could not be made:"), BorderLayout.NORTH);

        JEditorPane messagePane = new JEditorPane("text/html", message);
        messagePane.setEditable(false);
        // The read-only pane takes the panel background so the HTML reads as part of the dialog
        // rather than as an input field.
        messagePane.setBackground(UIManager.getColor("Panel.background"));
        JScrollPane scrollPane = new JScrollPane(messagePane);
        // A fixed preferred size keeps a long list from growing the dialog; the scroll pane shows
        // the rest.
        scrollPane.setPreferredSize(new Dimension(450, 200));
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        AbstractAction okAction = new AbstractAction("OK") {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                // OK only hides the dialog with an affirmed result; DISPOSE_ON_CLOSE applies to
                // the window's close box.
                setDialogResult(RESULT_AFFIRMED);
                setVisible(false);
            }
        };
        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton okButton = new JButton(okAction);
        buttonPanel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        setDefaultAction(okAction);
        // The same action is both the default and the cancel action, so the dialog closes with an
        // affirmed result whichever of these the user triggers.
        setDefaultCancelAction(okAction);
        getRootPane().setDefaultButton(okButton);
        return buttonPanel;
    }
}
