/*
 * Switches one interface's NetFlow charts to a chart type. It stops the running queries, stores
 * the new aggregate type in the interface state, tells the views to switch, saves the choice and
 * relabels the split button. It then restarts data requests if NetFlow polling is effectively
 * enabled for the device. Each instance is bound to one chart type, which also becomes the
 * action's name.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFInterfaceChartEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.inter.listener.NFInterfaceFillChartListener;
import com.melritix.lanet.client.ui.netflow.util.NFViewUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.remote.netflow.request.NFBatchRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

public class NFInterfaceChartTypeAction extends AbstractAction {
	private final ClientServices services;
	private final ClientPreferences preferences;
	private final SdfConfigManager configManager;
	private final NFInterfaceController controller;
	private final String interfaceName;
	private final JideSplitButton button;
	private final NetFlowChartType chartType;
	private final NFInterfaceFillChartListener fillListener;

	/**
	 * Every argument is passed to ValidationUtils.checkNull before use; the preferences and the
	 * config manager are taken from services.
	 */
	public NFInterfaceChartTypeAction(ClientServices services, NFInterfaceController controller, String interfaceName, JideSplitButton button, NetFlowChartType chartType,
									  NFInterfaceFillChartListener fillListener) {
		super(chartType.toString());
		ValidationUtils.checkNull(services);
		ValidationUtils.checkNull(controller);
		ValidationUtils.checkNull(interfaceName);
		ValidationUtils.checkNull(button);
		ValidationUtils.checkNull(chartType);
		ValidationUtils.checkNull(fillListener);
		this.services = services;
		this.preferences = services.getClientPreferences();
		this.configManager = services.getSdfConfigManager();
		this.controller = controller;
		this.interfaceName = interfaceName;
		this.button = button;
		this.chartType = chartType;
		this.fillListener = fillListener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		DeviceSerial serial = controller.getDeviceSerial();
		NFInterfaceQueryHandler queryHandler = new NFInterfaceQueryHandler(services.getTimeService(), getClass().getName(), serial, interfaceName);
		// Queries are stopped synchronously and the pending fill is cancelled before the state
		// changes; the requests restarted at the end then follow the new aggregate type.
		controller.executeSync(queryHandler.createStopRequest());
		fillListener.cancelFill();
		NFInterfaceStateBean bean = controller.getInterfaceState(interfaceName);
		// The aggregate type is derived from the chart type and written back through a synchronous
		// update-state request before the views hear of the switch.
		bean.setAggregateType(NFViewUtils.getAggregateType(chartType));
		NFRequest request = new NFInterfaceUpdateStateRequest(this, NFCommands.INTERFACE_UPDATE_STATE, interfaceName, bean);
		controller.executeSync(request);
		controller.updateViewSubscribers(createChartTypeEvent());
		// Stores name(), the enum constant's identifier, while the button shows toString().
		preferences.putInterfaceStringPreference("nfChartType", controller.getDeviceSerial(), interfaceName, chartType.name());
		button.setText(chartType.toString());
		if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(serial, configManager)) {
			// When polling is paused, only one initial input request and one initial output
			// request go out; otherwise startRequestingData also starts the ongoing requests.
			if (isPollingPaused()) {
				controller.executeAsync(queryHandler.createInitialInputRequest());
				controller.executeAsync(queryHandler.createInitialOutputRequest());
			} else {
				startRequestingData();
			}
		}

	}

	/**
	 * Sends two asynchronous batches, input then output, each with the initial request first and
	 * the ongoing request second. The fresh query handler is built from the same time service,
	 * name, serial and interface as in actionPerformed.
	 */
	private void startRequestingData() {
		DeviceSerial serial = controller.getDeviceSerial();
		NFInterfaceQueryHandler queryHandler = new NFInterfaceQueryHandler(services.getTimeService(), getClass().getName(), serial, interfaceName);
		List<NFRequest> inputRequests = new ArrayList<>();
		inputRequests.add(queryHandler.createInitialInputRequest());
		inputRequests.add(queryHandler.createInputRequest());
		NFRequest inputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, inputRequests);
		controller.executeAsync(inputBatchRequest);
		List<NFRequest> outputRequests = new ArrayList<>();
		outputRequests.add(queryHandler.createInitialOutputRequest());
		outputRequests.add(queryHandler.createOutputRequest());
		NFRequest outputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, outputRequests);
		controller.executeAsync(outputBatchRequest);
	}

	private boolean isPollingPaused() {
		// The pause flag comes from the controller's interface state, not from preferences.
		NFInterfaceStateBean bean = controller.getInterfaceState(interfaceName);
		return bean.isPollingPaused();
	}

	private NFViewEventable createChartTypeEvent() {
		return new NFInterfaceChartEvent(this, NFViewEvents.INTERFACE_SWITCH_CHART_TYPE, chartType);
	}
}
