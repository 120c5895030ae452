package com.melritix.lanet.client.ui.topology.groups.actions;

import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Cancel button action: closes the dialog without applying anything and records the cancel as
 * the dialog's result.
 */
public class CancelAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    private final StandardDialog dialog;

    public CancelAction(StandardDialog dialog) {
        super("Cancel");
        ValidationUtils.checkNull(dialog);

        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        dialog.setDialogResult(StandardDialog.RESULT_CANCELLED);
        dialog.setVisible(false);
        dialog.dispose();
    }
}
