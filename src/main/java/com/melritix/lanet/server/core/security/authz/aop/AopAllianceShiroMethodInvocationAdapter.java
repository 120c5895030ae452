/*
 * Presents an AOP Alliance method invocation as a Shiro MethodInvocation by forwarding every call,
 * so Shiro interceptors can run inside an AOP Alliance interceptor chain.
 */
package com.melritix.lanet.server.core.security.authz.aop;

import java.lang.reflect.Method;

import org.apache.shiro.aop.MethodInvocation;

public class AopAllianceShiroMethodInvocationAdapter implements MethodInvocation {

    private final org.aopalliance.intercept.MethodInvocation shiroMethodInvocation;

    public AopAllianceShiroMethodInvocationAdapter(org.aopalliance.intercept.MethodInvocation aopAllianceMethodInvocation) {
        if (aopAllianceMethodInvocation == null) {
            throw new IllegalArgumentException("aopAllianceMethodInvocation is null");
        }
        this.shiroMethodInvocation = aopAllianceMethodInvocation;
    }

    @Override
    public Object[] getArguments() {
        return shiroMethodInvocation.getArguments();
    }

    @Override
    public Object getThis() {
        return shiroMethodInvocation.getThis();
    }

    /**
     * Proceeding here continues the AOP Alliance chain, so a Shiro interceptor calling proceed
     * reaches the next interceptor or the target.
     */
    @Override
    public Object proceed() throws Throwable {
        return shiroMethodInvocation.proceed();
    }

    @Override
    public Method getMethod() {
        return shiroMethodInvocation.getMethod();
    }

}
