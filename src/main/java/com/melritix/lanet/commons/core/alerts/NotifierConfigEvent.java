/*
 * Carries one NotifierConfig to NotifierConfigListener callbacks; because the constructor rejects
 * null, getNotifierConfig never returns null.
 */
package com.melritix.lanet.commons.core.alerts;

import com.melritix.lanet.commons.core.alerts.notification.NotifierConfig;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public final class NotifierConfigEvent implements Serializable {

    private final NotifierConfig notifierConfig;

    public NotifierConfigEvent(NotifierConfig notifierConfig) {
        if (notifierConfig == null) {
            throw new IllegalArgumentException("notifierConfig is null");
        }
        this.notifierConfig = notifierConfig;
    }

    public NotifierConfig getNotifierConfig() {
        return notifierConfig;
    }
}
