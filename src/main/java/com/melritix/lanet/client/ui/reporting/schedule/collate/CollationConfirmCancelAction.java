/*
 * Cancel-button action for EditAllCollationGroupsDialog that calls confirmCloseDialog instead of
 * closing directly, so Cancel takes the same path as the window close box handled by
 * CollationDialogWindowAdapter.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CollationConfirmCancelAction extends AbstractAction {

    private EditAllCollationGroupsDialog dialog;

    public CollationConfirmCancelAction(EditAllCollationGroupsDialog dialog) {
        super("Cancel");

        ValidationUtils.checkNull(dialog);
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent ae) {
        dialog.confirmCloseDialog();
    }

}
