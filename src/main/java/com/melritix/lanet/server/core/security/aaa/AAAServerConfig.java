/*
 * Holds AAA settings as one general part, with retry count and socket timeout, plus provider
 * settings keyed by string. The constructor and setters reject null for either part, and the
 * provider map always passes through CollectionUtils.toImmutableMap before it is stored.
 */
package com.melritix.lanet.server.core.security.aaa;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public class AAAServerConfig {
    private AAAServerGeneralConfig aaaGeneralConfig;
    private ImmutableMap<String, AAAServerProviderConfig> aaaProviderConfigMap;

    public AAAServerConfig(
        final AAAServerGeneralConfig aaaGeneralConfig,
        final Map<String, AAAServerProviderConfig> aaaProviderConfigMap
    ) {
        ValidationUtils.checkNull(aaaGeneralConfig);
        ValidationUtils.checkNull(aaaProviderConfigMap);

        this.aaaGeneralConfig = aaaGeneralConfig;
        this.aaaProviderConfigMap = CollectionUtils.toImmutableMap(aaaProviderConfigMap);
    }

    public AAAServerGeneralConfig getAaaGeneralConfig() {
        return aaaGeneralConfig;
    }

    /**
     * Setters swap parts in place, so an instance can change after it is built even though its
     * parts are annotated immutable.
     */
    public void setAaaGeneralConfig(final AAAServerGeneralConfig aaaGeneralConfig) {
        ValidationUtils.checkNull(aaaGeneralConfig);
        this.aaaGeneralConfig = aaaGeneralConfig;
    }

    public ImmutableMap<String, AAAServerProviderConfig> getAaaProviderConfigMap() {
        return aaaProviderConfigMap;
    }

    public void setAaaProviderConfigMap(final Map<String, AAAServerProviderConfig> aaaProviderConfigMap) {
        ValidationUtils.checkNull(aaaProviderConfigMap);
        this.aaaProviderConfigMap = CollectionUtils.toImmutableMap(aaaProviderConfigMap);
    }

    /**
     * The copy reuses the same general config object and rebuilds the map from the current one.
     */
    public AAAServerConfig makeCopy() {
        return new AAAServerConfig(
                aaaGeneralConfig,
                aaaProviderConfigMap
        );
    }


}
