package com.melritix.lanet.server.akka.util.bridge;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Cancellable;
import akka.actor.Inbox;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.drawbridge.reachwatch.ReachabilityWatch;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.MsgHandler;
import com.melritix.lanet.server.akka.util.AbstractCancellable;
import com.melritix.lanet.server.akka.util.IdGenerator;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

/**
 * A wrapper class that manages an {@link Inbox} instance, runs a task to regularly
 * check the {@link Inbox} for received messages, manages scheduled tasks.
 * 
 */
public final class InboxManager {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Inbox.receive takes a FiniteDuration, so "forever" is a long finite wait: 21,000,000 s is
	 * about 243 days. If nothing arrives in that time, receive throws and the receive loop ends
	 * through its catch branch.
	 */
	private static final FiniteDuration FOREVER = Duration.create(21000000, TimeUnit.SECONDS);

	private final ActorSystem actorSystem;
	private final Inbox inbox;
	private final String name;
	private final List<MsgHandler> msgHandlers = new CopyOnWriteArrayList<MsgHandler>();
	private final ReceiveTask receiveTask = new ReceiveTask();
	private final AtomicBoolean stopping = new AtomicBoolean();
	/**
	 * Compared by identity in the receive loop, so no message from outside this class can stop the
	 * loop.
	 */
	private final Object stopMsg = new Object();
	/**
	 * Counted down exactly once, whether the loop ends on stopMsg or on a receive failure.
	 * close(true) waits on it.
	 */
	private final CountDownLatch stoppedLatch = new CountDownLatch(1);
	/**
	 * Entries are never removed. unwatchReachable only empties the list, so a later watch of the
	 * same actor reuses it without registering again.
	 */
	private final ConcurrentMap<ActorRef, List<Runnable>> watchCallbackMap = new ConcurrentHashMap<ActorRef, List<Runnable>>();
	private final IdGenerator msgIdGenerator = new IdGenerator();

	public InboxManager(ActorSystem actorSystem, String name) {
		this(actorSystem, Inbox.create(actorSystem), name);
	}
	
	public InboxManager(ActorSystem actorSystem, Inbox inbox, String name) {
		if(inbox == null) {
			throw new IllegalArgumentException("inbox is null");
		}
		if(name == null) {
			throw new IllegalArgumentException("name is null");
		}
		
		this.actorSystem = actorSystem;
		this.inbox = inbox;
		this.name = name;
		
		// The receive thread starts here, so messages dispatched before a handler is added are
		// logged as unhandled.
		ThreadManagement.performInThread(this.receiveTask, name + ".ReceiveTask");
	}

	/**
	 * Indicates that no further processing of messages will occur.
	 * 
	 * @param sync
	 *        If {@code true}, then the current thread will block until a message is received by
	 *        {@code inbox} processing has completed.  Otherwise, the current will not block.
	 */
	public void close(boolean sync) {
		// Only the first close sends the stop message. Later calls can still wait for the stop.
		if(stopping.compareAndSet(false, true)) {
			// The stop message goes through the same queue, so messages queued ahead of it are
			// still dispatched first.
			inbox.send(inbox.getRef(), stopMsg);
		}
		
		if(sync) {
			// This must not be called with sync true from a handler: the receive thread would wait
			// on a latch that only it can count down.
			ThreadUtils.awaitUninterruptibly(this.stoppedLatch);
		}
	}

	public String getName() {
		return name;
	}
	
	public Inbox getInbox() {
		return inbox;
	}
	
	public void send(ActorRef recipient, Object msg) {
		this.inbox.send(recipient, msg);
	}

	public Cancellable schedule(long intervalMillis, Runnable task) {
		return schedule(intervalMillis, intervalMillis, task);
	}
	
