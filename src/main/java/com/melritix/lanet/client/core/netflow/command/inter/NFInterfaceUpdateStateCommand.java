/*
 * Applies a change to one interface's state: pause flag, aggregation type and top-N marks. It
 * snapshots the state before and after, pauses or resumes expiration of the input and output
 * caches for the new aggregation type along with polling, and publishes both snapshots in one
 * event to model subscribers before releasing the interface state.
 */
package com.melritix.lanet.client.core.netflow.command.inter;

import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceUpdateStateEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceCacheModel;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceState;
import com.melritix.lanet.client.core.netflow.model.inter.NFInterfaceStateSnapshot;
import com.melritix.lanet.client.core.netflow.request.inter.NFInterfaceUpdateStateRequest;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.ArrayList;
import java.util.List;

public class NFInterfaceUpdateStateCommand extends NFInterfaceCommand<NFInterfaceUpdateStateRequest> {

    public NFInterfaceUpdateStateCommand(
            final NFInterfaceController controller,
            final NFModel model,
            final NFInterfaceUpdateStateRequest request) {
        super(controller, model, request);
    }

    @Override
    public CommandResult execute() {
        DeviceSerial serial = getController().getDeviceSerial();
        NFInterfaceUpdateStateRequest request = getRequest();
        NFModel model = getModel();
        String interfaceName = request.getInterfaceName();
        NFInterfaceStateBean bean = request.getBean();
        NFInterfaceState interfaceState = model.getInterfaceState(serial, interfaceName);
        // The previous snapshot must be taken before any setter runs, otherwise both snapshots
        // would show the new state.
        NFInterfaceStateSnapshot previousState = new NFInterfaceStateSnapshot(model.getClientServices().getTimeService(), interfaceState);

        interfaceState.setPollingPaused(bean.isPollingPaused());
        interfaceState.setAggregateType(bean.getAggregateType());
        // Marking uses the aggregation type and direction from the request, after the new type has
        // been set on the state.
        markTopNKeys(interfaceState);

        // Pause or resume expiration of the input and output caches along with polling

        NFCacheTypeKey inputCacheKey = model.createInterfaceCacheTypeKey(
                serial, interfaceName, NFFlowInterface.INPUT, bean.getAggregateType()
        );
        // Each cache is changed only if it already exists; a missing one is skipped rather than
        // created.
        if (model.hasCache(inputCacheKey)) {
            NFInterfaceCacheModel inputCacheModel = model.getInterfaceCacheModel(inputCacheKey);
            inputCacheModel.setExpirationPaused(bean.isPollingPaused());
        }

        NFCacheTypeKey outputCacheKey = model.createInterfaceCacheTypeKey(
                serial, interfaceName, NFFlowInterface.OUTPUT, bean.getAggregateType()
        );
        if (model.hasCache(outputCacheKey)) {
            NFInterfaceCacheModel outputCacheModel = model.getInterfaceCacheModel(outputCacheKey);
            outputCacheModel.setExpirationPaused(bean.isPollingPaused());
        }

        NFInterfaceStateSnapshot newState = new NFInterfaceStateSnapshot(model.getClientServices().getTimeService(), interfaceState);

        // The event source is the class name of the request's source object.
        NFInterfaceUpdateStateEvent event = new NFInterfaceUpdateStateEvent(
                request.getSource().getClass().getName(),
                previousState,
                newState
        );
        getController().updateModelSubscribers(event);
        model.releaseInterfaceState();
        return null;
    }

    /**
     * Compares the interface's current top-N keys with the keys in the request: old keys still
     * present are unmarked, old keys missing are marked. Example: old [a, b, c] and new [b, d]
     * mark a and c and unmark b; d is not in the old list, so it is neither marked nor unmarked
     * here.
     */
    private void markTopNKeys(NFInterfaceState interfaceState) {
        NFInterfaceUpdateStateRequest request = getRequest();
        AggregatorBitRateAggregationType aggregate = request.getBean().getAggregateType();
        NFFlowInterface direction = request.getDirection();
        // Both lists are searched or iterated, so neither may be null; an empty old list leaves
        // nothing to mark or unmark.
        List<String> oldKeys = interfaceState.getTopNKeys(aggregate, direction);
        List<String> newKeys = request.getBean().getTopNKeys();

        List<String> keysToUnMark = new ArrayList<>();
        List<String> keysToMark = new ArrayList<>();
        for (String oldKey : oldKeys) {
            if (newKeys.contains(oldKey)) {
                keysToUnMark.add(oldKey);
            } else {
                keysToMark.add(oldKey);
            }
        }
        interfaceState.markTopN(aggregate, direction, keysToMark);
        interfaceState.unMarkTopN(aggregate, direction, keysToUnMark);
    }
}
