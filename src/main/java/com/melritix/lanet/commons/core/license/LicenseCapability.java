/*
 * Enumerates license-gated capabilities. Each constant overrides hasCapability to read exactly one
 * flag from a LicenseFeatures instance, so callers can test a capability without knowing which
 * getter backs it. Adding a constant requires its own override, since the method is abstract.
 */
package com.melritix.lanet.commons.core.license;

/**
 * Enumerated list of all license-determined capabilities that can be tested
 * by {@link LicenseCapabilityResolver} instances.
 *
 * @see LicenseCapabilityResolver
 */
public enum LicenseCapability {

    /**
     * Each constant dereferences the features argument directly, so passing null raises a
     * NullPointerException rather than returning false.
     */
    NETFLOW {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isNetFlowEnabled();
        }
    },
    HISTORICAL_FLOW {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isHistoricalFlowSupported();
        }
    },
    QOS_MONITORING {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isQosMonitoringEnabled();
        }
    },
    QOS_CONFIGURATION {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isQosConfigurationEnabled();
        }
    },
    ROUTING {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isRoutingEnabled();
        }
    },
    IPSLA {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isIpSlaEnabled();
        }
    },
    LAN {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isLanEnabled();
        }
    },
    PORTAL {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isPortalEnabled();
        }
    },
    /**
     * Unlike the others, this reads the edition flag isDeveloperEdition rather than an enabled or
     * supported flag.
     */
    DEVELOPER {
        @Override
        public boolean hasCapability(final LicenseFeatures features) {
            return features.isDeveloperEdition();
        }
    };

    /**
     * Returns true if the specified set of {@link LicenseFeatures} contains
     * this {@code LicenseCapability}.
     *
     * @param features
     *            <code>LicenseFeatures</code> to check this capability against
     */
    public abstract boolean hasCapability(final LicenseFeatures features);
}
