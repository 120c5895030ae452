/*
 * Assembles the notification service from an email notifier and three webhook notifiers, each
 * paired with a translator for one kind of notification, and registers it. Notifiers are keyed by
 * notification type and delivery channel. Report jobs can go out by email or by webhook, while
 * auto-discovery and alerting are wired only for webhook delivery. The service is kept in a field
 * so doStop can shut it down.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.server.core.notifications.AlertWebhookMessageTranslator;
import com.melritix.lanet.server.core.notifications.AutoDiscoveryJobWebhookMessageTranslator;
import com.melritix.lanet.server.core.notifications.DeliveryKeyType;
import com.melritix.lanet.server.core.notifications.EmailNotifier;
import com.melritix.lanet.server.core.notifications.NotificationKeyType;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.NotificationServiceImpl;
import com.melritix.lanet.server.core.notifications.ReportEmailMessageTranslator;
import com.melritix.lanet.server.core.notifications.ReportWebhookMessageTranslator;
import com.melritix.lanet.server.core.notifications.WebhookNotifier;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.userid.UserIdManager;

/**
 * Starts up the notification service with its email and webhook notifiers.
 */
public class NotificationServiceActivator extends AutoBundleActivator {

  private NotificationService notificationService;

  public NotificationServiceActivator() {
    super(
        sids(
            ServerServicesSids.APP_MAILER_SID,
            ServerServicesSids.USER_ID_MANAGER_SID),
        sids(ServerServicesSids.NOTIFICATION_SERVICE_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    AppMailer appMailer = get(ServerServicesSids.APP_MAILER_SID);
    UserIdManager userIdManager = get(ServerServicesSids.USER_ID_MANAGER_SID);

    // Only the email path needs the user id manager: its report translator receives it, while the
    // webhook translators are built without arguments.
    EmailNotifier emailNotifier = new EmailNotifier(appMailer, new ReportEmailMessageTranslator(userIdManager));
    // Each webhook notifier wraps a distinct translator, so one delivery mechanism formats report,
    // auto-discovery and alert payloads differently.
    WebhookNotifier reportWebhookNotifier = new WebhookNotifier(new ReportWebhookMessageTranslator());
    WebhookNotifier autoDiscoveryWebhookNotifier = new WebhookNotifier(new AutoDiscoveryJobWebhookMessageTranslator());
    WebhookNotifier alertWebhookNotifier = new WebhookNotifier(new AlertWebhookMessageTranslator());

    notificationService = new NotificationServiceImpl();
    // A type and channel pair not registered below, such as alerting by email, has no notifier in
    // this service.
    notificationService.registerNotifier(NotificationKeyType.REPORT_JOB, DeliveryKeyType.EMAIL, emailNotifier);
    notificationService.registerNotifier(NotificationKeyType.REPORT_JOB, DeliveryKeyType.WEBHOOK, reportWebhookNotifier);
    notificationService.registerNotifier(NotificationKeyType.AUTO_DISCOVERY, DeliveryKeyType.WEBHOOK, autoDiscoveryWebhookNotifier);
    notificationService.registerNotifier(NotificationKeyType.ALERTING, DeliveryKeyType.WEBHOOK, alertWebhookNotifier);
    register(notificationService, ServerServicesSids.NOTIFICATION_SERVICE_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Relies on doStart having run; the field is cleared afterwards so the stopped service is no
    // longer reachable from the activator.
    notificationService.shutdown();
    notificationService = null;
  }
}
