/*
 * Shiro interceptor that runs RequiresLicenseCapabilitiesAnnotationHandler before each invocation,
 * finding the annotation with the supplied resolver or Shiro's default.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.aop.MethodInvocation;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.aop.AuthorizingAnnotationMethodInterceptor;

public class RequiresLicenseCapabilitiesAnnotationMethodInterceptor extends AuthorizingAnnotationMethodInterceptor {

    public RequiresLicenseCapabilitiesAnnotationMethodInterceptor() {
        super(new RequiresLicenseCapabilitiesAnnotationHandler());
    }

    public RequiresLicenseCapabilitiesAnnotationMethodInterceptor(AnnotationResolver resolver) {
        super(new RequiresLicenseCapabilitiesAnnotationHandler(), resolver);
    }

    /**
     * Rewraps a denial so its message names the invoked method, keeping the license message as the
     * cause.
     */
    @Override
    public void assertAuthorized(MethodInvocation method) throws AuthorizationException {
        try {
            super.assertAuthorized(method);
        } catch (AuthorizationException ae) {
            throw new AuthorizationException("method not authorized: " + method.getMethod(), ae);
        }
    }

}
