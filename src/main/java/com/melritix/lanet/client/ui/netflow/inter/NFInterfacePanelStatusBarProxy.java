/*
 * Keeps the NetFlow interface view's status bar text in step with model and view events for one
 * device interface. Flow results are paired by interval start time: the first result for a newer
 * interval only records its direction and entry count. A later result with the same start time
 * builds a message that combines both directions. That text is cached in two volatile strings,
 * which getStatusMessage combines with the controller's paused state, and each change is pushed to
 * the status message manager under the interface-view source. View events either clear that cache
 * or show a one-off message followed by the cached data text.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFControllerType;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceCacheEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceEvent;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceUpdateStateEvent;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceInitialCachedValue;
import com.melritix.lanet.client.core.netflow.status.NFDeviceStatusMessageUtils;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFStatusBarEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfacePanelStatusBarProxy implements ModelSubscriber,
		ViewSubscriber {

	private final ClientServices services;
	private final DeviceSerial deviceSerial;
	private final String interfaceName;
	private final NFInterfaceController controller;
	private static final Logger LOGGER = LogManager.getLogger();

	// Cached status message components
	private volatile int previousBeanSize;
	/**
	 * Direction and entry count (previousBeanSize) of the first result seen for the interval in
	 * previousStartTime; they fill in the other direction when that direction's result arrives.
	 */
	private volatile NFFlowInterface previousFilterDirection;
	/**
	 * Starts at 0, so the first result with a positive start time is stored rather than reported;
	 * results with an older start time than this are ignored.
	 */
	private volatile long previousStartTime;
	/**
	 * An empty string means no data text yet; processNetflowStatusBarEvent tests for it before
	 * appending previous data.
	 */
	private volatile String lastDataString = "";
	private volatile String lastDataAndPollerErrorString = "";

	public NFInterfacePanelStatusBarProxy(ClientServices services,
			DeviceSerial deviceSerial, String interfaceName) {
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(deviceSerial);
		ValidationUtils.checkEmptyString(interfaceName);
		this.services = services;
		this.deviceSerial = deviceSerial;
		this.interfaceName = interfaceName;
		this.controller = (NFInterfaceController) this.services
				.getNFControllerMediator().getController(
						NFControllerType.INTERFACE, deviceSerial);
		// Publishes a message at once, before any event arrives, built from the paused state and
		// the still-empty cached text.
		setStatusMessage(getStatusMessage());
	}

	/**
	 * Recomputed on every call, so the paused state is read from the controller each time rather
	 * than cached.
	 */
	private String getStatusMessage() {
		return NFDeviceStatusMessageUtils.getStatusMessage(this.services,
				this.deviceSerial,
				NFStatusStateUtils.isRefreshingPaused(this.controller, interfaceName),
				this.lastDataAndPollerErrorString);
	}

	private void clearStatusCache() {
		lastDataString = "";
		lastDataAndPollerErrorString = "";
	}

	@Override
	public void update(ModelEvent event) {
		if (event instanceof NFInterfaceEvent) {
			processNetflowInterfaceEvent((NFInterfaceEvent) event);
		} else if (event instanceof NFInterfaceCacheEvent) {
			NFInterfaceCacheEvent cacheEvent = (NFInterfaceCacheEvent) event;
			// An empty cache produces no update, which also keeps createLatestInterfaceEvent's
			// precondition that the list holds at least one value.
			if (cacheEvent.getCachedValues().size() > 0) {
				NFInterfaceEvent latestEvent = createLatestInterfaceEvent(cacheEvent);
				processNetflowInterfaceEvent(latestEvent);
			}
		} else if (event instanceof NFInterfaceUpdateStateEvent) {
			NFInterfaceUpdateStateEvent updateStateEvent = (NFInterfaceUpdateStateEvent) event;
			// Only a change in the polling-paused flag refreshes the message; other state changes
			// leave the status bar as it is.
			if (updateStateEvent.getPreviousState().isPollingPaused() != updateStateEvent
					.getNewState().isPollingPaused()) {
				setStatusMessage(getStatusMessage());
			}
		}
	}

	/**
	 * Builds an event from the last cached value only, counting until the index reaches size - 1;
	 * with three values it returns on the third pass. The aggregation type passed is always
	 * DESTINATION_IP_ADDRESS, and an empty list reaches the throw.
	 */
	private NFInterfaceEvent createLatestInterfaceEvent(
			NFInterfaceCacheEvent cacheEvent) {
		int count = 0;
		List<NFInterfaceInitialCachedValue> cachedValues = cacheEvent
				.getCachedValues();
		for (NFInterfaceInitialCachedValue value : cachedValues) {
			if (count == cachedValues.size() - 1) {
				NFInterfaceEvent interfaceEvent = new NFInterfaceEvent(this,
						value.getTaskReturn(), value.getBeans(),
						cacheEvent.getInterfaceName(),
						cacheEvent.getFilterDirection(),
						AggregatorBitRateAggregationType.DESTINATION_IP_ADDRESS);

				return interfaceEvent;
			}
			count++;
		}
		throw new IllegalArgumentException(
				"An interface event could not be created: " + cachedValues.size() + " entries");
	}

	private void processNetflowInterfaceEvent(
			NFInterfaceEvent netflowInterfaceEvent) {
		if (netflowInterfaceEvent.isFilling()) {
			// No status bar messages for "fill" events
			return;
		}

		// A result without a task return resets the cached text, so the status bar drops any
		// earlier interval summary.
		if (netflowInterfaceEvent.getTaskReturn() == null) {
			clearStatusCache();
			setStatusMessage(getStatusMessage());
			return;
		}

		final boolean isPaused = NFStatusStateUtils.isRefreshingPaused(
				this.controller, netflowInterfaceEvent.getInterfaceName());
		// hasData, isPreviousInterval and pollingError are fixed here; only hasFlows, the source,
		// the times and the paused state vary per event.
		boolean hasData = true;
		boolean hasFlows = netflowInterfaceEvent.getTaskReturn().getAggregatedData().size() > 0;
		boolean isPreviousInterval = false;
		NetFlowSource flowSource = netflowInterfaceEvent.getTaskReturn().getNetFlowSource();
		String pollingError = null;
		long startTime = netflowInterfaceEvent.getTaskReturn().getStartTime();
		long endTime = netflowInterfaceEvent.getTaskReturn().getEndTime();
		SdfConfigManager configManager = this.services.getSdfConfigManager();
		// Without a config manager the device counts as monitor-only, so non-MIB data is labelled
		// flow rather than collector data.
		boolean isMonitorOnlyDevice = true;
		if (configManager != null){
			 isMonitorOnlyDevice = configManager
						.isMonitorOnlyDevice(this.deviceSerial);
		}
		NFInterfaceTaskReturn taskReturn = netflowInterfaceEvent.getTaskReturn();

		// A later result for the recorded interval is combined with the stored one. Example: an
		// INPUT result with 12 beans at start T is stored; an OUTPUT result with 7 beans at T
		// yields "12 input, 7 output ports." under PORT aggregation. Two results in the same
		// direction report the other side as 0, and the stored values are not replaced here.
		if (taskReturn.getStartTime() == previousStartTime) {
			int inputBeansSize = 0;
			int outputBeansSize = 0;

			if (netflowInterfaceEvent.getFilterDirection() == NFFlowInterface.INPUT) {
				inputBeansSize = netflowInterfaceEvent.getBeans().size();
			} else if (previousFilterDirection == NFFlowInterface.INPUT) {
				inputBeansSize = previousBeanSize;
			}

			if (netflowInterfaceEvent.getFilterDirection() == NFFlowInterface.OUTPUT) {
				outputBeansSize = netflowInterfaceEvent.getBeans().size();
			} else if (previousFilterDirection == NFFlowInterface.OUTPUT) {
				outputBeansSize = previousBeanSize;
			}
			String entriesName = "";
			// Aggregation types other than these four leave the noun empty, giving text such as
			// "12 input, 7 output .".
			switch (taskReturn.getAggregationType()) {
			case PORT:
				entriesName = "ports";
				break;
			case DSCP:
				entriesName = "DSCPs";
				break;
			case SOURCE_IP_ADDRESS:
				entriesName = "source IPs";
				break;
			case DESTINATION_IP_ADDRESS:
				entriesName = "destination IPs";
				break;
			default:
				break;
			}

			StringBuilder dataStringMsg = new StringBuilder();
			if (NetFlowSource.MIB == flowSource) {
				dataStringMsg.append("MIB");
			} else if (isMonitorOnlyDevice) {
				dataStringMsg.append("flow");
			} else {
				dataStringMsg.append("collector");
			}
			dataStringMsg.append(" data for ");
			dataStringMsg.append(NFResources.getFormattedDateTimeRange(
					startTime, endTime));
			dataStringMsg.append(":  ");
			String dataString = inputBeansSize + " input, " + outputBeansSize
					+ " output " + entriesName + ".";
			dataStringMsg.append(dataString);

			// lastDataString keeps the bare data text for reuse by status bar events, while the
			// combined string built from it is what getStatusMessage shows.
			lastDataString = dataStringMsg.toString();
			lastDataAndPollerErrorString = NFDeviceStatusMessageUtils
					.getDataAndPollerErrorStatusMessage(this.services,
							this.deviceSerial, hasData, hasFlows, flowSource,
							isPreviousInterval, startTime, endTime,
							pollingError, isPaused, lastDataString);
			setStatusMessage(getStatusMessage());
		} else if (taskReturn.getStartTime() > previousStartTime) {
			previousBeanSize = netflowInterfaceEvent.getBeans().size();
			previousFilterDirection = netflowInterfaceEvent.getFilterDirection();
			previousStartTime = netflowInterfaceEvent.getTaskReturn().getStartTime();
		}
	}

	private void setStatusMessage(String statusMessage) {
		this.services.getStatusMessageManager().setStatusMessage(
				StatusMessageSource.NETFLOW_INTERFACE_VIEW, statusMessage);
	}

	@Override
	public void update(ViewEvent event) {
		if (event instanceof NFStatusBarEvent) {
			processNetflowStatusBarEvent((NFStatusBarEvent) event);
		} else if (event instanceof NFViewEventable) {
			NFViewEventable netflowEvent = (NFViewEventable) event;
			// Clearing the display or switching chart type empties the cache, so later status bar
			// messages no longer append a "Showing previous" suffix.
			switch (netflowEvent.getType()) {
			case INTERFACE_CLEAR_DISPLAY:
			case INTERFACE_SWITCH_CHART_TYPE:
				clearStatusCache();
				setStatusMessage(getStatusMessage());
				break;
			default:
				break;
			}
		}
	}

	private void processNetflowStatusBarEvent(NFStatusBarEvent event) {
		if (event.getType() == NFViewEvents.STATUS_BAR_MESSAGE) {
			StringBuilder statusMessage = new StringBuilder();
			statusMessage.append(event.getMessage());
			// Example: "Polling failed" becomes "Polling failed.  Showing previous MIB data for
			// ..." when cached text exists. The result goes straight to the status bar and is not
			// stored, so the next refresh replaces it.
			if (!event.getMessage().endsWith(".")) {
				statusMessage.append(".");
			}
			boolean hasPreviousData = !"".equals(this.lastDataString);
			if (hasPreviousData) {
				statusMessage.append("  Showing previous ").append(
						this.lastDataString);
			}
			setStatusMessage(statusMessage.toString());
		}
	}
}
