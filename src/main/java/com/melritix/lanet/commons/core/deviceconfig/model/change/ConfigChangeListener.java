package com.melritix.lanet.commons.core.deviceconfig.model.change;

import java.util.EventListener;

/**
 * A listener that is notified when a LANetConfig changes.
 *
 * Each configuration change is reported as a {@link ConfigChangeEvent}.
 */
public interface ConfigChangeListener extends EventListener {
    /**
     * ConfigEditor calls this once per recorded event and logs, rather than rethrows, any
     * exception.
     */
    public void configChanged(ConfigChangeEvent event);
}
