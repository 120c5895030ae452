/*
 * Keeps the Add/Edit collation group dialog's button state in step with the name field by
 * re-running validateDialog on every key event, and presses the dialog's button when Enter is
 * pressed. It is created by AddEditCollationGroupDialog.initFields and shares that dialog's button
 * controller.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.groups.AddEditGroupDialogButtonController;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class CollationGroupDialogKeyListener implements KeyListener {

    private AddEditCollationGroupDialog dialog;
    private AddEditGroupDialogButtonController buttonFactory;

    public CollationGroupDialogKeyListener(AddEditCollationGroupDialog dialog,
                                           AddEditGroupDialogButtonController buttonFactory) {
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(buttonFactory);

        this.dialog = dialog;
        this.buttonFactory = buttonFactory;
    }

    public void keyPressed(KeyEvent e) {
        // Key listeners run before the text field handles the key, so on keyPressed the text does
        // not yet include the new character; the later keyReleased and keyTyped calls see it.
        dialog.validateDialog();
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            // Validation runs first, so Enter acts on the button state for the current text.
            buttonFactory.doClick();
        }
    }

    public void keyReleased(KeyEvent e) {
        dialog.validateDialog();
    }

    public void keyTyped(KeyEvent e) {
        dialog.validateDialog();
    }
}
