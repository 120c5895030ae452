package com.melritix.lanet.server.akka.util.bridge;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.util.Result;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a single method invocation.
 * 
 */
@Immutable
public final class Invocation implements Serializable {
	private static final Logger LOGGER = LogManager.getLogger();

	private final Method method;
	private final Object[] args;

	/**
	 * @param method
	 *        The non-static method to invoke
	 * @param args
	 *        The arguments to use when invoking {@code method}
	 */
	public Invocation(Method method, Object... args) {
		if(method == null) {
			throw new IllegalArgumentException("method is null");
		} else if(args == null) {
			throw new IllegalArgumentException("args is null");
		} else if((method.getModifiers() & Modifier.STATIC) != 0) {
			throw new IllegalArgumentException("method must be non-static");
		} else if(method.getParameterTypes().length != args.length) {
			// NOTE: We don't check to ensure that the types match; we'd have to worry about primitive vs their object equivalent 
			throw new IllegalArgumentException(String.format("method requires %s arguments but %s arguments were provided", method.getParameterTypes().length, args.length));
		}

		this.method = method;

		// Copy args to prevent subsequent modification
		this.args = Arrays.copyOf(args, args.length);
	}

	public Method getMethod() {
		return this.method;
	}

	public Object[] getArgs() {
		// A copy, so callers cannot change the arguments used by later invokes.
		return Arrays.copyOf(this.args, this.args.length);
	}

	public Result<Object> invoke(Object target) {
		return invoke(target, false);
	}

	/**
	 * Invokes the method defined by {@code this.method} on {@code target} with {@code this.args}.
	 * 
	 * @param target
	 *        The object to invoke {@code this.method} on
	 * 
	 * @param suppressLoggingInvocationTargetException
	 *        If {@code true}, then this method will suppress logging any
	 *        exceptions of type {@link InvocationTargetException} that it catches
	 *        when invoking {@link this.method} on {@code target}.
	 *        
	 * @return
	 *        a {@link Result} instance containing the return value of {@code this.method}
	 */
	public Result<Object> invoke(Object target, boolean suppressLoggingInvocationTargetException) {
		if(target == null) {
			throw new IllegalArgumentException("target is null");
		}

		// Lets non-public methods be called. It sets the flag on the shared Method object on every
		// call.
		this.method.setAccessible(true);

		try {
			return Result.<Object> success(this.method.invoke(target, this.args));
		} catch(InvocationTargetException ite) {
			if(!suppressLoggingInvocationTargetException) {
				LOGGER.error("", ite);
			}

			// Unwrapped so that the failure carries the invoked method's own exception.
			return Result.failure(ite.getCause());
		} catch(Throwable t) {
			LOGGER.error(String.format("An exception occurred while attempting to invoke method \"%s\" on target of type %s", this.method, target.getClass().getName()), t);
			return Result.failure(t);
		}
	}

	/**
	 * Method is not Serializable, so a proxy is written instead. readResolve rebuilds through the
	 * constructor, which validates the method and arguments again.
	 */
	private Object writeReplace() {
		return new InvocationProxy(this.method, this.args);
	}

	@Override
	public String toString() {
		return "Invocation[method=" + this.method + ",args=" + Arrays.toString(this.args) + "]";
	}

	private static class InvocationProxy implements Externalizable {
		private Method method;
		private Object[] args;

		/**
		 * Externalizable needs a public no-arg constructor for reading.
		 */
		public InvocationProxy() {
			
		}

		public InvocationProxy(Method method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		private Object readResolve() {
			return new Invocation(this.method, this.args);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Name, declaring class and parameter types are enough to resolve the method again on
			// read.
			out.writeObject(this.method.getName());
			out.writeObject(this.method.getDeclaringClass());
			out.writeObject(this.method.getParameterTypes());
			out.writeObject(this.args);
		}

		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			try {
				String methodName = (String)in.readObject();
				@SuppressWarnings("unchecked")
				Class<?> type = (Class<?>)in.readObject();
				@SuppressWarnings("unchecked")
				Class<?>[] parameterTypes = (Class<?>[])in.readObject();

				// getDeclaredMethod resolves methods of any access declared on the class; the
				// declaring class was written, so the method is found there.
				this.method = type.getDeclaredMethod(methodName, parameterTypes);
				this.args = (Object[])in.readObject();
			} catch(NoSuchMethodException nsme) {
				throw new IOException("", nsme);
			}
		}
	}

	public static void main(String...args) throws Throwable {
		Log4jUtils.configureConsoleAppender();

		List<String> chars = Arrays.asList("a", "b", "c", "d", "e");

		Method method = InvocationUtils.getDeclaredMethod(List.class, "get", new Class<?>[] { int.class });
		Invocation invocation = new Invocation(method, Integer.valueOf(3));

		LOGGER.info("invocation result: " + invocation.invoke(chars).get());
		
		Invocation invocation2 = IoUtils.serializeDeserialize(invocation);
		// Invocation does not override equals, so this prints false for the deserialized copy.
		LOGGER.info("equals? " + invocation.equals(invocation2));
		LOGGER.info("invocation2 result: " + invocation2.invoke(chars).get());
	}
}
