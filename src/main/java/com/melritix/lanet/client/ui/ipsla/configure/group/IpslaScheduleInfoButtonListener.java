/*
 * Toggles a JidePopup from a button. Each click anchors the popup to the clicked component, then
 * hides it if it is showing and shows it otherwise.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.jidesoft.popup.JidePopup;
import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class IpslaScheduleInfoButtonListener implements ActionListener {

    private final JidePopup popup;

    public IpslaScheduleInfoButtonListener(final JidePopup popup) {
        ValidationUtils.checkNull(popup);
        this.popup = popup;
    }

    /**
     * The owner is reset on every click, so one popup can follow whichever component fired. The
     * source is cast to JComponent, so a non-JComponent source throws ClassCastException.
     */
    @Override public void actionPerformed(final ActionEvent e) {
        popup.setOwner((JComponent) e.getSource());
        if (popup.isShowing()) {
            popup.hidePopup();
        } else {
            popup.showPopup();
        }
    }
}
