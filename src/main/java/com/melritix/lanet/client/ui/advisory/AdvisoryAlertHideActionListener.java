/*
 * Closes one alert when its button fires. The alert leaves its group first, which lowers the count
 * the popup manager checks against its limit, and then its popup hides at once.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.alert.Alert;
import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AdvisoryAlertHideActionListener implements ActionListener {

    private final Alert alert;

    public AdvisoryAlertHideActionListener(Alert alert) {
        ValidationUtils.checkNull(alert);
        this.alert = alert;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        alert.getAlertGroup().remove(alert);
        alert.hidePopupImmediately();
    }
}
