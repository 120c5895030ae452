/*
 * QoS query request built with an empty first superclass argument, its own copy of the interval
 * and an optional restricted-view username; equality and hashing use only these two values.
 */
package com.melritix.lanet.commons.remote.request;

import com.melritix.lanet.commons.core.qos.QosQueryInterval;

public class HomeDashboardQueryRequest extends QosQueryRequest {

    private final QosQueryInterval interval;
    private final String restrictedViewAccessUsername;

    public HomeDashboardQueryRequest(final QosQueryInterval interval,
                                     final String restrictedViewAccessUsername) {
        super("", interval);
        this.interval = interval;
        this.restrictedViewAccessUsername = restrictedViewAccessUsername;
    }

    @Override
    public QosQueryInterval getInterval() {
        return interval;
    }

    public String getRestrictedViewAccessUsername() {
        return restrictedViewAccessUsername;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961; each non-null field
        // adds its hash code at its step.
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.interval == null ? 0 : this.interval.hashCode());
        result = prime
                * result
                + (this.restrictedViewAccessUsername == null ? 0
                : this.restrictedViewAccessUsername.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass means an instance never equals an object of a subclass or of the
        // superclass.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final HomeDashboardQueryRequest other = (HomeDashboardQueryRequest) obj;
        // Intervals are compared by reference rather than equals, so two requests match only when
        // they hold the same interval instance.
        if (this.interval != other.interval) {
            return false;
        }
        if (this.restrictedViewAccessUsername == null) {
            if (other.restrictedViewAccessUsername != null) {
                return false;
            }
        } else if (!this.restrictedViewAccessUsername.equals(other.restrictedViewAccessUsername)) {
            return false;
        }
        return true;
    }
}
