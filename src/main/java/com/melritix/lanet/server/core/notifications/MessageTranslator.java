/*
 * Fixes a notification key type and a delivery key type, both non-null, and defines how a
 * recipient maps to a target of type T and a payload to a body of type U. For example,
 * EmailMessageTranslator uses List<Address> and MessageContent.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

public abstract class MessageTranslator<T, U> {
    private final NotificationKeyType notificationKeyType;
    private final DeliveryKeyType deliveryKeyType;

    public MessageTranslator(NotificationKeyType notificationKeyType, DeliveryKeyType deliveryKeyType) {
        ValidationUtils.checkNull(notificationKeyType);
        ValidationUtils.checkNull(deliveryKeyType);
        this.notificationKeyType = notificationKeyType;
        this.deliveryKeyType = deliveryKeyType;
    }

    public abstract T parseTargetFromRecipient(Recipient recipient);

    /**
     * Notifiers interpret this body to based on the NotificationKeyType and and DeliveryKeyType
     */
    public abstract U parseBodyFromPayload(Recipient recipient, Object payload);

    public NotificationKeyType getNotificationKeyType() {
        return notificationKeyType;
    }

    public DeliveryKeyType getDeliveryKeyType() {
        return deliveryKeyType;
    }
}
