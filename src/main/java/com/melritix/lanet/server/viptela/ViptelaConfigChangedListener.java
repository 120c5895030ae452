/*
 * Callback that receives a configuration-changed event through configChanged.
 */
package com.melritix.lanet.server.viptela;

import java.util.EventListener;

public interface ViptelaConfigChangedListener extends EventListener {

    void configChanged(ViptelaConfigChangedEvent event);

}
