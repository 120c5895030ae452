/*
 * Turns a CapabilityAccess annotation into a request to CapabilityAccessManager for its listed
 * capabilities under its AND/OR mode, and hands the granted set back to the manager on release.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.server.core.capability.CapabilityAccessManager;
import com.melritix.lanet.server.core.user.annotation.CapabilityAccess;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.annotation.Logical;

public class CapabilityAccessAnnotationHandler extends AccessAnnotationHandler<Capability> {

    public CapabilityAccessAnnotationHandler() {
        super(CapabilityAccess.class);
    }

    @Override
    public Set<Capability> requestAccess(Annotation annotation) throws AuthorizationException {
        if (annotation instanceof CapabilityAccess) {
            final CapabilityAccess capabilityAccess = ((CapabilityAccess) annotation);
            final List<Capability> requiredAccess = Arrays.asList(capabilityAccess.value());
            final Logical logical = capabilityAccess.logical();
            return CapabilityAccessManager.requestAccess(requiredAccess, logical);
        }
        // Null signals that no CapabilityAccess annotation applied, so there is nothing to release
        // afterwards.
        return null;
    }

    /**
     * Receives the set returned by an earlier requestAccess.
     */
    @Override
    public void releaseAccess(Set<Capability> access) {
        CapabilityAccessManager.releaseAccess(access);
    }

}
