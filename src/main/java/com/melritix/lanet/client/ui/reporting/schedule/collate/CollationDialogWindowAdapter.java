/*
 * Sends a close request from the window's close control on EditAllCollationGroupsDialog to
 * confirmCloseDialog, the same method the Cancel action calls, so both ways out behave alike.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class CollationDialogWindowAdapter extends WindowAdapter {

    private EditAllCollationGroupsDialog dialog;

    public CollationDialogWindowAdapter(EditAllCollationGroupsDialog dialog) {

        ValidationUtils.checkNull(dialog);
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {

        dialog.confirmCloseDialog();

    }

}
