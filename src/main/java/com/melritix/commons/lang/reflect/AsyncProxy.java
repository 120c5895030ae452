package com.melritix.commons.lang.reflect;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.concurrent.ThreadManagement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for dynamically generating asynchronous proxied implementations of synchronous delegates.
 */
public class AsyncProxy
{
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * This is a reasonable general-purpose default. The executor can always be specified explicitly if needed.
   */
  private static final Executor DEFAULT_INVOCATION_EXECUTOR = ThreadManagement.getSharedExecutorService();

  /**
   * Create an asynchronous proxy for a delegate.
   * 
   * @param delegate the delegate instance.
   * @param interfaze a synchronous interface that is supported by the delegate instance.
   * @param asyncInterface an asynchronous version of the interface.
   * @return an instance of the asynchronous interface.
   */
  public static <T, U> U createProxy(T delegate, Class<T> interfaze, Class<U> asyncInterface)
  {
    return createProxy(delegate, interfaze, asyncInterface, DEFAULT_INVOCATION_EXECUTOR, null);
  }

  /**
   * Create an asynchronous proxy for a delegate.
   * 
   * @param delegate the delegate instance.
   * @param interfaze a synchronous interface that is supported by the delegate instance.
   * @param asyncInterface an asynchronous version of the interface.
   * @param invocationExecutor an executor used for invoking the delegate's methods asynchronously.
   * @return an instance of the asynchronous interface.
   */
  public static <T, U> U createProxy(T delegate, Class<T> interfaze, Class<U> asyncInterface,
      Executor invocationExecutor)
  {
    return createProxy(delegate, interfaze, asyncInterface, invocationExecutor, null);
  }

  /**
   * Create an asynchronous proxy for a delegate.
   * 
   * @param delegate the delegate instance.
   * @param interfaze a synchronous interface that is supported by the delegate instance.
   * @param asyncInterface an asynchronous version of the interface.
   * @param invocationExecutor an executor used for invoking the delegate's methods asynchronously. Note: this executor
   *          will be serialized in order to guarantee that invocations are executed in order.
   * @param callbackExecutor an executor used for invoking callbacks.
   * @return an instance of the asynchronous interface.
   */
  public static <T, U> U createProxy(T delegate, Class<T> interfaze, Class<U> asyncInterface, Executor invocationExecutor,
      SerialExecutor callbackExecutor)
  {
    if (delegate == null) {
      throw new IllegalArgumentException("delegate is null");
    }

    if (interfaze == null) {
      throw new IllegalArgumentException("interfaze is null");
    }

    if (asyncInterface == null) {
      throw new IllegalArgumentException("asyncInterface is null");
    }

    if (invocationExecutor == null) {
      throw new IllegalArgumentException("executor is null");
    }

    // makeMethodMap takes the async interface first. It also checks that the two interfaces
    // correspond, so a mismatched pair fails here, at creation time, rather than on a call.
    InvocationHandler handler = new ProxyHandler(delegate, AsyncProxyUtils.makeMethodMap(asyncInterface, interfaze),
        invocationExecutor, callbackExecutor);

    return ProxyUtils.newProxyInstance(handler, asyncInterface);
  }

  /**
   * Each proxied call is mapped to its sync counterpart, run on the serialized invocation
   * executor, and its outcome is delivered to the call's AsyncCallback.
   */
  private static class ProxyHandler implements InvocationHandler
  {
    private final Object delegate;
    private final Map<Method, Method> methodMap;
    private final Executor invocationExecutor;
    /**
     * May be null; see how callbacks are dispatched in invoke.
     */
    private final SerialExecutor callbackExecutor;

    private ProxyHandler(final Object delegate, final Map<Method, Method> methodMap, final Executor invocationExecutor,
        final SerialExecutor callbackExecutor)
    {
      if (delegate == null) {
        throw new IllegalArgumentException("delegate is null");
      }

      if (methodMap == null) {
        throw new IllegalArgumentException("methodMap is null");
      }

      if (invocationExecutor == null) {
        throw new IllegalArgumentException("executor is null");
      }

      this.delegate = delegate;
      this.methodMap = methodMap;
      // Wrapping in a SerializingExecutor means calls through one proxy reach the delegate one at
      // a time, in the order they were made, even when the given executor is a shared pool.
      this.invocationExecutor = new SerializingExecutor("AsyncProxy.executor", invocationExecutor);
      this.callbackExecutor = callbackExecutor;
    }

    public Object invoke(final Object proxy, final Method asyncMethod, final Object[] asyncArgs) throws Throwable
    {
      // Extract arguments (remove callback)...
      final Object[] syncArgs = new Object[asyncArgs.length - 1];
      // The sync arguments are the async ones minus the trailing callback, so (a, b, cb) becomes
      // (a, b).
      System.arraycopy(asyncArgs, 0, syncArgs, 0, syncArgs.length);
      // The callback is always the last argument, because makeMethodMap rejects any async method
      // whose last parameter is not AsyncCallback. It may still be null at call time, and then
      // failures are only logged.
      final AsyncCallback callback = (AsyncCallback) asyncArgs[asyncArgs.length - 1];

      // Lookup corresponding synchronous method...
      final Method syncMethod = methodMap.get(asyncMethod);

      // This is thrown on the caller's thread before anything is queued, so the caller sees it
      // directly rather than through a callback.
      if (syncMethod == null) {
        throw new RuntimeException("no synchronous method variant for: " + asyncMethod);
      }

      // Invoke the method asynchronously and report the result...
      invocationExecutor.execute(new Runnable()
      {
        public void run()
        {
          Object result = null;
          Throwable exception = null;

          try {
            result = syncMethod.invoke(delegate, syncArgs);
          }
          catch (InvocationTargetException ite) {
            // Unwrap the exception so the callback receives the delegate's own exception rather
            // than the reflection wrapper.
            exception = ite.getCause();
          }
          catch (Throwable e) {
            // Reflection failures and Errors are reported the same way as delegate exceptions, so
            // a non-null callback always gets exactly one onSuccess or onFailure.
            exception = e;
          }

          if (callback != null) {
            final Object resultFinal = result;
            final Throwable exceptionFinal = exception;

            Runnable callbackTask = new Runnable()
            {
              public void run()
              {
                try {
                  if (exceptionFinal != null) {
                    callback.onFailure(exceptionFinal);
                  }
                  else {
                    callback.onSuccess(resultFinal);
                  }
                }
                catch (Exception e) {
                  // A throwing callback is logged and swallowed, so it does not propagate into the
                  // invocation executor's task.
                  LOGGER.error("exception in AsyncCallback", e);
                }
              }
            };

            // If we are already on the callback executor's thread, run inline; otherwise hand the
            // task to that executor. With no callback executor, the callback runs on the
            // invocation thread.
            if ((callbackExecutor != null) && !callbackExecutor.isInExecutorThread()) {
              callbackExecutor.execute(callbackTask);
            }
            else {
              callbackTask.run();
            }
          }
          else {
            // Since we don't have a callback, we should at least log any exceptions...
            if (exception != null) {
              LOGGER.error("exception in asynchronous call", exception);
            }
          }
        }
      });

      // Every async method returns void, so null is the only valid return value; the result
      // travels through the callback instead.
      return null;
    }
  }
}
