/*
 * Marks the top-N keys listed in the request for one interface and direction, under the
 * aggregation type currently set on the interface state rather than one carried by the request,
 * then releases the interface state.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceTopNRequest;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

public class NFRemoveAllTopNKeysCommand extends NFInterfaceCommand<NFInterfaceTopNRequest> {

    public NFRemoveAllTopNKeysCommand(
            final NFInterfaceController controller,
            final NFModel model,
            final NFInterfaceTopNRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {

        NFModel model = getModel();
        NFInterfaceTopNRequest interfaceRequest = getRequest();
        String interfaceName = interfaceRequest.getInterfaceName();
        NFFlowInterface direction = interfaceRequest.getFilterDirection();

        NFInterfaceState interfaceState = model.getInterfaceState(getController().getDeviceSerial(), interfaceName);
        AggregatorBitRateAggregationType aggregateType = interfaceState.getCurrentAggregationType();
        // Nothing is marked when the state holds no top-N entry for that type and direction; the
        // interface state is released in both cases.
        if (interfaceState.hasTopN(aggregateType, direction)) {
            interfaceState.markTopN(aggregateType, direction, interfaceRequest.getTopNKeys());
        }
        model.releaseInterfaceState();
        return null;
    }
}
