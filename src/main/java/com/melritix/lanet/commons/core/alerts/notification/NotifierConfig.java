/*
 * Shared contract for notifier settings: just whether the notifier is enabled.
 */
package com.melritix.lanet.commons.core.alerts.notification;

public interface NotifierConfig {

    boolean isEnabled();
}
