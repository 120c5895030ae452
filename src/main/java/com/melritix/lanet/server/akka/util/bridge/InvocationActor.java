package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.Result;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.msg.ResultMsg;
import com.melritix.lanet.server.akka.util.IdGenerator;

/**
 * Creates a new instance of {@link InvokingActor} in response to a {@link InvocationMsg}.
 * The new {@link InvokingActor} instance perfoms the method invocation specified in the
 * message, and sends the result back as a {@link ResultMsg} before stopping itself.
 * 
 */
public final class InvocationActor extends AbstractActor {
	/**
	 * Only touched while handling a message. The actor handles one message at a time, so no
	 * synchronization is needed.
	 */
	private int nextId = 0;
	private final Object target;
	private final boolean suppressLoggingInvocationTargetException;
	
	private InvocationActor(Object target, boolean suppressLoggingInvocationTargetException) {
		ValidationUtils.checkNull(target);

		this.target = target;
		this.suppressLoggingInvocationTargetException = suppressLoggingInvocationTargetException;
	}

	/**
	 * Creates a {@link Props} instance for an invocation actor targeted against
	 * {@code target}.
	 *
	 * @param target
	 *        The object to create the invocation actor against
	 *        
	 * @return
	 *        A {@link Props} instance that can be used to create an invocation
	 *        actor
	 */
	public static Props props(Object target) {
		return props(target, false);
	}

	public static Props props(Object target, boolean suppressLoggingInvocationTargetException) {
		ValidationUtils.checkNull(target);
		
		return Props.create(InvocationActor.class, target, suppressLoggingInvocationTargetException);
	}

	@Override
	protected boolean handleMsg(Object msg) throws Exception {
		if(msg instanceof InvocationMsg) {
			// Each invocation gets its own child, so a slow call does not hold up this actor. The
			// sender is captured now because getSender changes with every message.
			Props props = Props.create(InvokingActor.class, getMsgIdGenerator(), getSender(), this.target, msg, this.suppressLoggingInvocationTargetException);
			// Names are unique per parent through the counter: Invoker0, Invoker1, and so on.
			getContext().actorOf(props.withDispatcher("invocation-dispatcher"), "Invoker" + (this.nextId++));
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Responsible for invoking {@code msg.getInvocation()} on {@code target}.
	 * 
	 *
	 */
	private static class InvokingActor extends AbstractActor {
		public InvokingActor(IdGenerator msgIdGenerator, ActorRef sender, Object target, InvocationMsg msg, boolean suppressLoggingInvocationTargetException) {
			try {
				Result<Object> result = msg.getInvocation().invoke(target, suppressLoggingInvocationTargetException);
				
				// The reply carries the request's msg id as its request id, which is what
				// InboxRequestManager matches on. The parent is set as the sender.
				tell(sender, new ResultMsg(nextMsgId(), msg.getMsgId(), result, msg.getSourceId()), getContext().parent());	
			} finally {
				// Stopped in finally, so the child ends even if the invocation or the send throws.
				// Each child serves exactly one invocation.
				stopSelf();
			}
		}
	}
}
