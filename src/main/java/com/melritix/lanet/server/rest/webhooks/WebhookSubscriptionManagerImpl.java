/*
 * Registers webhook recipients with the notification service per topic and records them under a
 * subscriber-and-topic key so they can be cancelled later. subscribe maps the topic to a
 * notification Subject, builds a WebhookRecipient from the subscriber's URL and authorization
 * header, requests notifications and records the recipient. unsubscribe removes the key and
 * cancels each recorded recipient. Both calls are bracketed by the ShutdownSynchronizer's acquire
 * and release, and they change the service and the map under configLock. shutdown waits for
 * running calls, then cancels everything still recorded.
 */
package com.melritix.lanet.server.rest.webhooks;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.notifications.AlertSubject;
import com.melritix.lanet.server.core.notifications.AutoDiscoverySubject;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.notifications.Recipient;
import com.melritix.lanet.server.core.notifications.Subject;
import com.melritix.lanet.server.core.notifications.WebhookRecipient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Manager that subscribe/unsubscribe {@link Recipient} for {@link Subject} notifications
 */
@ThreadSafe
public class WebhookSubscriptionManagerImpl implements WebhookSubscriptionManager {

    private static final String ERROR_MANAGER_CLOSED = "Webhook Subscription Manager is closed";

    private static final Subject ALERTING_SUBJECT = AlertSubject.ALERTING_SUBJECT;
    private static final Subject CONTINUOUS_DISCOVERY_SUBJECT = AutoDiscoverySubject.AUTO_DISCOVERY_SUBJECT;

    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();

    private final Object configLock = new Object();
    private final NotificationService notificationService;
    @GuardedBy("configLock")
    private final Map<SubscriptionId, List<Recipient>> subscribers;

    public WebhookSubscriptionManagerImpl(NotificationService notificationService) {
        this.subscribers = new HashMap<>();
        this.notificationService = notificationService;
    }

    @Override
    public void subscribe(Topic topic, SubscriberId subscriberId, SubscriberInfo subscriberInfo) {
        ValidationUtils.checkNull(topic);
        ValidationUtils.checkNull(subscriberId);
        ValidationUtils.checkNull(subscriberInfo);

        // A failed acquire is reported as the manager being closed; a successful one must be
        // paired with the release in the finally block.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }
        try {
            final Subject subject = findSubject(topic);
            final Recipient recipient = buildRecipient(subscriberInfo);

            synchronized (configLock) {
                // The service request comes before the map update, so if it throws, nothing is
                // recorded for this subscription.
                notificationService.requestNotifications(subject, recipient);
                final List<Recipient> recipients = subscribers.computeIfAbsent(new SubscriptionId(subscriberId, topic), key -> new ArrayList<>());
                recipients.add(recipient);
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void unsubscribe(Topic topic, SubscriberId subscriberId) {
        ValidationUtils.checkNull(topic);
        ValidationUtils.checkNull(subscriberId);

        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(ERROR_MANAGER_CLOSED);
        }

        try {
            final Subject subject = findSubject(topic);
            final SubscriptionId subscriptionId = new SubscriptionId(subscriberId, topic);

            synchronized (configLock) {
                // The whole entry is removed at once, and a subscriber and topic pair that was
                // never recorded is silently ignored.
                final List<Recipient> recipients = subscribers.remove(subscriptionId);
                if (recipients != null) {
                    cancelNotifications(subject, recipients);
                }
            }
        } finally {
            shutdownSynchronizer.release();
        }
    }

    @Override
    public void shutdown() {
        // Only a call for which shutdown() returns true does the cleanup; otherwise this method
        // returns without doing anything.
        if (shutdownSynchronizer.shutdown()) {
            // Wait for current activity to finish
            shutdownSynchronizer.waitForShutdown();

            // Iterates without configLock, relying on the wait above so that no subscribe or
            // unsubscribe is changing the map.
            subscribers.forEach((subscriptionId, recipients) -> {
                final Subject subject = findSubject(subscriptionId.getTopic());
                cancelNotifications(subject, recipients);
            });
            subscribers.clear();
        }
    }

    private void cancelNotifications(Subject subject, List<Recipient> recipients) {
        ValidationUtils.checkAllNull(subject, recipients);

        for (Recipient recipient : recipients) {
            notificationService.cancelNotifications(subject, recipient);
        }
    }

    /**
     * Throws IllegalArgumentException for any Topic constant not listed here.
     */
    private static Subject findSubject(Topic topic) throws IllegalArgumentException {
        ValidationUtils.checkNull(topic);

        switch (topic) {
            case ALERTING:
                return ALERTING_SUBJECT;
            case AUTO_DISCOVERY:
                return CONTINUOUS_DISCOVERY_SUBJECT;
            default:
                throw new IllegalArgumentException(topic + " not supported for webhook subscriptions.");
        }
    }

    private static Recipient buildRecipient(SubscriberInfo subscriberInfo) {
        ValidationUtils.checkNull(subscriberInfo);

        return new WebhookRecipient(subscriberInfo.getUrl(), subscriberInfo.getAuthorizationHeader());
    }

    /**
     * A subscription id composed of a subscriber id and a topic.
     */
    private static class SubscriptionId {
        private final SubscriberId subscriberId;
        private final Topic topic;

        private SubscriptionId(SubscriberId subscriberId, Topic topic) {
            ValidationUtils.checkNull(subscriberId);
            ValidationUtils.checkNull(topic);

            this.subscriberId = subscriberId;
            this.topic = topic;
        }

        SubscriberId getSubscriberId() {
            return subscriberId;
        }

        Topic getTopic() {
            return topic;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SubscriptionId that = (SubscriptionId) o;
            // Topic is an enum, so comparing identity is enough; matching subscribers depends on
            // SubscriberId's own equals and hashCode.
            return Objects.equals(subscriberId, that.subscriberId) && topic == that.topic;
        }

        @Override
        public int hashCode() {
            return Objects.hash(subscriberId, topic);
        }
    }
}
