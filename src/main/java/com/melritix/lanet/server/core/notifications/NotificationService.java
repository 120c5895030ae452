package com.melritix.lanet.server.core.notifications;

import java.util.Set;

/**
 * The notification service is a service that allows one to specify the notifications that are desired for an object.
 *
 */
public interface NotificationService {
    /**
     * Registers the notifier for the given type
     */
    void registerNotifier(NotificationKeyType notificationKeyType, DeliveryKeyType deliveryKeyType, Notifier notifier);

    /**
     * Registers a recipient with the subject
     */
    void requestNotifications(Subject subject, Recipient recipient);

    /**
     * Returns a set of the recipients registered with the subject
     */
    Set<Recipient> getRecipients(Subject subject);

    /**
     * Cancels any notifications that have been registered for a specific subject and recipient
     */
    void cancelNotifications(Subject subject, Recipient recipient);

    /**
     * Sends a notification related to the subject
     */
    void sendNotification(Subject subject, Object payload);

    /**
     * Clears all the recipients that have been registered with the subject
     */
    void clearNotifiers(Subject queue);

    /**
     * Shutdown the notification service
     */
    void shutdown();
}
