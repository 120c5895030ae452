/*
 * Stores a device's historical playback state in the model, keyed by the device serial carried
 * inside that state, and logs the state at debug level. It reports itself as not a background
 * task, returns no result, and has nothing to undo or cancel.
 */
package com.melritix.lanet.client.core.netflow.command.playback;

import com.melritix.lanet.client.core.netflow.command.report.NFPlaybackCommand;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.request.playback.NFHistoricalPlaybackUpdateStateRequest;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFHistoricalPlaybackUpdateStateCommand
    extends NFPlaybackCommand<NFHistoricalPlaybackUpdateStateRequest> {

  private static final Logger LOGGER = LogManager.getLogger();

  public NFHistoricalPlaybackUpdateStateCommand(NFPlaybackController controller,
                                                NFModel model,
                                                NFHistoricalPlaybackUpdateStateRequest request) {
    super(controller, model, request);
  }

  /**
   * Any exception from reading the state or updating the model is logged and swallowed, so the
   * command returns null whether or not the state was stored.
   */
  @Override
  public CommandResult execute() {
    NFHistoricalPlaybackUpdateStateRequest request = getRequest();
    NFModel model = getModel();
    try {
      model.setPlaybackState(request.getState().getDeviceSerial(), request.getState());
      // The message is built in a supplier lambda, so the date formatting and string joins run
      // only when debug logging is enabled. The current playback time is wrapped in a Date, which
      // treats it as epoch milliseconds.
      LOGGER.debug(() -> "\nDevice: " + request.getState().getDeviceSerial() +
          "\nTime Range: " + NFResources.getFormattedDateTimeRange(request.getState().getStartTime(),
          request.getState().getEndTime()) +
          "\nCurrent Time: " + NFResources.getFormattedDateTime(new Date(request.getState().getCurrentPlaybackTime())) +
          "\nPolling Interval: " + request.getState().getPollingInterval() +
          "\nFrame Rate: " + request.getState().getFrameRate() +
          "\nDelay Between Frames: " + request.getState().getDelayBetweenFrames() +
          "\nIs Playing: " + request.getState().isPlaying());
    } catch (Exception e) {
      LOGGER.error("", e);
    }
    return null;
  }

  /**
   * Tells the executor that this state update is not a background task.
   */
  @Override
  public boolean isBackgroundTask() {
    return false;
  }

  @Override
  public void undo() {
    // no-op
  }

  @Override
  public void cancel() {
    // no-op
  }
}
