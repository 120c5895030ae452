/*
 * Wraps one DeviceCli so that only one message runs at a time. sendMessage takes the single
 * messageInProgress permit, connects if needed, stops the idle timer and runs the message. For a
 * synchronous message it then checks the CLI mode and restarts the timer before releasing the
 * permit. An asynchronous message keeps the permit until AsyncMessageListener sees
 * COMMAND_COMPLETED, RX_TIMEOUT or ERROR. The context stack mirrors the modes that have been
 * entered, with GlobalMode at the bottom after a connect. When useTimer is set, a timer closes the
 * connection 15 seconds after the last message ends, unless a message is running by then.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManagedConnectionImpl implements ManagedConnection {
	/**
	 * Idle delay in milliseconds, as Timer.schedule expects.
	 */
	private static final int connectionTimeout = 15000;

	private static final Logger LOGGER = LogManager.getLogger();
	private final DeviceCli connection;

	@GuardedBy("timeManagementLock")
	private Timer connectionTimer;

	@GuardedBy("timeManagementLock")
	private ConnectionTimerTask connectionTimerTask;

	/**
	 * True from scheduleTimer until cancelTimer runs, so cancelTimer only cancels a task that was
	 * actually scheduled.
	 */
	private boolean timerIsScheduled;
	private final boolean useTimer;

	@GuardedBy("itself")
	private final Stack<ContextMode> contextStack;
	private final AsyncMessageListener asyncListener;

	/**
	 * A single permit, held for a whole message and taken briefly by the idle task before it
	 * closes the connection.
	 */
	private final Semaphore messageInProgress;
	/**
	 * Ensures only one close runs at a time. A second, concurrent close returns at once without
	 * closing anything.
	 */
	private final Semaphore cancelInProgress;
	private final Object timerManagementLock;
	private final Object connectionSetupLock;

	public ManagedConnectionImpl(DeviceCli cli, boolean useTimer) {
		if (cli == null) {
			throw new IllegalArgumentException("cli is null");
		}
		this.connection = cli;
		this.timerIsScheduled = false;
		this.contextStack = new Stack<ContextMode>();
		this.useTimer = useTimer;
		this.messageInProgress = new Semaphore(1);
		this.cancelInProgress = new Semaphore(1);
		this.asyncListener = new AsyncMessageListener();
		this.timerManagementLock = new Object();
		this.connectionSetupLock = new Object();
	}

	public void connect() throws IOTimeoutException, IOException, AuthenticationException, IncompatibleCliException {
		synchronized (this.connectionSetupLock) {
			if (this.connection.isConnected()) {
				return;
			}
			// A new Timer is made on each connect because close cancels the old one, and a
			// cancelled Timer refuses to schedule anything.
			synchronized (this.timerManagementLock) {
				if (this.useTimer) {
					if (this.connectionTimer != null) {
						this.connectionTimer.cancel();
					}
					this.connectionTimer = new Timer("ManagedConnectionImpl.ConnectionTimer");
				}
			}
			try {
				this.connection.connect();
			} catch (AlreadyConnectedException ace) {
				// Returns without entering global mode or starting the timer, so the context stack
				// is left as it was.
				LOGGER.error("connection.isConnected() is false but received AlreadyConnectedException on connect()", ace);
				return;
			}

			// A failure to reach global mode becomes IncompatibleCliException, which makes
			// sendMessage close the connection.
			try {
				this.connection.toGlobalMode();
			} catch (UnexpectedModeException e) {
				throw new IncompatibleCliException("Cannot enter global mode on initial connection", e);
			} catch (UnexpectedResponseException e) {
				throw new IncompatibleCliException("Cannot enter global mode on initial connection", e);
			}

			resetContext();
			scheduleTimer();
		}
	}

	public void close() throws NotConnectedException, IOException, IncompatibleCliException {
		// The timer is stopped in the finally block, so it is stopped even when the device close
		// throws, but only if the CLI reported being connected.
		if (this.cancelInProgress.tryAcquire()) {
			synchronized (this.connectionSetupLock) {
				try {
					if (this.connection.isConnected())
						try {
							this.connection.close();
						} catch (NotConnectedException nce) {
							LOGGER.error("connection.isConnected() is true but close() threw NotConnectedException", nce);
						} finally {
							synchronized (this.timerManagementLock) {
								cancelTimer();
								if ((this.useTimer) && (this.connectionTimer != null))
									this.connectionTimer.cancel();
							}
						}
				} finally {
					this.cancelInProgress.release();
				}
			}
		}
	}

	public void sendMessage(Message message) throws NotConnectedException, IOTimeoutException, UnexpectedModeException,
			InvalidModeException, UnexpectedResponseException, IOException, AuthenticationException,
			IncompatibleCliException {
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}

		// Only a message that has never been performed is accepted, so each Message object can be
		// sent only once.
		if (message.getStatus() != Message.MessageStatus.NEW_MESSAGE) {
			throw new IllegalArgumentException("message has already been sent");
		}

		// Blocks until the previous message ends, including an asynchronous one that is still
		// polling.
		this.messageInProgress.acquireUninterruptibly();
		try {
			// If connecting fails, the connection is closed, the permit is released and the error
			// is rethrown. Any exception type not listed here is wrapped in an IOException.
			connect();
		} catch (IOTimeoutException iote) {
			try {
				close();
			} catch (Exception ex) {
			}
			this.messageInProgress.release();
			throw iote;
		} catch (AuthenticationException ae) {
			try {
				close();
			} catch (Exception ex) {
			}
			this.messageInProgress.release();
			throw ae;
		} catch (IncompatibleCliException ice) {
			try {
				close();
			} catch (Exception ex) {
			}
			this.messageInProgress.release();
			throw ice;
		} catch (IOException ioe) {
			try {
				close();
			} catch (Exception ex) {
			}
			this.messageInProgress.release();
			throw ioe;
		} catch (Exception ex) {
			try {
				close();
			} catch (Exception ex2) {
			}
			this.messageInProgress.release();
			throw new IOException(ex);
		}
		try {
			// Stops the idle timer while the message runs, so no idle close is pending during the
			// message.
			cancelTimer();

			// The listener is added before perform, so events from the polling thread reach it
			// from the start.
			if (message.isAsyncMessage()) {
				((AsyncMessage) message).addMessageListener(this.asyncListener);
			}

			message.perform(this);

			// Asynchronous messages skip this step; their timer is restarted by
			// AsyncMessageListener when they finish.
			if (!message.isAsyncMessage()) {
				synchronizeCliMode();
				scheduleTimer();
			}
		} catch (IOTimeoutException iote) {
			// Timeout, I/O and incompatible-CLI errors close the connection. Mode and response
			// errors first resync the stack with the CLI. InvalidModeException and
			// NotConnectedException only restart the timer.
			try {
				close();
			} catch (Exception ex) {
			}
			throw iote;
		} catch (InvalidModeException ime) {
			scheduleTimer();
			throw ime;
		} catch (NotConnectedException nce) {
			scheduleTimer();
			throw nce;
		} catch (UnexpectedModeException ume) {
			synchronizeCliMode();
			scheduleTimer();
			throw ume;
		} catch (UnexpectedResponseException ure) {
			synchronizeCliMode();
			scheduleTimer();
			throw ure;
		} catch (IOException ioe) {
			try {
				close();
			} catch (Exception ex) {
			}
			throw ioe;
		} catch (IncompatibleCliException ice) {
			try {
				close();
			} catch (Exception ex) {
			}
			throw ice;
		} finally {
			// For asynchronous messages the permit stays taken, even if perform threw. It is
			// released only by a terminal event reaching AsyncMessageListener.
			if (!message.isAsyncMessage())
				this.messageInProgress.release();
		}
	}

	public void enterMode(List<ContextMode> context) throws UnexpectedResponseException, IOTimeoutException,
			UnexpectedModeException, InvalidModeException, IOException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		synchronized (this.contextStack) {
			// The caller's list is copied because matched and entered modes are removed from the
			// front of the copy.
			List<ContextMode> contextCopy = new ArrayList<ContextMode>(context);
			int index = 0;

			// Skips the shared prefix. For a stack [Global, A, B] and a request [Global, A, C],
			// index ends at 2: B is then left and only C is entered. A request equal to [Global]
			// leaves A and B, then returns.
			while ((index < this.contextStack.size()) && (contextCopy.size() > 0)
					&& this.contextStack.get(index).equals(contextCopy.get(0))) {
				contextCopy.remove(0);
				index++;
			}

			while (this.contextStack.size() > index) {
				ContextMode mode = this.contextStack.pop();

				mode.leaveContext(this);
			}

			if (contextCopy.size() == 0) {
				return;
			}

			doEnterMode(contextCopy);
		}
	}

	private void doEnterMode(List<ContextMode> context) throws UnexpectedResponseException, IOTimeoutException,
			UnexpectedModeException, InvalidModeException, IOException {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}

		if (context.isEmpty()) {
			throw new IllegalArgumentException("context list is empty");
		}

		while (!context.isEmpty()) {
			// Each mode is checked before it is entered, and pushed only after enterContext
			// returns. If a later mode fails, the modes entered before it stay on the stack.
			ContextMode newContext = context.remove(0);

			if (!newContext.canEnterContext(this.connection)) {
				throw new InvalidModeException("Cannot enter " + newContext.getMode() + " from "
						+ this.connection.getCliMode());
			}

			newContext.enterContext(this);

			this.contextStack.push(newContext);
		}
	}

	public void toGlobalMode() throws NotConnectedException, UnexpectedResponseException, IOTimeoutException,
			UnexpectedModeException, IOException {
		synchronized (this.contextStack) {
			// Every entry is left, the base GlobalMode included, then the stack restarts with one
			// GlobalMode entry.
			while (!this.contextStack.isEmpty()) {
				ContextMode mode = this.contextStack.pop();

				mode.leaveContext(this);
			}
			resetContext();
		}
	}

	public ContextMode getCurrentContext() {
		synchronized (this.contextStack) {
			return this.contextStack.peek();
		}
	}

	public DeviceCli getConnection() {
		return this.connection;
	}

	private void cancelTimer() {
		// Does nothing when the timer is disabled; the same holds for scheduleTimer.
		if (!this.useTimer) {
			return;
		}

		synchronized (this.timerManagementLock) {
			if (this.timerIsScheduled) {
				this.connectionTimerTask.cancel();
				this.timerIsScheduled = false;
			}
		}
	}

	private void scheduleTimer() {
		if (!this.useTimer) {
			return;
		}

		synchronized (this.timerManagementLock) {
			// A new task is made each time, because a TimerTask cannot be scheduled twice. After
			// close has cancelled the Timer, schedule throws IllegalStateException, and
			// AsyncMessageListener catches it.
			this.connectionTimerTask = new ConnectionTimerTask();
			this.connectionTimer.schedule(this.connectionTimerTask, connectionTimeout);
			this.timerIsScheduled = true;
		}
	}

	private void resetContext() {
		synchronized (this.contextStack) {
			this.contextStack.clear();
			this.contextStack.add(new GlobalMode());
		}
	}

	/**
	 * Compares the top of the stack with the mode the CLI reports, using the OS-specific mode on
	 * NX-OS. On a mismatch the device is sent back to global mode and the stack is reset, rather
	 * than trying to repair individual modes.
	 */
	private void synchronizeCliMode() throws IOTimeoutException, UnexpectedModeException, UnexpectedResponseException,
			IncompatibleCliException, IOException, AuthenticationException {
		synchronized (this.contextStack) {
			// check if modes are the same
			CliModes expectedMode = contextStack.peek().getMode();
			// on NX-OS the expected mode depends on the OS type
			if (this.connection.getOsType() == CiscoOsType.NX_OS) {
				expectedMode = contextStack.peek().getMode(this.connection.getOsType());
			}
			CliModes actualMode = this.connection.getCliMode();
			if (!actualMode.equals(expectedMode)) {
				// we go back to global and update the mode stack
				this.connection.toGlobalMode();
				resetContext();
			}
		}

	}

	private class ConnectionTimerTask extends TimerTask {
		private ConnectionTimerTask() {
		}

		public void run() {
			// If a message holds the permit, the task does nothing. The next scheduleTimer call
			// plans a new task.
			if (!ManagedConnectionImpl.this.messageInProgress.tryAcquire())
				return;
			try {
				ManagedConnectionImpl.this.close();
			} catch (Exception ex) {
				ManagedConnectionImpl.LOGGER.warn("Exception on close", ex);
			} finally {
				ManagedConnectionImpl.this.messageInProgress.release();
			}
		}
	}

	private class AsyncMessageListener implements AsyncMessageEventListener {
		private AsyncMessageListener() {
		}

		/**
		 * Only the three terminal events restart the timer and return the permit; NEW_RX_DATA
		 * passes through. The permit is released even when the timer cannot be rescheduled.
		 */
		public void asyncMessageEvent(AsyncMessageEvent event) {
			switch (event.getType()) {
				case COMMAND_COMPLETED:
				case RX_TIMEOUT:
				case ERROR:
					try {
						ManagedConnectionImpl.this.scheduleTimer();
					} catch (IllegalStateException ise) {
						ManagedConnectionImpl.LOGGER.warn("Idle timer not rescheduled", ise);
					} finally {
						ManagedConnectionImpl.this.messageInProgress.release();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * This and the remaining methods forward directly to the wrapped DeviceCli.
	 */
	@Override
	public void cancelOperation() throws IOException {
		this.connection.cancelOperation();
	}

	@Override
	public String gracefulReadCancel() throws IOException {
		return this.connection.gracefulReadCancel();
	}

	@Override
	public void setOsType(CiscoOsType type) {
		this.connection.setOsType(type);
	}

	@Override
	public CiscoOsType getOsType() {
		return this.connection.getOsType();
	}

	@Override
	public void addCliLogger(CliLogger cliLogger) {
		this.connection.addCliLogger(cliLogger);
	}

	@Override
	public void removeCliLogger(CliLogger cliLogger) {
		this.connection.removeCliLogger(cliLogger);
	}
}
