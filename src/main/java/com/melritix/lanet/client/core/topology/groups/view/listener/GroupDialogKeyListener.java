/*
 * Keeps an add/edit group dialog's validation current on every key press, release and typed key,
 * and turns Enter into a click on the given button controller. Both collaborators are fixed at
 * construction and checked for null there.
 */
package com.melritix.lanet.client.core.topology.groups.view.listener;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.groups.view.ui.AddEditGroupDialog;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class GroupDialogKeyListener implements KeyListener {
    private AddEditGroupDialog dialog;
    private AddEditGroupDialogButtonController buttonFactory;

    public GroupDialogKeyListener(AddEditGroupDialog dialog, AddEditGroupDialogButtonController buttonFactory) {
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(buttonFactory);
        this.dialog = dialog;
        this.buttonFactory = buttonFactory;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Validation runs before the Enter check, so the click acts on freshly validated dialog
        // state.
        dialog.validateDialog();
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            buttonFactory.doClick();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Release and typed events also revalidate, so each stage of a keystroke refreshes the
        // dialog.
        dialog.validateDialog();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        dialog.validateDialog();
    }
}
