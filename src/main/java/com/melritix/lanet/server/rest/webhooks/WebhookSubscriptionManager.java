/*
 * Contract for adding and removing webhook subscriptions per topic and subscriber, plus a
 * shutdown.
 */
package com.melritix.lanet.server.rest.webhooks;

public interface WebhookSubscriptionManager {
    void subscribe(Topic topic, SubscriberId subscriberId, SubscriberInfo subscriberInfo);

    void unsubscribe(Topic topic, SubscriberId subscriberId);

    void shutdown();

    enum Topic {
        ALERTING,
        AUTO_DISCOVERY
    }

}
