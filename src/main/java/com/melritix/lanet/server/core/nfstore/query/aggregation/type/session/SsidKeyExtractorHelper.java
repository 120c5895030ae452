/*
 * Builds the SSID extractor used for session keys. setServices asks the node distribution service
 * for the wireless SSID options records of the devices and end time in the given scope. It then
 * wraps that result in an extractor that reads a record's SSID or maps it through those options.
 * When the service is null or the query throws, the extractor is still built, from an empty
 * result. Until setServices completes, hasExtractor is false and getExtractor returns null.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.PortableExtractor;
import com.melritix.lanet.commons.remote.netflow.dto.device.FlowOptionsDevicesQueryResult;
import com.melritix.lanet.server.core.tech.flow.filter.OptionsQueryScope;
import com.melritix.lanet.server.core.tech.netflow.job.device.FlowOptionsDevicesQueryCancellable;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.flow.NodeFlowOptionsDevicesQueryTaskRequest;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SsidKeyExtractorHelper implements SsidKeyExtractorServiceSetter, Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The one options type requested, looked up by its name in the default type manager.
     */
    private static final Set<FlowOptionsType> WIRELESS_SSID_FLOW_OPTIONS_TYPE_SET =
            Collections.singleton(FlowOptionsTypeManager.DEFAULT_INSTANCE.getFlowOptionsType("Wireless SSID ID to SSID"));

    // fields
    protected PortableExtractor<DataRecord, String> ssidExtractor;

    @Override
    public void setServices(
            OptionsQueryScope optionsQueryScope,
            ServerNodeDistributionService serverNodeDistributionService) {

        ValidationUtils.checkNull(optionsQueryScope);


        // Starting from the empty result means a skipped or failed query still yields an extractor
        // below.
        FlowOptionsDevicesQueryResult optionsDevicesQueryResult = FlowOptionsDevicesQueryResult.EMPTY_INSTANCE;

        if (serverNodeDistributionService != null) {
            try {
                NodeFlowOptionsDevicesQueryTaskRequest request = new
                        NodeFlowOptionsDevicesQueryTaskRequest(
                        optionsQueryScope.getEndTimeMillis(),
                        optionsQueryScope.getDeviceSerials(),
                        WIRELESS_SSID_FLOW_OPTIONS_TYPE_SET);

                optionsDevicesQueryResult = new FlowOptionsDevicesQueryCancellable(
                        request,
                        serverNodeDistributionService)
                        .call();
            } catch (Exception e) {
                // Any failure of the query is logged and the empty result is kept.
                LOGGER.warn("Exception while querying for wireless options records", e);
            }
        } else {
            LOGGER.warn("setSettings() called with null serverNodeDistributionService");
        }


        ssidExtractor = DataRecordExtractors.extractWirelessSsidOrMappedSsid(optionsDevicesQueryResult);

    }



    /**
     * False only before setServices has run, since setServices always assigns the extractor once
     * its scope check passes.
     */
    public boolean hasExtractor() {
        return ssidExtractor != null;
    }

    public PortableExtractor<DataRecord, String> getExtractor() {
        return ssidExtractor;
    }
}
