/*
 * Single shared subject for alerting notifications; the private constructor prevents any other
 * instance.
 */
package com.melritix.lanet.server.core.notifications;

public class AlertSubject extends Subject {
    public static final AlertSubject ALERTING_SUBJECT = new AlertSubject();


    private AlertSubject() {
        super(NotificationKeyType.ALERTING);
    }
}
