/*
 * Base for delivery channels. A notifier takes both key types from the MessageTranslator it wraps,
 * and each subclass implements notify to deliver one payload to one recipient.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

/**
 * A notifier listens for a notification to be set, sends information in a format that is appropriate to
 * a recipient.
 */
public abstract class Notifier {
    private final MessageTranslator<?, ?> messageTranslator;

    public Notifier(MessageTranslator<?, ?> messageTranslator) {
        ValidationUtils.checkNull(messageTranslator);
        this.messageTranslator = messageTranslator;
    }

    public abstract void notify(Subject subject, Recipient recipient, Object payload);

    /**
     * Both keys must match the translator's. Example: a notifier whose translator is (ALERTING,
     * EMAIL) returns false for (ALERTING, WEBHOOK), and registerNotifier then throws
     * IllegalArgumentException.
     */
    public boolean supportsNotifications(NotificationKeyType notificationKeyType, DeliveryKeyType deliveryKeyType) {
        return messageTranslator.getNotificationKeyType() == notificationKeyType &&
                messageTranslator.getDeliveryKeyType() == deliveryKeyType;
    }

    public NotificationKeyType getNotificationKeyType() {
        return messageTranslator.getNotificationKeyType();
    }

    public DeliveryKeyType getDeliveryKeyType() {
        return messageTranslator.getDeliveryKeyType();
    }
}
