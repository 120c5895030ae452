/*
 * Single shared subject for auto-discovery notifications; the private constructor prevents any
 * other instance.
 */
package com.melritix.lanet.server.core.notifications;

public class AutoDiscoverySubject extends Subject {
    public static final AutoDiscoverySubject AUTO_DISCOVERY_SUBJECT = new AutoDiscoverySubject();

    private AutoDiscoverySubject() {
        super(NotificationKeyType.AUTO_DISCOVERY);
    }
}
