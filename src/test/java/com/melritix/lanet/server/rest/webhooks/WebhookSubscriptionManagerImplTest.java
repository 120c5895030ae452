/*
 * Checks that unsubscribe throws nothing for a subscriber that never subscribed to the ALERTING
 * topic. The NotificationService is a JDK dynamic proxy whose handler returns null for every call,
 * so the manager is built over a service that does nothing.
 */
package com.melritix.lanet.server.rest.webhooks;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.melritix.lanet.server.core.notifications.NotificationService;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class WebhookSubscriptionManagerImplTest {

    @Test
    void unsubscribingATopicThatWasNeverSubscribedDoesNothing() {
        NotificationService notificationService = (NotificationService) Proxy.newProxyInstance(
                NotificationService.class.getClassLoader(), new Class<?>[]{NotificationService.class},
                (proxy, method, args) -> null);
        WebhookSubscriptionManagerImpl manager = new WebhookSubscriptionManagerImpl(notificationService);

        assertDoesNotThrow(() -> manager.unsubscribe(WebhookSubscriptionManager.Topic.ALERTING, new SubscriberId("10.0.0.1")));
    }
}
