/*
 * Asks for an identifier for a copy of an ACL, checks it while the user types, and on OK adds the
 * copy with all of the source ACL's commands through a ConfigEditor. Each committed edit of the
 * text field runs inputTextPropertyChange, which writes a headline and a detail into the two error
 * labels. That check enables OK only for an id that passes the source type's rules and is not
 * already in the config model. A validation listener registered on the editor also sets OK's
 * enabled state. Callers show the dialog, then read getDestAcl once it hides; null means no copy
 * was made.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;

import java.awt.Color;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CopyDialog extends javax.swing.JDialog {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * matches() needs the whole id to fit, so this pattern holds for any id whose first character
     * is not an ASCII letter: "1abc", "1" and "_x" match, "abc1" does not.
     */
    private static final String REG_EX = "[^a-zA-Z](.*)$";
    private static Pattern leadingNumber = Pattern.compile(REG_EX);
    /**
     * The ACL being copied; its type selects the id rules and its id selects which commands are
     * copied.
     */
    private final Acl sourceAcl;
    /**
     * Set only by okButtonActionPerformed.
     */
    private Acl destAcl;
    /**
     * The same editor is read for duplicate checks and changed when OK is pressed.
     */
    private final ConfigEditor editor;

    /**
     * All three arguments are required; a null one throws IllegalArgumentException before
     * initComponents runs.
     */
    public CopyDialog(final JDialog dlg, final ConfigEditor editor, final String message, final Acl sourceAcl) {
        super(dlg);
        if (editor == null) {
            throw new IllegalArgumentException("editor is null");
        }

        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }

        if (sourceAcl == null) {
            throw new IllegalArgumentException("sourceAcl is null");
        }

        initComponents();
        // Enter presses OK, but only once it is enabled; it starts disabled because the field
        // starts empty.
        getRootPane().setDefaultButton(okButton);
        okButton.setEnabled(false);

        // With commitsOnValidEdit each accepted keystroke commits the text as the field's value,
        // so the "value" property change, and thus validation, fires while typing rather than only
        // on Enter or focus loss. Overwrite mode off makes typing insert.
        DefaultFormatter formatter = new DefaultFormatter();
        formatter.setCommitsOnValidEdit(true);
        formatter.setOverwriteMode(false);

        DefaultFormatterFactory factory = new DefaultFormatterFactory(formatter);
        inputText.setFormatterFactory(factory);

        title.setText(message);

        this.editor = editor;

        this.sourceAcl = sourceAcl;

        // Recomputes OK on every editor validation change: enabled only when the config model is
        // valid and differs from the clean one, so a valid but unchanged model leaves OK disabled.
        this.editor.addErrorListener(new ValidationChangeListener() {

            @Override
            public void validationChanged(ValidationChangeEvent e) {
                boolean hasErrors = !CopyDialog.this.editor.isValidConfig();
                boolean canSave = !hasErrors && !CopyDialog.this.editor.isClean();

                okButton.setEnabled(canSave);
            }
        });

    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        title = new javax.swing.JLabel();
        inputText = new javax.swing.JFormattedTextField();
        errorLabel1 = new javax.swing.JLabel();
        errorLabel2 = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Closing from the window frame disposes the dialog, while Cancel and OK only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Copy ACL");
        setName("copyDialog");
        setResizable(false);

        title.setText("");

        // The listener hears every property change of the field; inputTextPropertyChange acts only
        // on "value".
        inputText.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                inputTextPropertyChange(evt);
            }
        });

        // Starts with the same text the validator shows for an empty id, so the prompt is visible
        // before any typing.
        errorLabel1.setForeground(new Color(255, 0, 0));
        errorLabel1.setText("Please enter an identifier for this ACL.");

        errorLabel2.setForeground(new Color(255, 0, 0));
        errorLabel2.setText("");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        okButton.setText("OK");
        okButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The input field prefers 273 pixels and can grow; OK and Cancel sit right-aligned, 5
        // pixels apart.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                        .addComponent(inputText, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 273, Short.MAX_VALUE)
                        .addComponent(title, javax.swing.GroupLayout.Alignment.LEADING))
                    .addComponent(errorLabel1)
                    .addComponent(errorLabel2))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(166, Short.MAX_VALUE)
                .addComponent(okButton)
                .addGap(5, 5, 5)
                .addComponent(cancelButton)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(title)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(inputText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(errorLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(errorLabel2)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 39, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(okButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        // Hides without touching the editor or destAcl.
        SwingUtilities.getRoot(this).setVisible(false);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_okButtonActionPerformed

        // The new ACL keeps the source's type and takes the trimmed text of the field as its id.
        destAcl = new Acl(inputText.getText().trim(), sourceAcl.getType());

        try {
            // The ACL is added first so the command changes that follow have a destination in the
            // model; a throw here skips the loop.
            editor.performChange(ChangeOpFactory.getInstance().makeAddAclOp(destAcl));

            //copy at this point
            for (AclCommand command : editor.getConfigModel().getAclCommands(sourceAcl.getId())) {
                editor.performChange(ChangeOpFactory.getInstance().makeAddAclCommandOp(destAcl, command));
            }

        } catch (InvalidChangeException ice) {
            // An InvalidChangeException from the ACL add or from any command add ends up here, so
            // getDestAcl never reports a partial copy.
            LOGGER.error("Error performing config model change", ice);
            destAcl = null;
            // Drops whatever part of the copy was already applied to the editor.
            try {
                editor.setConfigModel(editor.getCleanConfigModel());
            } catch (Exception ex) {
                // A failed restore is only logged; the dialog still hides below.
                LOGGER.error("Unable to restore config model", ex);
            }
        }

        // Hidden on both success and failure; the caller tells them apart through getDestAcl.
        SwingUtilities.getRoot(this).setVisible(false);
    }//GEN-LAST:event_okButtonActionPerformed

    /**
     * Null until OK has been pressed, and null if a change in the copy failed; the editor is then
     * restored to its clean config model.
     */
    public Acl getDestAcl() {
        return destAcl;
    }


    private void inputTextPropertyChange(java.beans.PropertyChangeEvent evt) {//GEN-FIRST:event_inputTextPropertyChange
        // Only "value" events matter, and those come from committed edits; a null value is
        // ignored, leaving the labels and OK as they were.
        if (evt.getPropertyName().equals("value")) { // NOI18N

            Object newValue = evt.getNewValue();
            if (newValue != null) {

                editor.getEntityValidator().getAclIdValidator(sourceAcl.getType());
                // The value is cast to String and trimmed, so leading and trailing spaces are
                // neither counted nor rejected as spaces: "  12 " is checked as "12".
                String id = ((String) newValue).trim();

                // ID is too long
                if (id.length() > 100) {
                    errorLabel1.setText("Maximum characters reached.");
                    errorLabel2.setText("Please enter a name that is less than 100 characters.");
                    okButton.setEnabled(false);
                    return;

                    // ID is not blank
                } else if (!"".equals(id)) {

                    // Check if spaces
                    if (id.indexOf(' ') >= 0) {
                        errorLabel1.setText("Spaces detected on ACL.");
                        errorLabel2.setText("Please enter a name using only alphanumeric characters.");
                        okButton.setEnabled(false);
                        return;

                    }

                    // If ACL is not extended or named, must have numbered standard
                    if (!sourceAcl.getType().isNamed()) {

                        if (!sourceAcl.getType().isExtended()) {
                            try {

                                // Values too large for an int, such as "99999999999", also throw
                                // NumberFormatException and get the range message.
                                int testNumber = Integer.parseInt(id);

                                if (!AclUtility.isNumberStandard(testNumber)) {
                                    errorLabel1.setText("Invalid Numbered Standard ACL.");
                                    errorLabel2.setText("Standard ACLs must be of range 1-99 or 1300-1999.");
                                    okButton.setEnabled(false);
                                    return;
                                }
                            } catch (NumberFormatException nfe) {
                                errorLabel1.setText("Invalid Numbered Standard ACL.");
                                errorLabel2.setText("Standard ACLs must be of range 1-99 or 1300-1999.");
                                okButton.setEnabled(false);
                                return;

                            }

                            // ACL is of extended type, must have numbered extended
                        } else {

                            try {

                                // Parsed as an int, so fractional and exponent forms are
                                // refused before the range test in AclUtility.isNumberExtended.
                                int testNumber = Integer.parseInt(id);

                                if (!AclUtility.isNumberExtended(testNumber)) {
                                    errorLabel1.setText("Invalid Numbered Extended ACL.");
                                    errorLabel2.setText("Extended ACLs must be of range 100-199 or 2000-2699.");
                                    okButton.setEnabled(false);
                                    return;
                                }
                            } catch (NumberFormatException nfe) {
                                errorLabel1.setText("Invalid Numbered Extended ACL.");
                                errorLabel2.setText("Extended ACLs must be of range 100-199 or 2000-2699.");
                                okButton.setEnabled(false);
                                return;
                            }

                        }

                        // ACL is named type, first check if it parses as a number
                        // only permitted if it starts with char though
                    } else {
                        try {
                            // Any id Double.parseDouble accepts is refused, including "10", "1e5"
                            // and "NaN", even though "NaN" starts with a letter; the
                            // leading-character test runs only when parsing throws.
                            Double.parseDouble(id);
                            errorLabel1.setText("Named ACL detected.");
                            errorLabel2.setText("Named ACL must start with an alpha character.");
                            okButton.setEnabled(false);
                            return;
                        } catch (NumberFormatException nfe) {
                            // For example "1abc" fails to parse as a double but matches
                            // leadingNumber, so it is refused, while "abc" passes on.
                            if (leadingNumber.matcher(id).matches()) {
                                errorLabel1.setText("Named ACL detected.");
                                errorLabel2.setText("Named ACL must start with an alpha character.");
                                okButton.setEnabled(false);
                                return;
                            }
                        }
                    }

                    // Reject duplicate names, otherwise enable the button
                    if (editor.getConfigModel().hasAcl(id)) {
                        errorLabel1.setText("ACL with this name already exists.");
                        errorLabel2.setText("");
                        okButton.setEnabled(false);
                        return;
                    } else {
                        errorLabel1.setText("");
                        errorLabel2.setText("");
                        okButton.setEnabled(true);
                        return;
                    }
                } else {
                    // Blank or all-space input lands here after the trim.
                    errorLabel1.setText("Please enter an identifier for this ACL.");
                    errorLabel2.setText("");
                    okButton.setEnabled(false);
                    return;
                }

            }

        }
    }//GEN-LAST:event_inputTextPropertyChange


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    /**
     * errorLabel1 holds the headline and errorLabel2 the detail; every branch of the validator
     * sets both, clearing the one it does not use.
     */
    private javax.swing.JLabel errorLabel1;
    private javax.swing.JLabel errorLabel2;
    private javax.swing.JFormattedTextField inputText;
    private javax.swing.JButton okButton;
    private javax.swing.JLabel title;
    // End of variables declaration//GEN-END:variables
}
