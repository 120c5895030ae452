/*
 * Focus listener that selects all text in its text component whenever that component gains focus.
 */
package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TextSelectingFocusAdapter extends FocusAdapter {
    private JTextComponent field;

    public TextSelectingFocusAdapter(JTextComponent field) {
        ValidationUtils.checkNull(field);

        this.field = field;
    }

    public void focusGained(FocusEvent evt) {
        // Deferred to a later event-queue pass, so the selection is applied after the focus event
        // has been fully handled.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                field.selectAll();
            }
        });
    }
}
