/*
 * Asks whether an existing file named by the caller should be replaced, and reports the answer as
 * OK_OPTION or CANCEL_OPTION. The private constructor builds the wrapped message area and packs
 * the dialog. The static show method creates the dialog, makes it visible and then reads
 * returnValue. The three create*Panel methods are the StandardDialog hooks that supply an empty
 * banner, the button row and the message panel, and each button action stores returnValue before
 * closing.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class SDFOverwriteConfirmDialog extends StandardDialog {

    public final static int OK_OPTION = 0;
    public final static int CANCEL_OPTION = 1;
    private static String TITLE = "Confirm Overwrite";
    private static String MESSAGE = "%s already exists.  Would you like to replace it?";
    /**
     * Starts as CANCEL_OPTION, so any way of closing the dialog other than the OK button reports
     * cancel.
     */
    private int returnValue = CANCEL_OPTION;

    private JComponent messageComponent;

    private SDFOverwriteConfirmDialog(String fileName) {
        // Minimum size is pinned to the preferred size so the layout cannot squeeze the text below
        // what its wrapped lines need.
        JTextArea textArea = new JTextArea() {
            @Override
            public Dimension getMinimumSize() {
                return getPreferredSize();
            }
        };
        textArea.setOpaque(false);
        textArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        textArea.setEditable(false);
        // For example "a.sdf" gives "a.sdf already exists.  Would you like to replace it?"; a null
        // name is formatted as "null".
        String messageString = String.format(MESSAGE, fileName);
        textArea.setText(messageString);
        setTitle(TITLE);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Caret at 0 keeps the scroll pane showing the start of the message rather than its end.
        textArea.setCaretPosition(0);
        messageComponent = new JScrollPane(textArea,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Fixed 400x70 viewport: long names wrap at word boundaries and any overflow scrolls
        // vertically.
        messageComponent.setPreferredSize(new Dimension(400, 70));
        // messageComponent is assigned above because createContentPanel reads it when the dialog
        // builds its panels.
        pack();
        setResizable(false);

        UiUtils.centerWindow(this);
    }

    public static int showSDFOverwriteConfirmDialog(String fileName) {
        SDFOverwriteConfirmDialog dialog = new SDFOverwriteConfirmDialog(fileName);
        DialogUtils.centerWindowOnParent(dialog);
        dialog.setVisible(true);
        // Read once setVisible returns; it holds whichever value the last button action stored.
        return dialog.returnValue;
    }

    public JComponent createBannerPanel() {
        return null;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        panel.setAlignment(SwingConstants.CENTER);

        Action okAction = new ActionBean().setName("OK")
                .setActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Stored before dispose so the caller reading returnValue sees OK.
                        returnValue = OK_OPTION;
                        SDFOverwriteConfirmDialog.this.setVisible(false);
                        SDFOverwriteConfirmDialog.this.dispose();
                    }
                });

        JButton okButton = new JButton(okAction);
        okButton.setText("OK");
        // OK becomes the dialog's default action, and Cancel below becomes its default cancel
        // action.
        setDefaultAction(okAction);
        panel.add(okButton);

        Action cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                returnValue = CANCEL_OPTION;
                setVisible(false);
                SDFOverwriteConfirmDialog.this.dispose();
            }
        });

        setDefaultCancelAction(cancelAction);
        JButton cancelButton = new JButton(cancelAction);
        cancelButton.setText("CANCEL");
        panel.add(cancelButton);
        cancelButton.setText("Cancel");


        return panel;
    }

    public JComponent createContentPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(6, 15, 6, 15));
        panel.add(messageComponent, BorderLayout.CENTER);
        return panel;
    }
}
