/*
 * Publishes each alert as a notification: it looks up the alert's category, builds a display
 * description with the formatter manager, and wraps both in an AlertResponse. That response goes
 * to NotificationService under ALERTING_SUBJECT. Delivery is synchronous within deliver, the
 * courier keeps no state between calls, and shutdown has nothing to release.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertIntegrations;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.notifications.AlertSubject;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.rest.responses.alerting.AlertDescriptionResponse;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;

import java.time.Instant;

public class WebhookAlertCourier implements AlertCourier {
    private static final AlertCourierType WEBHOOK_COURIER_TYPE = AlertCourierType.WEBHOOK;
    private final NotificationService internalNotificationService;
    private final AlertDisplayFormatterManager alertDisplayFormatterManager;
    private final AlertDefinitionManager alertDefinitionManager;

    public WebhookAlertCourier(NotificationService notificationService,
                               AlertDisplayFormatterManager alertDisplayFormatterManager, AlertDefinitionManager alertDefinitionManager) {
        // All three collaborators are validated together; each one is used on every delivery.
        ValidationUtils.checkAllNull(notificationService, alertDisplayFormatterManager, alertDefinitionManager);

        this.alertDisplayFormatterManager = alertDisplayFormatterManager;
        this.internalNotificationService = notificationService;
        this.alertDefinitionManager = alertDefinitionManager;
    }

    @Override
    public void deliver(AlertDto<?> alert) {
        // The alert is dereferenced without a null check here, so a null alert fails at this line.
        AlertCategory category = alertDefinitionManager.getAlertCategory(alert.getType());
        AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alert);
        AlertDescriptionResponse alertDescriptionResponse = new AlertDescriptionResponse(alertDescription);
        // The response is stamped with the time of delivery, not the alert's creation time, and
        // carries a freshly constructed AlertIntegrations.
        AlertResponse alertResponse = new AlertResponse(alert, category,
                alert.getUserStatus(), Instant.now(), alertDescriptionResponse, new AlertIntegrations());
        // Every webhook alert goes out under the same subject; the courier does not choose which
        // subscribers receive it.
        internalNotificationService.sendNotification(AlertSubject.ALERTING_SUBJECT, alertResponse);
    }

    @Override
    public AlertCourierType getAlertCourierType() {
        return WEBHOOK_COURIER_TYPE;
    }

    @Override
    public void shutdown() {
        // intentionally left blank
    }
}
