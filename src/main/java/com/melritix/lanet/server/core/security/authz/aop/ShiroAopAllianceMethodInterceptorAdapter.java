/*
 * Lets a Shiro MethodInterceptor sit in an AOP Alliance interceptor chain by wrapping each
 * incoming invocation in AopAllianceShiroMethodInvocationAdapter.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class ShiroAopAllianceMethodInterceptorAdapter implements MethodInterceptor {

    private final org.apache.shiro.aop.MethodInterceptor shiroMethodInterceptor;

    public ShiroAopAllianceMethodInterceptorAdapter(org.apache.shiro.aop.MethodInterceptor shiroMethodInterceptor) {
        if (shiroMethodInterceptor == null) {
            throw new IllegalArgumentException("shiroMethodInterceptor is null");
        }
        this.shiroMethodInterceptor = shiroMethodInterceptor;
    }

    /**
     * A fresh adapter is made per call; the Shiro interceptor's return value or exception passes
     * straight back to the caller.
     */
    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        return shiroMethodInterceptor.invoke(new AopAllianceShiroMethodInvocationAdapter(methodInvocation));
    }

}