	public Cancellable schedule(long initialIntervalMillis, long intervalMillis, Runnable task) {
		if(task == null) {
			throw new IllegalArgumentException("task is null");
		}
		
		// A fresh object per schedule, so its handler matches only its own ticks by identity.
		Object tick = new Object();
		final MsgHandler handler = new ScheduledTaskTickHandler(tick, task);
		
		// The handler is registered before scheduling so that the first tick always finds it.
		this.msgHandlers.add(handler);
		
		// Ticks are sent to the inbox itself, so the task runs on the receive thread, one message
		// at a time, and not on a scheduler thread.
		final akka.actor.Cancellable scheduledTask = this.actorSystem.scheduler().schedule(Duration.create(initialIntervalMillis, TimeUnit.MILLISECONDS), Duration.create(intervalMillis, TimeUnit.MILLISECONDS), inbox.getRef(), tick, actorSystem.dispatchers().lookup("invocation-dispatcher"), inbox.getRef());
		return new AbstractCancellable() {
			@Override
			public void doCancel() {
				// A tick already queued when cancel runs finds no handler and is logged as
				// unhandled.
				scheduledTask.cancel();
				InboxManager.this.msgHandlers.remove(handler);
			}
		};
	}
	
	public Cancellable scheduleOnce(long intervalMillis, Runnable task) {
		if(task == null) {
			throw new IllegalArgumentException("task is null");
		}
		
		Object tick = new Object();
		final MsgHandler handler = new ScheduledTaskTickHandler(tick, task, true);
		
		this.msgHandlers.add(handler);
		
		FiniteDuration interval = Duration.create(intervalMillis, TimeUnit.MILLISECONDS);
		final akka.actor.Cancellable scheduledTask = this.actorSystem.scheduler().scheduleOnce(interval, inbox.getRef(), tick, actorSystem.dispatchers().lookup("invocation-dispatcher"), inbox.getRef());
		return new AbstractCancellable() {
			@Override
			public void doCancel() {
				scheduledTask.cancel();
				InboxManager.this.msgHandlers.remove(handler);
			}
		};
	}
	
	public int nextMsgId() {
		return this.msgIdGenerator.next();
	}

	public void addMsgHandler(MsgHandler handler) {
		if(handler == null) {
			throw new IllegalArgumentException("handler is null");
		}
		
		this.msgHandlers.add(handler);
	}
	
	public void removeMsgHandler(MsgHandler handler) {
		if(handler == null) {
			throw new IllegalArgumentException("handler is null");
		}
		
		this.msgHandlers.remove(handler);
	}

	/**
	 * Adds a watch callback that will be notified if the actor specified by {@code actorRef} becomes
	 * unreachable.
	 * 
	 * @param actorRef
	 *        The {@link ActorRef} of the actor to watch.
	 * 
	 * @param callback
	 *        The callback to notify if the actor becomes unreachable.
	 */
	public void watchReachable(final ActorRef actorRef, Runnable callback) {
		if(actorRef == null) {
			throw new IllegalArgumentException("actorRef is null");
		}
		if(callback == null) {
			throw new IllegalArgumentException("callback is null");
		}
		
		List<Runnable> watchCallbacks = this.watchCallbackMap.get(actorRef);
		
		if(watchCallbacks == null) {
			ReachabilityWatch.watchActor(this.actorSystem, this.inbox.getRef(), actorRef);
			
			watchCallbacks = new CopyOnWriteArrayList<Runnable>();
			// putIfAbsent makes every caller for this actor share one callback list.
			List<Runnable> oldWatchCallbacks = this.watchCallbackMap.putIfAbsent(actorRef, watchCallbacks);
			
			if(oldWatchCallbacks != null) {
				// We lost the race
				watchCallbacks = oldWatchCallbacks;
			}
			
			final List<Runnable> finalWatchCallbacks = watchCallbacks;
			
			// Add a message handler to respond to Unreachable messages
			addMsgHandler(new MsgHandler() {
				@Override
				public boolean handle(Object msg) {
					// Matching by actor equality. Returning true consumes the Unreachable, so
					// later handlers never see it.
					if(msg instanceof Unreachable && ((Unreachable)msg).actorRef().equals(actorRef)) {
						for(Runnable watchCallback : finalWatchCallbacks) {
							// Each callback is isolated, so one failure neither skips the rest nor
							// ends the receive loop.
							try {
								watchCallback.run();
							} catch(Exception e) {
								LOGGER.error("exception in watch callback", e);
							}
						}

						return true;
					} else {
						return false;
					}
				}
			});
		}
		
		watchCallbacks.add(callback);
	}

