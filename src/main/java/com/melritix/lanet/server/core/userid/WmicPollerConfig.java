/*
 * Holds the general poller settings together with the per-provider configs keyed by string. The
 * constructor and the setter both copy the map into a Guava ImmutableMap. Later changes to the
 * caller's map therefore don't show here, callers can't modify the returned map, and null keys or
 * values are rejected.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.collect.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

class WmicPollerConfig {

    private WmicPollerGeneralConfig wmicPollerGeneralConfig;
    private Map<String, WmicProviderConfig> wmicProviderConfigMap;

    WmicPollerConfig(WmicPollerGeneralConfig wmicPollerGeneralConfig, Map<String, WmicProviderConfig> wmicProviderConfigMap) {
        ValidationUtils.checkNull(wmicPollerGeneralConfig);
        ValidationUtils.checkNull(wmicProviderConfigMap);
        this.wmicPollerGeneralConfig = wmicPollerGeneralConfig;
        this.wmicProviderConfigMap = ImmutableMap.copyOf(wmicProviderConfigMap);
    }

    WmicPollerGeneralConfig getWmicPollerGeneralConfig() {
        return wmicPollerGeneralConfig;
    }

    void setWmicPollerGeneralConfig(WmicPollerGeneralConfig wmicPollerGeneralConfig) {
        ValidationUtils.checkNull(wmicPollerGeneralConfig);
        this.wmicPollerGeneralConfig = wmicPollerGeneralConfig;
    }

    Map<String, WmicProviderConfig> getWmicProviderConfigMap() {
        return wmicProviderConfigMap;
    }

    /**
     * Replaces the whole map rather than merging into it; a null argument is rejected before
     * copying.
     */
    void setWmicProviderConfigMap(Map<String, WmicProviderConfig> wmicProviderConfigMap) {
        ValidationUtils.checkNull(wmicProviderConfigMap);
        this.wmicProviderConfigMap = ImmutableMap.copyOf(wmicProviderConfigMap);
    }
}
