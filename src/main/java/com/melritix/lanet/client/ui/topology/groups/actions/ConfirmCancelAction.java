/*
 * Swing action labelled "Cancel" whose only job is to call confirmCloseDialog on the dialog it was
 * built for.
 */
package com.melritix.lanet.client.ui.topology.groups.actions;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.view.ui.EditAllGroupsDialog;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ConfirmCancelAction extends AbstractAction {

    private EditAllGroupsDialog dialog;

    public ConfirmCancelAction(EditAllGroupsDialog dialog) {
        super("Cancel");
        ValidationUtils.checkNull(dialog);

        this.dialog = dialog;
    }


    @Override
    public void actionPerformed(ActionEvent ae) {
        // Closing is left entirely to the dialog, and this action keeps no state of its own.
        dialog.confirmCloseDialog();
    }
}
