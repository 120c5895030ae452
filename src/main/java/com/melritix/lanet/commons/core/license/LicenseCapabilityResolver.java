package com.melritix.lanet.commons.core.license;

/**
 * Base interface for any object that can determine if some internal component
 * is supported by the license.
 * <p/>
 * This interface should not be confused with the similarly named
 * {@link LicenseCapability} which represents license-determined capabilities.
 *
 * @see LicenseCapability
 * @see AbstractLicenseCapabilityResolver
 */
public interface LicenseCapabilityResolver {

    /**
     * Returns true if this capability is supported by the license; false
     * otherwise.
     */
    boolean isSupported();
}
