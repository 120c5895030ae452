/*
 * Unmarks the request's top-N keys for one interface of the controller's device, under the
 * interface's current aggregation type and the request's filter direction. It then releases the
 * model's interface state and returns null.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTopNRequest;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class NFAddAllTopNKeysCommand extends NFInterfaceCommand<NFInterfaceTopNRequest> {

	public NFAddAllTopNKeysCommand(NFInterfaceController controller, NFModel model, NFInterfaceTopNRequest request) {
		super(controller, model, request);
	}

	@Override
	public CommandResult execute() {
		NFInterfaceTopNRequest interfaceRequest = getRequest();

		NFFlowInterface direction = interfaceRequest.getFilterDirection();

		NFModel model = getModel();
		DeviceSerial serial = getController().getDeviceSerial();
		String interfaceName = interfaceRequest.getInterfaceName();
		NFInterfaceState interfaceState = model.getInterfaceState(serial, interfaceName);
		AggregatorBitRateAggregationType aggregateType = interfaceState.getCurrentAggregationType();

		// Unmarking runs only when top-N data already exists for this aggregation type and
		// direction. Either way the interface state is released below.
		if (interfaceState.hasTopN(aggregateType, direction)) {
			interfaceState.unMarkTopN(aggregateType, direction, interfaceRequest.getTopNKeys());
		}

		// Pairs with the getInterfaceState call above, as the fill command does in its finally
		// block.
		model.releaseInterfaceState();
		
		return null;
	}

}
