/*
 * Creates a webhook subscription manager backed by the notification service and registers it under
 * WEBHOOK_SUBSCRIPTION_MANAGER_SID. On stop it shuts the manager down and clears the field.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.rest.webhooks.WebhookSubscriptionManager;
import com.melritix.lanet.server.rest.webhooks.WebhookSubscriptionManagerImpl;

public class WebhookSubscriptionManagerActivator extends AutoBundleActivator {

  private WebhookSubscriptionManager webhookSubscriptionManager;

  public WebhookSubscriptionManagerActivator() {
    // One dependency, the notification service, and one published service.
    super(
        sids(ServerServicesSids.NOTIFICATION_SERVICE_SID),
        sids(ServerServicesSids.WEBHOOK_SUBSCRIPTION_MANAGER_SID));
  }

  @Override
  public void doStart(BundleContext context) throws Exception {
    NotificationService notificationService = get(ServerServicesSids.NOTIFICATION_SERVICE_SID);
    // The manager is fully constructed before register is called, so the registry never receives a
    // partly built instance.
    this.webhookSubscriptionManager = new WebhookSubscriptionManagerImpl(notificationService);
    register(
        this.webhookSubscriptionManager, ServerServicesSids.WEBHOOK_SUBSCRIPTION_MANAGER_SID);
  }

  @Override
  public void doStop(BundleContext context) throws Exception {
    // Shutdown needs the instance assigned in doStart, and if start failed before that assignment
    // the field is still null.
    this.webhookSubscriptionManager.shutdown();
    this.webhookSubscriptionManager = null;
  }
}
