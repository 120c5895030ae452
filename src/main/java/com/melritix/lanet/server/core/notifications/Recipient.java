/*
 * Base for notification targets. It fixes a non-null delivery type and forces subclasses to define
 * equals and hashCode, which the per-subject HashSet of recipients relies on.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;

public abstract class Recipient {
    private final DeliveryKeyType deliveryKeyType;

    public Recipient(DeliveryKeyType deliveryKeyType) {
        ValidationUtils.checkNull(deliveryKeyType);
        this.deliveryKeyType = deliveryKeyType;
    }

    public DeliveryKeyType getDeliveryKeyType() {
        return deliveryKeyType;
    }

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();
}
