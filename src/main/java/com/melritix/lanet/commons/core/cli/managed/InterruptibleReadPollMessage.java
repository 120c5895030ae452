/*
 * Sends one command over a managed connection and reads the reply on a background thread, so
 * perform returns as soon as the thread starts. Each chunk read, a read timeout, a returned
 * prompt, a cancel or a failure is passed to the registered listeners as an AsyncMessageEvent
 * through ThreadUtils.invokeOnEdtUninterruptibly. The atomic shuttingDown state goes from PENDING
 * to RUNNING in perform, then to SHUTDOWN or CANCELLED. The polling thread and cancelOperation
 * both act on that state, so only one of them handles the end of the read. When polling stops, the
 * status becomes COMPLETED, the listeners are dropped and the whole buffer is kept as response.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterruptibleReadPollMessage implements AsyncMessage {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Values held by shuttingDown: PENDING before perform, RUNNING while polling, SHUTDOWN after a
	 * timeout, a prompt match, an error or a failed perform, and CANCELLED after cancelOperation.
	 */
	private static final int PENDING = -1;
	private static final int RUNNING = 0;
	private static final int SHUTDOWN = 1;
	private static final int CANCELLED = 2;

	protected Message.MessageStatus status;
	protected ManagedConnection connection;
	protected final List<ContextMode> context;
	protected final String message;
	protected String response;

	private Thread pollingThread;
	private final AtomicInteger shuttingDown;
	private final List<AsyncMessageEventListener> messageListeners;
	/**
	 * Null until perform copies the CLI's timeout, unless the three-argument constructor set it.
	 * The polling thread uses it both as the wait for each read and as the idle gap before a
	 * keepalive.
	 */
	private Long timeout;
	/**
	 * Starts with no permits. cancelOperation releases one only after gracefulReadCancel has
	 * returned, so the polling thread's acquire cannot pass before completionData is set.
	 */
	private final Semaphore cancellationSemaphore;
	/**
	 * Text returned by gracefulReadCancel during cancelOperation, sent as the data of the last
	 * COMMAND_COMPLETED event.
	 */
	private String completionData;

	public InterruptibleReadPollMessage(List<ContextMode> context, String message) {
		if (context == null)
			throw new IllegalArgumentException("context is null");

		if (message == null)
			throw new IllegalArgumentException("message is null");

		this.context = context;
		this.message = message;
		shuttingDown = new AtomicInteger(PENDING);
		messageListeners = new ArrayList<AsyncMessageEventListener>();
		status = Message.MessageStatus.NEW_MESSAGE;
		cancellationSemaphore = new Semaphore(0);
	}

	public String getMessageString() {
		return message;
	}

	public InterruptibleReadPollMessage(List<ContextMode> context, String message, long timeout) {
		this(context, message);
		this.timeout = Long.valueOf(timeout);
	}

	public void perform(ManagedConnection connection) throws NotConnectedException, IOTimeoutException, UnexpectedModeException, InvalidModeException, UnexpectedResponseException, IOException, IncompatibleCliException {
		this.connection = connection;
		DeviceCli cli = connection.getConnection();
		boolean success = false;

		// Read only from the CLI and only when no timeout was given to the constructor.
		if (timeout == null)
			timeout = Long.valueOf(cli.getTimeOut());

		try {
			// RUNNING is set before enterMode, so a failure in enterMode or in starting the thread
			// is caught by the finally block below.
			shuttingDown.set(RUNNING);
			connection.enterMode(context);

			pollingThread = ThreadManagement.createThread(new PollingThread(), "InterruptibleEndlessReadPollMessage Poll Thread");
			status = Message.MessageStatus.IN_PROGRESS;
			pollingThread.start();
			success = true;
		} finally {
			// On failure the state becomes SHUTDOWN, so a later cancelOperation does nothing, and
			// an ERROR event is fired while the exception still propagates. ManagedConnectionImpl
			// does not release its message permit for async messages, so it relies on this event
			// to release it.
			if (!success) {
				shuttingDown.set(SHUTDOWN);
				status = Message.MessageStatus.MESSAGE_ERROR;
				fireMessageEvent(new AsyncMessageEvent(this, AsyncMessageEvent.EventType.ERROR, null));
			}
		}

	}

	public void addMessageListener(AsyncMessageEventListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		// A listener that is already registered is not added again, so it gets each event only
		// once.
		if (!messageListeners.contains(listener)) {
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(AsyncMessageEventListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}

		messageListeners.remove(listener);
	}

	private void fireMessageEvent(final AsyncMessageEvent event) {
		ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {
			public void run() {
				// An exception from one listener is logged, and the remaining listeners still
				// receive the event.
				for (AsyncMessageEventListener l : InterruptibleReadPollMessage.this.messageListeners)
					try {
						l.asyncMessageEvent(event);
					} catch (Exception ex) {
						InterruptibleReadPollMessage.LOGGER.error("Exception while firing message", ex);
					}
			}
		});
	}

	public boolean isComplete() {
		return status == Message.MessageStatus.COMPLETED;
	}

	public Message.MessageStatus getStatus() {
		return status;
	}

	public void cancelOperation() throws IOException {
		// getAndSet always stores CANCELLED, but the read is cancelled only when polling was
		// RUNNING. If polling had already stopped or perform never ran, nothing else happens.
		if (shuttingDown.getAndSet(CANCELLED) == RUNNING) {
			try {
				completionData = connection.gracefulReadCancel();
			} finally {
				// Released in finally so the polling thread is not left waiting on the semaphore
				// if gracefulReadCancel throws.
				cancellationSemaphore.release();

				try {
					if (pollingThread != null)
						pollingThread.join();
				} catch (InterruptedException ex) {
					// If interrupted while joining, this returns without calling cleanUp here. The
					// polling thread's own finally block still calls it.
					return;
				}

				cleanUp();
			}
		}
	}

	public boolean isAsyncMessage() {
		return true;
	}

	/**
	 * Can run twice, once from cancelOperation and once from the polling thread. Both runs set the
	 * same status and clear the list.
	 */
	private void cleanUp() {
		status = Message.MessageStatus.COMPLETED;
		messageListeners.clear();
	}

	private class PollingThread implements Runnable {
		private PollingThread() {
		}

		public void run() {
			DeviceCli cli = connection.getConnection();
			StringBuffer buffer = new StringBuffer();
			try {
				String prompt = cli.getLastPrompt();
				// Flag 32 is Pattern.DOTALL, so .* also spans line breaks. The prompt is quoted
				// literally; for the prompt "sw1#" the pattern matches any text that ends in
				// "sw1#".
				Matcher promptMatcher = Pattern.compile(String.format(".*%s$", new Object[] { Pattern.quote(prompt) }), 32).matcher("");

				cli.write(message);

				// This local copy hides the field of the same name for the rest of the loop.
				long timeout = InterruptibleReadPollMessage.this.timeout.longValue();
				long lastWriteTime = System.currentTimeMillis();
				do {
					int bytesRead = cli.read(buffer, timeout);

					// A read of zero characters counts as a timeout. compareAndSet acts only while
					// the state is still RUNNING. If a cancel has already stored CANCELLED,
					// control falls through to the cancel branch below. Any IOException from the
					// read cancel is ignored.
					if ((bytesRead == 0) && shuttingDown.compareAndSet(RUNNING, SHUTDOWN)) {
						fireMessageEvent(new AsyncMessageEvent(InterruptibleReadPollMessage.this, AsyncMessageEvent.EventType.RX_TIMEOUT, buffer.toString()));
						try {
							connection.gracefulReadCancel();
						} catch (IOException ex) {
						}
						return;
					}

					if (bytesRead > 0) {
						int lastIndex = buffer.length();
						// The new characters are the last bytesRead characters of the buffer. For
						// example, if the buffer grows to 120 and bytesRead is 20, this takes
						// positions 100 to 120.
						String currentReadResults = buffer.substring(lastIndex - bytesRead, lastIndex);

						fireMessageEvent(new AsyncMessageEvent(InterruptibleReadPollMessage.this, AsyncMessageEvent.EventType.NEW_RX_DATA, currentReadResults));

						// Only the last 400 characters are tested for the prompt. For a buffer of
						// 1000 the region is 600 to 1000, and for 250 it is 0 to 250.
						int startIndex = Math.max(0, lastIndex - 400);

						if (promptMatcher.reset(buffer).region(startIndex, lastIndex).matches()) {
							// A prompt at the end means the command has finished. The event
							// carries empty data, since the listeners already received every
							// chunk.
							fireMessageEvent(new AsyncMessageEvent(InterruptibleReadPollMessage.this, AsyncMessageEvent.EventType.COMMAND_COMPLETED, ""));
							return;
						}

					}

					if (shuttingDown.get() == CANCELLED) {
						// Waits until cancelOperation has stored completionData and released the
						// permit.
						cancellationSemaphore.acquireUninterruptibly();
						fireMessageEvent(new AsyncMessageEvent(InterruptibleReadPollMessage.this, AsyncMessageEvent.EventType.COMMAND_COMPLETED, completionData));
						return;
					}

					long currentTime = System.currentTimeMillis();
					// lastWriteTime changes only when a keepalive is sent, not when data arrives.
					// With a timeout of 10000, a space is sent on the first pass that comes more
					// than 10 seconds after the previous write.
					if (currentTime - lastWriteTime > timeout) {
						cli.sendSpaceKeepalive();
						lastWriteTime = currentTime;
					}
				} while (true);
			} catch (Throwable ex) {
				// Any Throwable, including one from write, read or a keepalive, ends polling with
				// a single ERROR event and no data.
				InterruptibleReadPollMessage.LOGGER.error("Caught exception while polling", ex);
				fireMessageEvent(new AsyncMessageEvent(InterruptibleReadPollMessage.this, AsyncMessageEvent.EventType.ERROR, null));
				return;
			} finally {
				// Runs on every exit. It marks the message complete, keeps the full output in
				// response and sets SHUTDOWN last, so any later cancelOperation does nothing.
				cleanUp();
				response = buffer.toString();
				shuttingDown.set(SHUTDOWN);
			}
		}
	}
}
