/*
 * Abstract base for per-courier option objects, fixing at construction a non-null tag from a
 * three-value enum that subclasses cannot change, since getType is final.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Each subclass needs to implement both equals and hashCode
 */
@Immutable
public abstract class AlertCourierConfigOptions implements Serializable {

    private final Type type;

    public enum Type {
        EMAIL,
        SNMP_TRAP,
        SERVICE_NOW
    }

    public AlertCourierConfigOptions(Type type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public final Type getType() {
        return type;
    }

}
