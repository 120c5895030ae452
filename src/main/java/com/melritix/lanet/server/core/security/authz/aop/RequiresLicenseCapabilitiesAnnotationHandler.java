/*
 * Checks a RequiresLicenseCapabilities annotation against a process-wide list of license
 * capabilities derived from the configured LicenseFeatures. setLicenseFeatures must be called
 * first; until then, or after it is given null, every annotated call is denied.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.lanet.commons.core.license.LicenseCapability;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.server.core.security.authz.annotation.RequiresLicenseCapabilities;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;

public class RequiresLicenseCapabilitiesAnnotationHandler extends AuthorizingAnnotationHandler {

    /**
     * Shared by all handler instances; volatile so a replacement made by setLicenseFeatures is
     * seen by every thread checking calls.
     */
    private static volatile List<LicenseCapability> licenseCapabilities;

    private static final Logger LOGGER = LogManager.getLogger();

    public static void setLicenseFeatures(LicenseFeatures licenseFeatures) {
        if (licenseFeatures != null) {
            final ImmutableListBuilder<LicenseCapability> capabilities = new ImmutableListBuilder<>();
            // Keeps each LicenseCapability value that reports itself present in the given
            // features, in enum declaration order.
            for (LicenseCapability capability : LicenseCapability.values()) {
                if (capability.hasCapability(licenseFeatures)) {
                    capabilities.add(capability);
                }
            }
            // The whole list is replaced in one write, so a concurrent check sees either the old
            // set or the new one.
            licenseCapabilities = capabilities;
        } else {
            licenseCapabilities = null;
        }
    }

    public RequiresLicenseCapabilitiesAnnotationHandler() {
        super(RequiresLicenseCapabilities.class);
    }

    @Override
    public void assertAuthorized(Annotation annotation) throws AuthorizationException {
        if (annotation instanceof RequiresLicenseCapabilities) {
            // Read once into a local so the null check and the containment test use the same list
            // even if setLicenseFeatures runs meanwhile.
            final List<LicenseCapability> licenseCapabilities = RequiresLicenseCapabilitiesAnnotationHandler.licenseCapabilities;
            if (licenseCapabilities == null) {
                throw new AuthorizationException(String.format("license features unconfigured"));
            }
            final RequiresLicenseCapabilities requiresCapabilities = ((RequiresLicenseCapabilities) annotation);
            final List<LicenseCapability> requiredCapabilities = Arrays.asList(requiresCapabilities.value());
            final Logical logical = requiresCapabilities.logical();
            // AND needs every listed capability, otherwise at least one suffices; e.g. licensed
            // [X] with required [X, Y] fails under AND and passes under OR.
            final boolean authorized = Logical.AND.equals(logical) ? licenseCapabilities.containsAll(requiredCapabilities) : CollectionUtils.containsAny(licenseCapabilities, requiredCapabilities);
            if (!authorized) {
                throw new AuthorizationException(String.format("missing required license capabilities: [%s] %s", logical, requiredCapabilities));
            }
        }
    }

}
