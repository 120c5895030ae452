/*
 * Shows an empty device view. When the request asks for it, the device cache is cleared first. An
 * empty event carrying the request's message goes to model subscribers. The selected interface map
 * is then resolved and sent with an empty flow segment batch, so the topology redraws with
 * interfaces but no flows. Both events are skipped once the command is canceled, and the method
 * returns null.
 */
package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFBasicCacheTypeKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheType;
import com.melritix.lanet.client.core.netflow.model.cache.NFCacheTypeKey;
import com.melritix.lanet.client.core.topology.netflow.event.NetflowDeviceTopologySegmentEvent;
import com.melritix.lanet.client.core.topology.netflow.model.FlowSegmentBatchImpl;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegmentBatch;
import com.melritix.lanet.remote.netflow.dto.device.NFGrabCommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFSelectedInterfacesResult;
import com.melritix.lanet.remote.netflow.request.NFGetSelectedInterfacesRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceViewEmptyRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceViewEmptyCommand extends NFDeviceCommand<NFDeviceViewEmptyRequest> {
    
    private static final Logger LOGGER = LogManager.getLogger();

    public NFDeviceViewEmptyCommand(NFDeviceController deviceController,
            NFModel model, NFDeviceViewEmptyRequest request,
            NFService nfService, NFServiceAsync nfServiceAsync) {
        super(deviceController, model, request, nfService, nfServiceAsync);
    }
    
    @Override
    public NFGrabCommandResult execute(){
        NFDeviceViewEmptyRequest request = getRequest();
        // The caller sets this flag. The refresh command's final error request passes true, while
        // each per-error request in getGrabErrorRefreshResult passes false.
        if(request.shouldClearCache()) {
            // update the model with empty information for proper rendering update
            LOGGER.debug("Clearing the cache.");
            // Only the DEVICE cache type is cleared; other cache types stay untouched.
            NFCacheTypeKey cacheTypeKey = new NFBasicCacheTypeKey(NFCacheType.DEVICE);
            getModel().clearCache(cacheTypeKey);
        } else {
            LOGGER.debug("Not clearing the cache.");
        }
        NFEmptyEvent event = new NFEmptyEvent(getClass().getName(), request.getMessage());
        if(!isCanceled()) {
            getController().updateModelSubscribers(event);
        }
        
        // The interface lookup still runs after a cancel, because only the event publishing checks
        // isCanceled().
        InterfaceInfoMap interfaceInfoMap = executeRetriveSelectedInterfaceInfoMap(request.getTime());
        
        // update the topology with empty info for proper rendering update
        FlowSegmentBatch flowSegmentBatch = FlowSegmentBatchImpl.newInstance();
        if(!isCanceled()) {
            getController().updateModelSubscribers(new NetflowDeviceTopologySegmentEvent(getClass().getName(), getExecutionId().getId(), interfaceInfoMap, flowSegmentBatch));
        }
        return null;
    }
    
    /**
     * Returns the map already carried by the request when there is one, and avoids a remote call.
     * Otherwise it asks the remote service for the selected interfaces of the request's device at
     * queryTime. If that result reports an error, the empty map is returned, so the topology event
     * always gets a non-null map.
     */
    private InterfaceInfoMap executeRetriveSelectedInterfaceInfoMap(long queryTime) {
        NFDeviceViewEmptyRequest grabRequest = getRequest(); 
        //check first if we already have the data we need
        if (grabRequest.hasSelectedInterfaceMap()) {
            return grabRequest.getSelectedInterfaceMap();
        }
        InterfaceInfoMap interfaceInfoMap = InterfaceInfoMap.getEmptyInstance();
        NFGetSelectedInterfacesRequest request = new NFGetSelectedInterfacesRequest(
                getClass().getName(), NFCommands.GET_SELECTED_INTERFACES, queryTime, grabRequest.getDeviceInfoRequestParameters().getDeviceSerial());
        // The cast relies on the remote call answering a GET_SELECTED_INTERFACES request with an
        // NFSelectedInterfacesResult.
        NFSelectedInterfacesResult result = (NFSelectedInterfacesResult) getRemote(request);
        if (!result.isError()) {
            interfaceInfoMap = result.getInterfaceInfoMap();
        }
        return interfaceInfoMap;
    }
}
