/*
 * Enumerates the courier kinds, each bound to a non-null scope; PAGER_DUTY_EMAIL and SERVICE_NOW
 * are SCOPED and the other five are GLOBAL.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;

public enum AlertCourierType {

    PAGER_DUTY_EMAIL(AlertCourierScope.SCOPED),
    FORWARDING(AlertCourierScope.GLOBAL),
    LOGGING(AlertCourierScope.GLOBAL),
    WEBHOOK(AlertCourierScope.GLOBAL),
    SERVICE_NOW(AlertCourierScope.SCOPED),
    SNMP_TRAP(AlertCourierScope.GLOBAL),
    SYSLOG(AlertCourierScope.GLOBAL),
    /**
     * The lone semicolon ends the constant list, so new constants go above it without editing a
     * neighbour.
     */
    ;

    private final AlertCourierScope scope;

    AlertCourierType(AlertCourierScope scope) {
        ValidationUtils.checkNull(scope);
        this.scope = scope;
    }

    public AlertCourierScope getScope() {
        return scope;
    }
}
