/*
 * Denies any call whose method resolves a Prohibited annotation, regardless of the caller's
 * identity or role.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.lanet.server.core.security.authz.annotation.Prohibited;

import java.lang.annotation.Annotation;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.aop.AuthorizingAnnotationHandler;

public class ProhibitedAnnotationHandler extends AuthorizingAnnotationHandler {

    public ProhibitedAnnotationHandler() {
        super(Prohibited.class);
    }

    /**
     * Other or null annotations pass silently, so unannotated methods stay callable.
     */
    @Override
    public void assertAuthorized(Annotation annotation) throws AuthorizationException {
        if (annotation instanceof Prohibited) {
            throw new AuthorizationException("access prohibited");
        }
    }

}