	/**
	 * Removes a watch callback that was previously added via {@link #watchReachable(ActorRef, Runnable)}.
	 * 
	 * @param actorRef
	 *        The {@link ActorRef} of the actor to watch.
	 * 
	 * @param callback
	 *        The callback to remove.
	 */
	public void unwatchReachable(ActorRef actorRef, Runnable callback) {
		if(actorRef == null) {
			throw new IllegalArgumentException("actorRef is null");
		}
		if(callback == null) {
			throw new IllegalArgumentException("callback is null");
		}
		
		List<Runnable> watchCallbacks = this.watchCallbackMap.get(actorRef);
		
		if(watchCallbacks != null) {
			watchCallbacks.remove(callback);
		}
	}



	/**
	 * A task that loops continuously, blocking at {@code inbox.receive(...)},
	 * and notifies handlers in {@link #msgHandlers} of received messages/ticks.
	 *
	 */
	private class ReceiveTask implements Runnable {
		@Override
		public void run() {
			while(true) {
				// Loop until the stop message is received

				Object msg = null;

				try { 
					// If receive times out or fails, the loop stops for good and no handler runs
					// again.
					msg = InboxManager.this.inbox.receive(FOREVER);
				} catch(Exception e) {
					// It seems that we should never get here
					LOGGER.error("exception while receiving message from inbox; terminating receive task", e);
					
					// Mark ourselves as being stopped (although we just stopped by some unknown means)
					InboxManager.this.stoppedLatch.countDown();
					
					// We break since something went horribly wrong
					break;
				}
			
				if(msg == InboxManager.this.stopMsg) {
					InboxManager.this.stoppedLatch.countDown();
					
					// We've received a poison pill; break
					break;
				}

				boolean handled = false;

				// Dispatch the received message to each handler
				for(MsgHandler handler : InboxManager.this.msgHandlers) {
					try {
						if(handler.handle(msg)) {
							handled = true;
							break;
						}
					} catch(Exception e) {
						LOGGER.error("exception in message handler", e);
						handled = true;
						break;
					}
				}

				if(!handled) {
					LOGGER.warn("unhandled msg: " + msg);
				}
			}
		}
	}
	
	/**
	 * A {@link MsgHandler} that will execute an associated {@link task} when
	 * it receives a message that matches {@code tick}.  If {@code removeSelfOnHandled}
	 * is {@code true}, then the handler will remove itself from {@link msgHandlers} when
	 * it handles a match message\tick.
	 *
	 */
	private class ScheduledTaskTickHandler implements MsgHandler {
		private final Object tick;
		private final Runnable task;
		private final boolean removeSelfOnHandled;
		
		public ScheduledTaskTickHandler(Object tick, Runnable task) {
			this(tick, task, false);
		}

		public ScheduledTaskTickHandler(Object tick, Runnable task, boolean removeSelfOnHandled) {
			if(tick == null) {
				throw new IllegalArgumentException("tick is null");
			}
			if(task == null) {
				throw new IllegalArgumentException("task is null");
			}

			this.tick = tick;
			this.task = task;
			this.removeSelfOnHandled = removeSelfOnHandled;
		}

		@Override
		public boolean handle(Object msg) {
			if(msg != this.tick) {
				return false;
			} else {
				try {
					if(this.removeSelfOnHandled) {
						// Removed before the task runs, so a one-shot task is dropped even if it
						// throws. Removing during dispatch is allowed because the loop iterates a
						// snapshot.
						InboxManager.this.msgHandlers.remove(this);
					}

					// Process the task
					this.task.run();
				} catch(Exception e) {
					LOGGER.error("exception in scheduled task", e);
				}

				return true;
			}
		}
	}
}
