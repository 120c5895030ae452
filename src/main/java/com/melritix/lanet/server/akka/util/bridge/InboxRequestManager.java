/*
 * Turns one-way inbox messaging into blocking request/response calls. Each request stores a
 * ResultCoordinator under the request's message id, sends through the InboxManager, then blocks.
 * The ResponseHandler runs on the inbox's receive thread. It takes out the coordinator whose key
 * equals the response's request id and passes the response to it. The coordinator runs a
 * ResultProcessor that turns the response into a value or a failure, and the blocked caller gets
 * that value or rethrows the failure. close stops new requests and fails every coordinator still
 * waiting.
 */
package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;

import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.MsgHandler;
import com.melritix.lanet.server.akka.msg.RequestMsg;
import com.melritix.lanet.server.akka.msg.ResponseMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A wrapper class that simplifies the use of {@link InboxManager} for issues
 * {@link RequestMsg}s and receiving {@link ResponseMsg}\s.
 * 
 *
 */
public class InboxRequestManager {
	private static final Logger LOGGER = LogManager.getLogger();

	private final InboxManager inboxManager;
	private final Map<Integer, ResultCoordinator<?>> resultCoordinatorMap = new ConcurrentHashMap<Integer, ResultCoordinator<?>>();
	/**
	 * Guards registration: request brackets the map insert and send with acquire/release, so close
	 * can wait for those to finish before failing what is left.
	 */
	private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

	public InboxRequestManager(InboxManager inboxManager) {
		if(inboxManager == null) {
			throw new IllegalArgumentException("inboxProcessor is null");
		}

		this.inboxManager = inboxManager;

		// Add handler for responses
		this.inboxManager.addMsgHandler(new ResponseHandler());
	}

	public void close() {
		// Only the call that performs the shutdown drains the map; waitForShutdown lets
		// registrations already between acquire and release finish first, so their coordinators
		// are failed too.
		if(this.shutdown.shutdown()) {
			this.shutdown.waitForShutdown();
			
			if(!this.resultCoordinatorMap.isEmpty()) {
				Throwable failure = new IllegalStateException(String.format("inbox request manager for %s has closed", this.inboxManager.getName()));

				for(ResultCoordinator<?> resultCoordinator : this.resultCoordinatorMap.values()) {
					// Wakes each blocked caller, whose get then throws this IllegalStateException.
					resultCoordinator.fail(failure);
				}

				this.resultCoordinatorMap.clear();
			}
		}
	}

	public int nextMsgId() {
		return this.inboxManager.nextMsgId();
	}

	/**
	 * Typed variant: the response itself is the result. RuntimeException and
	 * UnexpectedResponseException pass through unchanged; any other Throwable is wrapped because
	 * this signature cannot declare it.
	 */
	public <R extends ResponseMsg> R request(final ActorRef recipient, RequestMsg request, final Class<R> responseType) throws UnexpectedResponseException {
		if(recipient == null) {
			throw new IllegalArgumentException("recipient is null");
		}

		if(request == null) {
			throw new IllegalArgumentException("request is null");
		}

		if(responseType == null) {
			throw new IllegalArgumentException("responseType is null");
		}

		try {
			return request(recipient, request, new ResultProcessor<R>() {
				@Override
				@SuppressWarnings("unchecked")
				public R process(Object response) throws Throwable {
					if(!isAssignmentCompatible(responseType, response)) {
						throw new UnexpectedResponseException(String.format("expected response of type %s but received: %s", responseType, response.getClass().getName()));
					}

					return (R)response;
				}
			});
		} catch(RuntimeException re) {
			throw re;
		} catch(UnexpectedResponseException ure) {
			throw ure;
		} catch(Throwable t) {
			// Should never happen
			throw new RuntimeException("", t);
		}	
	}

	/**
	 * Expects a ResultMsg and unwraps it. A failed Result is rethrown as its original throwable,
	 * and a successful value is type-checked against resultType.
	 */
	public <R> R requestResult(ActorRef recipient, RequestMsg request, final Class<R> resultType) throws Throwable {
		if(recipient == null) {
			throw new IllegalArgumentException("recipient is null");
		}

		if(request == null) {
			throw new IllegalArgumentException("request is null");
		}

		if(resultType == null) {
			throw new IllegalArgumentException("resultType is null");
		}

		return request(recipient, request, new ResultProcessor<R>() {
			@Override
			@SuppressWarnings("unchecked")
			public R process(Object response) throws Throwable {
				if(!(response instanceof ResultMsg)) {
					throw new UnexpectedResponseException("expected ResultMsg but received: " + response.getClass().getName());
				} else {
					Result<?> result = ((ResultMsg)response).getResult();

					if(result.isFailure()) {
						// Simply throw the exception
						throw result.getThrowable();
					} else {
						Object value = result.getValue();

						// For example, resultType int.class with an Integer value is boxed to
						// Integer and accepted, while a Long value is rejected.
						if(!isAssignmentCompatible(resultType, value)) {
							throw new UnexpectedResponseException(String.format("expected %s but received: %s", resultType.getName(), value.getClass().getName()));
						}
						
						return (R)value;
					}
				}
			}
		});
	}
	
