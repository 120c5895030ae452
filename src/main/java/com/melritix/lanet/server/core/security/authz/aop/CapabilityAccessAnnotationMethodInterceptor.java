/*
 * Surrounds a method call with capability access taken from its CapabilityAccess annotation:
 * access is requested before the call and released after it, whether the call returns or throws.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.lanet.commons.core.user.Capability;

import java.util.Set;

import org.apache.shiro.aop.AnnotationMethodInterceptor;
import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.aop.MethodInvocation;
import org.apache.shiro.authz.AuthorizationException;

public class CapabilityAccessAnnotationMethodInterceptor extends AnnotationMethodInterceptor {

    public CapabilityAccessAnnotationMethodInterceptor() {
        super(new CapabilityAccessAnnotationHandler());
    }

    public CapabilityAccessAnnotationMethodInterceptor(AnnotationResolver resolver) {
        super(new CapabilityAccessAnnotationHandler(), resolver);
    }

    @Override
    public Object invoke(MethodInvocation method) throws Throwable {
        // Requested outside the try block, so if the request throws, the method is not invoked and
        // nothing is released.
        final Set<Capability> access = requestAccess(method);
        try {
            return method.proceed();
        } finally {
            // Null means no annotation was found or nothing was granted, so no release is made.
            if (access != null) {
                releaseAccess(access);
            }
        }
    }

    public Set<Capability> requestAccess(MethodInvocation method) throws AuthorizationException {
        final Set<Capability> access = ((CapabilityAccessAnnotationHandler) getHandler()).requestAccess(getAnnotation(method));
        return access;
    }

    public void releaseAccess(Set<Capability> access) {
        ((CapabilityAccessAnnotationHandler) getHandler()).releaseAccess(access);
    }

}
