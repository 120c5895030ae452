/*
 * Delivery channels; a recipient is only served by notifiers of the same channel.
 */
package com.melritix.lanet.server.core.notifications;

public enum DeliveryKeyType {
    WEBHOOK,
    EMAIL
}
