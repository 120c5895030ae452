/*
 * Wraps a target object in a proxy of a given interface type that enforces authorization
 * annotations on each call. createProxy builds a chain of annotation resolvers that looks first at
 * the invoked method, then at the target's matching method, then at an optional prototype's
 * matching method, and the first resolver to find an annotation of the requested type wins. It
 * then wraps three Shiro annotation interceptors, for Prohibited, RequiresCapabilities and
 * CapabilityAccess, in AOP Alliance adapters that share that one resolver, and hands them to
 * InterceptingProxy.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.lang.reflect.InterceptingProxy;
import com.melritix.commons.lang.reflect.ProxyUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.apache.shiro.aop.AnnotationMethodInterceptor;
import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.aop.MethodInvocation;

public class AnnotationAuthorizingProxy {

    /**
     * Consults annotations on both the type's and the target's methods, with no prototype.
     */
    public static<T> T createProxy(Class<T> type, T target) {
        return createProxy(type, target, null);
    }

    public static<T> T createProxy(Class<T> type, T target, T prototype) {
        return createProxy(type, true, target, true, prototype);
    }

    /**
     * The two flags decide whether the interface method and the target's method are consulted;
     * prototype, when non-null, is consulted last.
     */
    public static<T> T createProxy(Class<T> type, boolean checkTypeAnnotations, T target, boolean checkTargetAnnotations, T prototype) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        if (target == null) {
            throw new IllegalArgumentException("target is null");
        }
        // Resolver order sets precedence: with type checking on, an annotation on the interface
        // method shadows one of the same type on the implementation, e.g. interface
        // @RequiresCapabilities(A) and target @RequiresCapabilities(B) yields A. If both flags are
        // false and prototype is null, the chain is empty and no annotation is ever found.
        final List<AnnotationResolver> resolvers = new ArrayList<>();
        if (checkTypeAnnotations) {
            resolvers.add(new InvokedMethodAnnotationResolver());
        }
        if (checkTargetAnnotations) {
            // requireMapping true makes a call to any type method missing from this map fail with
            // a RuntimeException instead of silently skipping the target's annotations.
            resolvers.add(new MappedMethodAnnotationResolver("TargetResolver", ProxyUtils.makeMethodMap(type, target.getClass()), true));
        }
        if (prototype != null) {
            resolvers.add(new MappedMethodAnnotationResolver("PrototypeResolver", ProxyUtils.makeMethodMap(type, prototype.getClass()), true));
        }
        final AnnotationResolver resolver = new ChainedAnnotationResolver(resolvers);
        final List<MethodInterceptor> interceptors = new ArrayList<>();
        // Every interceptor gets the same chained resolver; the Prohibited check comes first in
        // the list handed to the proxy.
        for (org.apache.shiro.aop.MethodInterceptor interceptor : Arrays.asList(new AnnotationMethodInterceptor[]{new ProhibitedAnnotationMethodInterceptor(resolver),
                new RequiresCapabilitiesAnnotationMethodInterceptor(resolver),
                new CapabilityAccessAnnotationMethodInterceptor(resolver)}))
        {
            interceptors.add(new ShiroAopAllianceMethodInterceptorAdapter(interceptor));
        }
        return InterceptingProxy.createProxy(type, target, interceptors);
    }

    /**
     * Finds the annotation on the method that the invoked method maps to in a precomputed
     * Method-to-Method map; name only labels the error message.
     */
    private static class MappedMethodAnnotationResolver implements AnnotationResolver {

        private final String name;
        private final Map<Method, Method> methodMap;
        private final boolean requireMapping;

        public MappedMethodAnnotationResolver(String name, Map<Method, Method> methodMap) {
            this(name, methodMap, false);
        }

        public MappedMethodAnnotationResolver(String name, Map<Method, Method> methodMap, boolean requireMapping) {
            if (name == null) {
                throw new IllegalArgumentException("name is null");
            }
            if (methodMap == null) {
                throw new IllegalArgumentException("methodMap is null");
            }
            this.name = name;
            this.methodMap = methodMap;
            this.requireMapping = requireMapping;
        }

        @Override
        public Annotation getAnnotation(MethodInvocation invocation, Class<? extends Annotation> annotationType) {
            if (invocation == null) {
                throw new IllegalArgumentException("invocation is null");
            }
            if (annotationType == null) {
                throw new IllegalArgumentException("annotationType is null");
            }
            final Method invokedMethod = invocation.getMethod();
            final Method mappedMethod = methodMap.get(invokedMethod);
            // Methods declared by Object, such as toString, are exempt, so they need no mapping
            // and simply yield no annotation.
            if (requireMapping && (mappedMethod == null) && !invokedMethod.getDeclaringClass().equals(Object.class)) {
                throw new RuntimeException(name + ": mapped method not found for method: " + invokedMethod);
            }
            return (mappedMethod != null) ? mappedMethod.getAnnotation(annotationType) : null;
        }

    }

    /**
     * Reads the annotation straight off the method reported by the invocation.
     */
    private static class InvokedMethodAnnotationResolver implements AnnotationResolver {

        @Override
        public Annotation getAnnotation(MethodInvocation invocation, Class<? extends Annotation> annotationType) {
            if (invocation == null) {
                throw new IllegalArgumentException("invocation is null");
            }
            if (annotationType == null) {
                throw new IllegalArgumentException("annotationType is null");
            }
            return invocation.getMethod().getAnnotation(annotationType);
        }

    }

    /**
     * Asks each resolver in list order and returns the first non-null annotation, or null when
     * none finds one.
     */
    private static class ChainedAnnotationResolver implements AnnotationResolver {

        private final ImmutableList<AnnotationResolver> annotationResolvers;

        public ChainedAnnotationResolver(AnnotationResolver... annotationResolvers) {
            this(Arrays.asList(annotationResolvers));
        }

        public ChainedAnnotationResolver(List<AnnotationResolver> annotationResolvers) {
            if (annotationResolvers == null) {
                throw new IllegalArgumentException("annotationResolvers is null");
            }
            this.annotationResolvers = CollectionUtils.toImmutableList(annotationResolvers);
        }

        @Override
        public Annotation getAnnotation(MethodInvocation invocation, Class<? extends Annotation> annotationType) {
            if (invocation == null) {
                throw new IllegalArgumentException("invocation is null");
            }
            if (annotationType == null) {
                throw new IllegalArgumentException("annotationType is null");
            }
            for (AnnotationResolver resolver : annotationResolvers) {
                final Annotation annotation = resolver.getAnnotation(invocation, annotationType);
                if (annotation != null) {
                    return annotation;
                }
            }
            return null;
        }

    }

}
