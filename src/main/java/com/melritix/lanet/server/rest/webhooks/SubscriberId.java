package com.melritix.lanet.server.rest.webhooks;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * Identifies a webhook subscriber by the address it called from. Two ids with the same address are
 * equal, so a subscriber can later unsubscribe what it subscribed.
 */
public class SubscriberId {
    private final String address;

    public SubscriberId(String address) {
        ValidationUtils.checkEmptyString(address);
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(address, ((SubscriberId) o).address);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }

    @Override
    public String toString() {
        return address;
    }
}
