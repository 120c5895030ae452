/*
 * Callback that receives events carrying a changed notifier config.
 */
package com.melritix.lanet.commons.core.alerts;

public interface NotifierConfigListener {
    void notifierConfigChanged(NotifierConfigEvent event);
}
