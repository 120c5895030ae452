/*
 * Base for handlers that grant access for an annotated call rather than only checking it:
 * requestAccess returns the granted keys, which are later passed back to releaseAccess.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.apache.shiro.aop.AnnotationHandler;
import org.apache.shiro.authz.AuthorizationException;

public abstract class AccessAnnotationHandler<K> extends AnnotationHandler {

    public AccessAnnotationHandler(Class<? extends Annotation> annotationClass) {
        super(annotationClass);
    }

    public abstract Set<K> requestAccess(Annotation annotation) throws AuthorizationException;

    public abstract void releaseAccess(Set<K> access);

}
