/*
 * Builds a dynamic proxy for an interface whose handler runs every call through a chain of method
 * interceptors before reaching the delegate. On each call the handler wraps a reflective
 * invocation of the delegate in one InterceptingMethodInvocation per interceptor. The outermost
 * wrapper's proceed runs its interceptor, which decides whether to call proceed on the next
 * wrapper inward. The list is iterated on every call, so its contents at call time decide the
 * chain.
 */
package com.melritix.commons.lang.reflect;

import com.melritix.commons.util.Log4jUtils;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Proxy that allows for method interception.
 */
public class InterceptingProxy
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Create a proxy for a delegate that interfaces with a list of method interceptors.
   * 
   * @param type a type of a proxied type.
   * @param delegate the delegate instance.
   * @param interceptors a list of method interceptors. The last interceptor in the list is invoked first.
   */
  public static <T> T createProxy(Class<T> type, T delegate, MethodInterceptor... interceptors)
  {
    // With no interceptors the list is empty, and every proxy call goes straight to the delegate.
    return createProxy(type, delegate, Arrays.asList(interceptors));
  }

  /**
   * Create a proxy for a delegate that interfaces with a list of method interceptors.
   * 
   * @param type a type of a proxied type.
   * @param delegate the delegate instance.
   * @param interceptors a list of method interceptors. The last interceptor in the list is invoked first.
   */
  public static <T> T createProxy(Class<T> type, T delegate, List<MethodInterceptor> interceptors)
  {
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }

    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }

    if (interceptors == null) {
      throw new IllegalArgumentException("interceptors is null");
    }

    InvocationHandler handler = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        MethodInvocation invocation = new MethodInvocationImpl(delegate, method, args);

        // Each pass wraps the previous invocation, so the last interceptor ends up outermost. For
        // A, B, C the chain is C around B around A around the delegate call, and C runs first.
        for (MethodInterceptor interceptor : interceptors) {
          invocation = new InterceptingMethodInvocation(interceptor, invocation);
        }

        // The chain is rebuilt per call and holds no state between calls. A value or exception
        // from the chain passes straight back to the proxy's caller.
        return invocation.proceed();
      }
    };

    return ProxyUtils.newProxyInstance(handler, type);
  }

  private static class MethodInvocationImpl implements MethodInvocation
  {
    private final Object target;
    private final Method method;
    private final Object[] args;

    /**
     * For methods with no parameters the proxy handler receives null arguments, which
     * Method.invoke accepts and getArguments hands on unchanged.
     */
    public MethodInvocationImpl(Object target, Method method, Object[] arguments)
    {
      if (method == null) {
        throw new IllegalArgumentException("method is null");
      }

      this.target = target;
      this.method = method;
      this.args = arguments;
    }

    public Object[] getArguments()
    {
      return args;
    }

    public AccessibleObject getStaticPart()
    {
      return method;
    }

    public Object getThis()
    {
      return target;
    }

    public Object proceed() throws Throwable
    {
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException ite) {
        // Unwrapping rethrows the delegate's own exception, so interceptors and callers see it
        // rather than the reflection wrapper.
        throw ite.getCause();
      }
    }

    public Method getMethod()
    {
      return method;
    }
  }

  private static class InterceptingMethodInvocation implements MethodInvocation
  {
    private final MethodInterceptor methodInterceptor;
    private final MethodInvocation methodInvocation;

    public InterceptingMethodInvocation(MethodInterceptor methodInterceptor, MethodInvocation methodInvocation)
    {
      if (methodInterceptor == null) {
        throw new IllegalArgumentException("methodInterceptor is null");
      }

      if (methodInvocation == null) {
        throw new IllegalArgumentException("methodInvocation is null");
      }

      this.methodInterceptor = methodInterceptor;
      this.methodInvocation = methodInvocation;
    }

    public Object[] getArguments()
    {
      return methodInvocation.getArguments();
    }

    public AccessibleObject getStaticPart()
    {
      return methodInvocation.getStaticPart();
    }

    public Object getThis()
    {
      return methodInvocation.getThis();
    }

    /**
     * The interceptor gets the inner invocation, not this one. If it never calls proceed, the
     * delegate and every interceptor further inward are skipped.
     */
    public Object proceed() throws Throwable
    {
      return methodInterceptor.invoke(methodInvocation);
    }

    public Method getMethod()
    {
      return methodInvocation.getMethod();
    }
  }

  public static void main(String... args)
  {
    Log4jUtils.configureConsoleAppender();

    Runnable r = new Runnable()
    {
      public void run()
      {
        LOGGER.info("run()");
      }
    };

    class Interceptor implements MethodInterceptor
    {
      private final String id;

      public Interceptor(String id)
      {
        this.id = id;
      }

      public Object invoke(MethodInvocation invocation) throws Throwable
      {
        LOGGER.info("before " + id);

        try {
          return invocation.proceed();
        }
        finally {
          LOGGER.info("after " + id);
        }
      }
    }

    final List<MethodInterceptor> interceptors = Arrays.asList(new Interceptor("A"), new Interceptor("B"),
        new Interceptor("C"));

    // Expected log order is before C, before B, before A, run(), then after A, after B, after C.
    r = createProxy(Runnable.class, r, interceptors);
    r.run();
  }
}
