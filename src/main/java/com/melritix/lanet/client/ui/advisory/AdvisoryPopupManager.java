/*
 * Shows advisories as popup alerts at the south-east position relative to the main frame, with at
 * most MAX_VISIBLE_ALERTS counted at a time. Each alert is built by the factory, added to the
 * group and then shown. Closing an alert with its button removes it from the group and frees a
 * slot.
 */
package com.melritix.lanet.client.ui.advisory;

import com.jidesoft.alert.Alert;
import com.jidesoft.animation.CustomAnimation;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.advisory.Advisory;

import javax.swing.SwingConstants;

public class AdvisoryPopupManager {

    private final ClientServices clientServices;
    private AdvisoryAlertGroup alertGroup = new AdvisoryAlertGroup();

    private final AdvisoryAlertFactory alertFactory;
    public static final int MAX_VISIBLE_ALERTS = 10;

    public AdvisoryPopupManager(ClientServices clientServices, AdvisoryAlertFactory alertFactory) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(alertFactory);
        this.clientServices = clientServices;
        this.alertFactory = alertFactory;
    }

    public void displayAdvisoryAlert(Advisory advisory) {
        ValidationUtils.checkNull(advisory);

        // When ten alerts are already counted, a new advisory gets no popup and is not queued.
        if (alertGroup.getAlertsCount() < MAX_VISIBLE_ALERTS) {
            CustomAnimation showAnimation = null;
            CustomAnimation hideAnimation = null;
            Alert alert = alertFactory.createAlert(advisory, showAnimation, hideAnimation);
            alertGroup.add(alert);
            alert.showPopup(SwingConstants.SOUTH_EAST, clientServices.getClientActions().getMainFrame());
        }
    }

    /**
     * Package-private so that code in this package can swap in another group, which then supplies
     * the count.
     */
    void setAlertsGroup(AdvisoryAlertGroup alertGroup) {
        this.alertGroup = alertGroup;
    }

}