	private static boolean isAssignmentCompatible(Class<?> type, Object value) {
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		
		if(type.isPrimitive()) {
			type = getBoxedType(type);

			// A primitive type accepts no null, except void.class, which accepts only null.
			return type.equals(Void.class) ? (value == null) : type.isInstance(value);
		} else {
			// If value is null, then it is type compatible with any type (e.g., type.isAssignableFrom(null) would return false, but null can be assigned back to type)
			return (value == null) || type.isAssignableFrom(value.getClass());
		}
	}

	public <R> R request(ActorRef recipient, RequestMsg request, ResultProcessor<R> processor) throws Throwable {
		if(recipient == null) {
			throw new IllegalArgumentException("recipient is null");
		}

		if(request == null) {
			throw new IllegalArgumentException("request is null");
		}

		if(processor == null) {
			throw new IllegalArgumentException("processor is null");
		}

		// Once closed, acquire fails and no coordinator can be added after close has drained the
		// map.
		if(!this.shutdown.acquire()) {
			throw new IllegalStateException("inbox request manager is closed");
		}

		ResultCoordinator<R> coordinator = null;

		try {
			coordinator = new ResultCoordinator<R>(processor);
			// Registering before sending ensures a fast response finds its coordinator instead of
			// being logged as unhandled. Keys are message ids, so they must be unique among
			// pending requests, for example taken from nextMsgId.
			this.resultCoordinatorMap.put(request.getMsgId(), coordinator);
			this.inboxManager.send(recipient, request);
		} finally {
			this.shutdown.release();
		}

		try {
			// Blocks with no timeout until a response or close completes the coordinator.
			return coordinator.get();
		} catch(Throwable t) {
			// The throwable was created on another thread, so the caller's stack is appended to
			// show where the request was made.
			ExceptionUtils.appendCurrentCallStack(t);

			throw t;
		}
	}

	/**
	 * Converts {@code response} into a value of type {@code R}.
	 * 
	 *
	 * @param <R>
	 *        The type of object processed {@code response} will return
	 */
	public interface ResultProcessor<R> {
		public R process(Object response) throws Throwable;
	}

	private class ResponseHandler implements MsgHandler {
		public ResponseHandler() {
			
		}

		public boolean handle(Object msg) {
			if(msg instanceof ResponseMsg) {
				ResponseMsg response = (ResponseMsg)msg;

				int requestId = response.getRequestId();

				// remove, not get, so each coordinator is completed at most once; a response with
				// no pending id returns false and other handlers may take it.
				ResultCoordinator<?> resultHolder = InboxRequestManager.this.resultCoordinatorMap.remove(requestId);

				if(resultHolder != null) {
					resultHolder.process(msg);
					return true;
				}
			}

			return false;
		}
	}

	private static class ResultCoordinator<R> {
		private final SettableFutureValue<Result<R>> resultHolder = new SettableFutureValue<>();
		private final ResultProcessor<R> resultProcessor;
		private final long requestedTimeMillis = System.currentTimeMillis();

		public ResultCoordinator(ResultProcessor<R> resultProcessor) {
			if(resultProcessor == null) {
				throw new IllegalArgumentException("resultProcessor is null");
			}

			this.resultProcessor = resultProcessor;
		}

		public long getRequestedTimeMillis() {
			return this.requestedTimeMillis;
		}

		public void process(Object response) {
			Result<R> result = null;

			try {
				// Any throwable from the processor, including a rethrown remote failure, is stored
				// rather than escaping onto the receive thread.
				result = Result.success(this.resultProcessor.process(response));
			} catch(Throwable exception) {
				result = Result.failure(exception);
			}

			this.resultHolder.set(result);
		}

		public void fail(Throwable throwable) {
			if(throwable == null) {
				throw new IllegalArgumentException("throwable is null");
			}

			this.resultHolder.set(Result.failure(throwable));
		}

		public R get() throws Throwable {
			// Waits on the holder, then returns the value or throws the stored failure.
			return this.resultHolder.get().get();
		}
	}
	
	/**
	 * Gets the boxed type for {@code type} if {@code type} is primitive.
	 * 
	 * @param type
	 *        The {@link Class} object to return the boxed type for.
	 *        
	 * @return
	 *        Returns the boxed type for {@code type} if {@code type} is primitive;
	 *        otherwise, it returns {@code type} as-is.
	 */
	private static Class<?> getBoxedType(Class<?> type) {
		// For example, int.class maps to Integer.class and String.class is returned unchanged.
		if(!type.isPrimitive()) {
			// Simply return type
			return type;
		} else if(type == boolean.class) {
			return Boolean.class;
		} else if(type == char.class) {
			return Character.class;
		} else if(type == byte.class) {
			return Byte.class;
		} else if(type == short.class) {
			return Short.class;
		} else if(type == int.class) {
			return Integer.class;
		} else if(type == long.class) {
			return Long.class;
		} else if(type == float.class) {
			return Float.class;
		} else if(type == double.class) {
			return Double.class;
		} else if(type == void.class) {
			return Void.class;
		} else {
			throw new RuntimeException("unhandled primitive type: " + type);
		}
	}
}
