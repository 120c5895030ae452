package com.melritix.lanet.commons.core.license;

/**
 * An implementation of a {@link LicenseCapabilityResolver} that is only suitable for
 * services that do not need to check against any particular license properties.
 */
public class AgnosticLicenseCapabilityResolver implements LicenseCapabilityResolver {

    /**
     * This is the single shared instance. The private constructor keeps it the only one, and it
     * holds no state, so sharing it is fine.
     */
    private static final AgnosticLicenseCapabilityResolver INSTANCE = new AgnosticLicenseCapabilityResolver();

    private AgnosticLicenseCapabilityResolver() {
        // NOP
    }

    public static AgnosticLicenseCapabilityResolver getInstance() {
        return INSTANCE;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method will always return true.
     */
    @Override
    public boolean isSupported() {

        return true;
    }
}
