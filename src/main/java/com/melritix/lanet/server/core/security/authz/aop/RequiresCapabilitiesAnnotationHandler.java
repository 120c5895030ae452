/*
 * Checks a RequiresCapabilities annotation against the capabilities of the role held by the
 * current Shiro subject's session, and throws AuthorizationException when they fall short.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.lanet.commons.core.session.SessionUtils;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.server.core.security.authz.annotation.RequiresCapabilities;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;

public class RequiresCapabilitiesAnnotationHandler extends AuthorizingAnnotationHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    public RequiresCapabilitiesAnnotationHandler() {
        super(RequiresCapabilities.class);
    }

    @Override
    public void assertAuthorized(Annotation annotation) throws AuthorizationException {
        if (annotation instanceof RequiresCapabilities) {
            final RequiresCapabilities requiresCapabilities = ((RequiresCapabilities) annotation);
            final List<Capability> requiredCapabilities = Arrays.asList(requiresCapabilities.value());
            final Logical logical = requiresCapabilities.logical();
            // A subject without a role counts as having no capabilities, so any non-empty
            // requirement fails.
            final Role userRole = SessionUtils.getRoleOrNull(getSubject());
            final Set<Capability> userCapabilities = (userRole != null) ? userRole.getCapabilities() : Collections.<Capability>emptySet();
            // With required [A, B] and a role holding {A}, AND fails because B is missing while OR
            // passes on A. An empty required list passes under AND but fails under OR, since
            // containsAny finds nothing.
            final boolean authorized = Logical.AND.equals(logical) ? userCapabilities.containsAll(requiredCapabilities) : CollectionUtils.containsAny(userCapabilities, requiredCapabilities);
            if (!authorized) {
                // The message names the mode and the full required list, not which capabilities
                // were missing.
                throw new AuthorizationException(String.format("missing required capabilities: [%s] %s", logical, requiredCapabilities));
            }
        }
    }

}
