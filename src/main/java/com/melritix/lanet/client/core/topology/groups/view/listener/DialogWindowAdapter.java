/*
 * Routes the window's close request to EditAllGroupsDialog.confirmCloseDialog, so closing from the
 * title bar uses the dialog's own teardown.
 */
package com.melritix.lanet.client.core.topology.groups.view.listener;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.view.ui.EditAllGroupsDialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DialogWindowAdapter extends WindowAdapter {
    private EditAllGroupsDialog dialog;

    public DialogWindowAdapter(EditAllGroupsDialog dialog) {
        ValidationUtils.checkNull(dialog);
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // The dialog sets DO_NOTHING_ON_CLOSE, so without this call the close button would do
        // nothing.
        dialog.confirmCloseDialog();
    }
}
