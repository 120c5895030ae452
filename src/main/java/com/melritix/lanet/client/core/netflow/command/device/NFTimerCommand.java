/*
 * Runs a device view refresh on a fixed-rate schedule. execute() reads the server clock and the
 * device's poll interval, aligns the first run to an interval boundary on the server clock, and
 * converts that moment to the client clock. It then hands one RunnableFuture to a per-command
 * scheduled executor. Each run builds a refresh request for a window that ends one poll interval
 * after a normalized start, then executes a new NFDeviceViewRefreshCommand. The task's run, cancel
 * and get share volatile flags and the in-flight command, and cancel() on the outer command shuts
 * the executor down.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.remote.netflow.request.NFTimerRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewRefreshRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFTimerCommand extends NFDeviceCommand<NFTimerRequest> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Created once per timer command in the constructor; it is the only scheduler of the refresh
	 * task, and cancel() is the only place it is shut down.
	 */
	private final StrictSingleScheduledTaskExecutor executor;
	private final NFViewSettingsManager nfViewSettingsManager;
	private final TimeService timeService;
	private static final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

	public NFTimerCommand(NFDeviceController controller, NFModel model, NFTimerRequest request,
			NFService nfService, NFServiceAsync nfServiceAsync) {
		super(controller, model, request, nfService, nfServiceAsync);

		NFTimerRequest timerRequest = request;

		// Thread names combine the request's serial string and device system name, so a null
		// serial or null device parameters raises a NullPointerException while the command is
		// being built.
		String baseThreadName = "NetflowTimerCommand" + "-" + timerRequest.getSerial().getSerialString() + "-" + timerRequest.getDeviceInfoRequestParameters().getDeviceSystemName();
		SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
		executor = StrictSingleScheduledTaskExecutor.newInstance(threadFactory);
		nfViewSettingsManager = model.getClientServices().getNFViewSettingsManager();
		// This is the server clock; both execute() and every run read it so that refresh windows
		// line up with server time, not with the local machine's time.
		timeService = getModel().getClientServices().getTimeService();
	}

	/**
	 * The body is empty, so none of the Supplier lambdas passed to it are ever evaluated and no
	 * message strings are built.
	 */
	private void logDebuggingMessage(final Supplier<String> message) {
	}

	/**
	 * The flags are volatile because run() executes on the executor thread while cancel(),
	 * isDone() and get() may be called from other threads.
	 */
	private RunnableFuture<Void> createRefreshTask2(final long pollingInterval, final int pollingIntervalInSeconds) {
		RunnableFuture<Void> task = new RunnableFuture<Void>() {
			private volatile boolean isCanceled = false;
			private volatile boolean isRunning = false;
			private volatile boolean isDone = false;
			private volatile NFDeviceViewRefreshCommand command = null;

			//Ensure later run iterations get the correct timing values.
			@Override
			public void run() {
				logDebuggingMessage(() -> "run() invoked");
				// If run() is entered while a previous run is still marked as running, the
				// in-flight refresh command is cancelled first, and then the flags are reset for
				// the new run.
				if (isRunning) {
					logDebuggingMessage(() -> "Canceling already running task");
					cancel(true);
				}
				try {
					isDone = false;
					isCanceled = false;
					isRunning = true;

					// The window starts from the time one interval ago, normalized by
					// getNiceIntervalTime, and its completion is always exactly one
					// pollingInterval later. For example, with a 60000 ms interval, a normalized
					// start T gives a completion time of T + 60000.
					long serverCurrentTime = timeService.getCurrentTimeMillis();
					long normalizedSeverStartTime = NFResources.getNiceIntervalTime(
							serverCurrentTime - pollingInterval,
							pollingIntervalInSeconds);
					long serverCompletionTime = normalizedSeverStartTime + pollingInterval;

					logDebuggingMessage(() -> "serverCurrentTime: " + NFResources.getFormattedDateTime(serverCurrentTime));
					logDebuggingMessage(() -> "Setting Timed Refresh Completion To " + NFResources.getFormattedDateTime(serverCompletionTime));

					// The cast relies on getDeviceViewRefreshRequest returning an
					// NFDeviceViewRefreshRequest. Any ClassCastException is caught by the
					// Throwable handler below, and the run ends without a refresh.
					NFDeviceViewRefreshRequest request = (NFDeviceViewRefreshRequest) NFViewUtils.getDeviceViewRefreshRequest(
							this.getClass().getName(),
							NFViewId.getInstance(NFViewId.Type.DEVICE),
							nfViewSettingsManager,
							getController(),
							serverCurrentTime,
							serverCompletionTime,
							"Warning: Data could not be processed within the polling interval",
							false);

					NFDeviceController controller = NFTimerCommand.this.getController();
					NFModel model = NFTimerCommand.this.getModel();
					NFService nfService = NFTimerCommand.this.getNfService();
					NFServiceAsync nfServiceAsync = NFTimerCommand.this.getNfServiceAsync();

					// The command is stored in the field so that cancel() called from another
					// thread can reach it. run() does not reach finally until execute() returns.
					command = new NFDeviceViewRefreshCommand(controller, model, request, nfService, nfServiceAsync);
					command.execute();
				} catch (Throwable t) {
					LOGGER.error("", t);
				} finally {
					// The command and flags are reset even after a cancel, so isDone is true
					// between runs.
					command = null;
					isRunning = false;
					isDone = true;
					logDebuggingMessage(() -> "run() completed");
				}
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				// A run that has finished sets isDone to true, and the next run() clears it again.
				// Between runs this method therefore returns false and changes nothing.
				if (isDone || isCanceled) {
					return false;
				}
				// The reference is copied to a local variable before the field is cleared, so the
				// command can still be cancelled even if run()'s finally block nulls the field at
				// the same moment.
				final NFDeviceViewRefreshCommand commandReference = command;
				command = null;
				isCanceled = true;
				isRunning = false;
				if (commandReference != null) {
					commandReference.cancel();
				}
				return true;
			}

			@Override
			public boolean isCancelled() {
				return isCanceled;
			}

			@Override
			public boolean isDone() {
				// A cancelled task counts as done even while its run() is still unwinding.
				return isDone || isCanceled;
			}

			@Override
			public Void get() throws InterruptedException, ExecutionException {
				logDebuggingMessage(() -> "get() invoked");
				// If the task is neither running nor done, get() runs it on the caller's thread.
				// Otherwise it polls every 100 ms until the current run finishes. Once a run has
				// completed, get() returns at once.
				if (!isRunning && !isDone()) {
					run();
				}
				while (isRunning && !isDone()) {
					Thread.sleep(100);
				}
				logDebuggingMessage(() -> "get() invocation completed");
				return null;
			}

			@Override
			public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};
		return task;
	}

	@Override
	public CommandResult execute() {
		long serverCurrentTime = timeService.getCurrentTimeMillis();
		long clientCurrentTime = System.currentTimeMillis();

		long pollingInterval = getModel().getPollInterval(getController().getDeviceSerial());
		// The cast applies to pollingInterval before the division. For example, 60000 ms gives 60
		// seconds.
		int pollingIntervalInSeconds = (int) pollingInterval / 1000;

		logDebuggingMessage(() -> "clientCurrentTime: " + NFResources.getFormattedDateTime(new Date(clientCurrentTime)));
		logDebuggingMessage(() -> "serverCurrentTime: " + NFResources.getFormattedDateTime(new Date(serverCurrentTime)));

		Date adjustedServerDate = new Date(NFResources.getNiceIntervalTime(serverCurrentTime, pollingIntervalInSeconds));
		logDebuggingMessage(() -> "adjustedServerDate: " + NFResources.getFormattedDateTime(adjustedServerDate));

		// The server-side offset is moved onto the client clock. For example, with server time
		// 12:00:10.000 and client time 12:00:07.000, a boundary of 12:01:00.000 gives an offset of
		// 50000 ms and a client start of 12:00:57.000.
		Date adjustedStartDate = new Date(clientCurrentTime + (adjustedServerDate.getTime() - serverCurrentTime));
		logDebuggingMessage(() -> "Timer Delay First Execution: " + NFResources.getFormattedDateTime(adjustedStartDate));

		RunnableFuture<Void> task = createRefreshTask2(pollingInterval, pollingIntervalInSeconds);
		executor.scheduleAtFixedRate(
				task,
				adjustedStartDate,
				pollingInterval,
				TimeUnit.MILLISECONDS,
				true);

		// This command produces no result of its own; each scheduled refresh command produces its
		// own results.
		return null;
	}

	@Override
	public boolean isBackgroundTask() {
		return true;
	}

	@Override
	public void cancel() {
		// This stops the schedule through the executor only. The task's own cancel(), and through
		// it the in-flight refresh command's cancel(), is not called here.
		executor.shutdownNow();
	}
}
