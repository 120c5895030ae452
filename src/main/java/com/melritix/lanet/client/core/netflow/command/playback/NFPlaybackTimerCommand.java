/*
 * Runs a repeating playback data grab on a single-thread executor of its own. The constructor
 * creates that executor, naming its threads after this class and the device system name. execute
 * wraps one grab in a hand-written RunnableFuture and schedules it at a fixed rate. Each run
 * computes a query time one polling interval past the current playback time and sends a refresh
 * request synchronously through the controller. cancel stops the schedule by shutting the executor
 * down.
 */
package com.melritix.lanet.client.core.netflow.command.playback;

import com.melritix.commons.concurrent.SequentialNameThreadFactory;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.command.report.NFPlaybackCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackTimerRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.StrictSingleScheduledTaskExecutor;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NFPlaybackTimerCommand extends NFPlaybackCommand<NFPlaybackTimerRequest> {

	/**
	 * Created once per command in the constructor and shut down by cancel, so every scheduled run
	 * of this command shares this one executor.
	 */
	private final StrictSingleScheduledTaskExecutor executor;
	private final NFViewSettingsManager nfViewSettingsManager;

	public NFPlaybackTimerCommand(NFPlaybackController controller, NFModel clientModel, NFPlaybackTimerRequest request) {
		super(controller, clientModel, request);
		nfViewSettingsManager = clientModel.getClientServices().getNFViewSettingsManager();

		// The base thread name joins the class simple name and the device system name with a
		// hyphen; for system name "core1" this gives "NFPlaybackTimerCommand-core1".
		final String baseThreadName = this.getClass().getSimpleName() + "-" + request.getDeviceInfoRequestParameters().getDeviceSystemName();
		final SequentialNameThreadFactory threadFactory = new SequentialNameThreadFactory(baseThreadName);
		executor = StrictSingleScheduledTaskExecutor.newInstance(threadFactory);
	}

	@Override
	public CommandResult execute() {

		final NFPlaybackTimerRequest playbackTimerRequest = this.getRequest();
		final NFPlaybackController playbackController = getController();

		// The task is its own RunnableFuture, and the executor runs the same instance again and
		// again. Its flags are volatile because the executor thread writes them and caller threads
		// read them through cancel, isDone and get.
		final RunnableFuture<Void> task = new RunnableFuture<Void>() {
			private volatile boolean isCanceled = false;
			private volatile boolean isDone = false;
			private volatile boolean isRunning = false;
			private volatile NFCommandId commandId = null;

			@Override
			public void run() {
				// The flags are reset at the start of each run because the same instance is reused
				// by the fixed-rate schedule; otherwise a done flag from the previous run would
				// stay set.
				isCanceled = false;
				isDone = false;
				commandId = null;

				// The next position is read from the shared playback state; with a current time of
				// 1000 and a polling interval of 60000, queryTime is 61000.
				long queryTime = playbackController.getHistoricalPlaybackState().getCurrentPlaybackTime()
						+ playbackController.getHistoricalPlaybackState().getPollingInterval();

				DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(playbackController.getDeviceSerial(), playbackController.getDeviceSerial().getSerialString());
				final NFPlaybackViewRefreshRequest request = new NFPlaybackViewRefreshRequest(NFPlaybackTimerCommand.class.toString(), NFCommands.PLAYBACK_GRAB_DATA, params, nfViewSettingsManager.getViewSettings(NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK)), queryTime,
						playbackController.getHistoricalPlaybackState().getPollingInterval());
				// executeSync blocks until the refresh finishes, so isDone becomes true only after
				// the grab returns; if the call throws, isDone stays false.
				playbackController.executeSync(request);
				isDone = true;
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				isCanceled = true;

				// The controller is asked to cancel commandId only when interruption is allowed,
				// the task reports itself running and it is not yet done.
				if ((mayInterruptIfRunning == true) && (isRunning == true) && (isDone() == false)) {
					getController().cancelCommand(commandId);
				}

				// Whatever branch was taken, the task then reports itself cancelled and done, and
				// the call always returns true.
				isRunning = false;
				isCanceled = true;
				isDone = true;

				return true;
			}

			@Override
			public boolean isCancelled() {
				return isCanceled;
			}

			@Override
			public boolean isDone() {
				return isDone;
			}

			@Override
			public Void get() throws InterruptedException, ExecutionException {
				// A task that is neither running, cancelled nor done is run at once on the
				// caller's thread, so get blocks for the whole grab.
				final boolean isTaskStillInQueue = ((isRunning == false) && (isCanceled == false) && (isDone == false));
				if (isTaskStillInQueue == true) {
					run();
				}
				// Polls every 100 ms while the task is running and not cancelled or done; get
				// always returns null.
				while ((isRunning == true) && (isCanceled == false) && (isDone == false)) {
					Thread.sleep(100);
				}
				return null;
			}

			@Override
			public Void get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				throw new UnsupportedOperationException("Not supported yet.");
			}
		};

		// The first run starts with no delay, then repeats every getDelayTime() milliseconds; a
		// delay of 2000 gives runs near 0, 2000 and 4000 ms.
		executor.scheduleAtFixedRate(task, 0, playbackTimerRequest.getDelayTime(), TimeUnit.MILLISECONDS, false);

		return null;
	}

	@Override
	public void cancel() {
		// Stops the schedule by calling shutdownNow on the executor instead of calling the task's
		// own cancel method.
		executor.shutdownNow();
	}
}
