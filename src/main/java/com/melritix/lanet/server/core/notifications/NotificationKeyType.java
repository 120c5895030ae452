/*
 * Kinds of notification; each subject and each translator is keyed by one.
 */
package com.melritix.lanet.server.core.notifications;

public enum NotificationKeyType {
    REPORT_JOB,
    AUTO_DISCOVERY,
    ALERTING,
}
