/*
 * Runs a scheduled job that builds a historical routing report from its job data map. It narrows
 * the device serials to those the user may see, sends one node distribution request for the
 * request's time window, and merges the neighbor lists from the replies into the result. The
 * report type selects an adjacency-changes event request or an adjacency-neighbors request.
 * execute must finish before getResult returns the report, because the result is kept in an
 * instance field.
 */
package com.melritix.lanet.server.core.tech.routing.historical;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDeviceNeighborsDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingHistoricalDto;
import com.melritix.lanet.commons.remote.dto.routing.historical.RoutingNodeResult;
import com.melritix.lanet.commons.remote.request.RoutingHistoricalRequest;
import com.melritix.lanet.node.distribution.routing.NodeRoutingDistributionService;
import com.melritix.lanet.server.core.node.services.RoutingServerServices;
import com.melritix.lanet.server.core.scheduler.ResultJob;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingAdjacencyRequest;
import com.melritix.lanet.server.core.tech.nodedistro.routing.NodeRoutingEventRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class RoutingHistoricalJob implements ResultJob<RoutingHistoricalDto> {

    private static final Logger LOGGER = LogManager.getLogger();

    private RoutingServerServices services;
    private RoutingHistoricalRequest request;
    private UserDeviceAccess userDeviceAccess;
    /**
     * Result read by getResult; it is null until execute assigns it.
     */
    private RoutingHistoricalDto data;


    /**
     * Does nothing, so a running job cannot be stopped through this call.
     */
    public void interrupt() throws UnableToInterruptJobException {
    }


    public void execute(JobExecutionContext context) throws JobExecutionException {
        LOGGER.info("starting qos historical job");
        long start = System.currentTimeMillis();

        // Must come first: every field read below is set here.
        setJobParameters(context.getJobDetail().getJobDataMap());

        // Missing access gives an empty report without any node query.
        if (userDeviceAccess == null) {
            // no reason to do a query if they have no access
            data = new RoutingHistoricalDto(new ArrayList<>());
            return;
        }

        // Only used when the user has full view access and no serial was requested.
        final SdfConfigManager configManager = services.getConfigManager();
        DeviceSerial grabRequestDeviceSerial = request.getSerial();
        List<DeviceSerial> deviceSerialsForQuery = new ArrayList<>();

        // this is coping with the roles and permissions
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            // Restricted users are limited to this set of viewable serials.
            Set<DeviceSerial> viewDevices = userDeviceAccess.getViewDevices();

            // available devices,  device query param , add query param to list
            if (grabRequestDeviceSerial != null && viewDevices.contains(grabRequestDeviceSerial)) {
                // A requested serial outside the viewable set adds nothing, so the query below
                // still runs but with an empty device list.
                deviceSerialsForQuery.add(grabRequestDeviceSerial);
            } else if (grabRequestDeviceSerial == null) {
                deviceSerialsForQuery.addAll(viewDevices);
                LOGGER.info("userDeviceAccess adding view devices: " + deviceSerialsForQuery.size());
            }
        } else {
            // Full-view users get every configured device when no serial was requested, otherwise
            // just the requested one.
            if (grabRequestDeviceSerial == null) {
                deviceSerialsForQuery.addAll(configManager.getDeviceSerials());
            } else {
                deviceSerialsForQuery.add(grabRequestDeviceSerial);
            }
        }

        // For any report type other than these two, no query runs and data keeps its previous
        // value, null on a fresh instance.
        if(RoutingReportType.ADJACENCY_CHANGES.equals(request.getReportType())) {

            // Each branch gets a fresh request id from the distribution service and passes it with
            // the request.
            UUID requestId =  services.getServerNodeDistributionService().generateRequestId();
            NodeRoutingEventRequest nodeRequest = new NodeRoutingEventRequest(request.getStart(), request.getEnd(), deviceSerialsForQuery);
            Collection<NodeResult> nodeResults = services.getServerNodeDistributionService().process(requestId, nodeRequest);
            processResults(nodeResults);

        } else if (RoutingReportType.ADJACENCY_NEIGHBORS.equals(request.getReportType())) {

            UUID requestId = services.getServerNodeDistributionService().generateRequestId();
            NodeRoutingAdjacencyRequest nodeRequest = new NodeRoutingAdjacencyRequest(request.getStart(), request.getEnd(), deviceSerialsForQuery);

            Collection<NodeResult> nodeResults = services.getServerNodeDistributionService().process(requestId, nodeRequest);
            processResults(nodeResults);
        }


        long end = System.currentTimeMillis();
        LOGGER.info("Routing historical job done");
        // For example, 2500 ms elapsed prints as completed in 2.500s.
        LOGGER.info(String.format("completed in %.3fs", ((end - start) / 1000.0)));
    }

    /**
     * Collects neighbor entries only from RoutingNodeResult replies and skips any other result
     * type. It then hands the combined list to sortAndTruncate before storing it.
     */
    private void processResults(Collection<NodeResult> nodeResults) {
        List<RoutingHistoricalDeviceNeighborsDto> results = new ArrayList<>();

        for (NodeResult nodeResult : nodeResults) {
            if (nodeResult instanceof RoutingNodeResult) {
                results.addAll(((RoutingNodeResult) nodeResult).getNodeResult());
            }
        }
        List<RoutingHistoricalDeviceNeighborsDto> truncatedResults = NodeRoutingDistributionService.sortAndTruncate(results);
        // Overwrites any earlier result, so only the last processed reply set is kept.
        data = new RoutingHistoricalDto(truncatedResults);
    }


    @Override
    public RoutingHistoricalDto getResult() {
        return data;
    }


    /**
     * Missing keys give null fields, because the map returns null for them. A null access ends
     * execute early. Once access is present, services and request must be non-null, or execute
     * fails on their first use. Values of the wrong type fail here with ClassCastException.
     */
    public void setJobParameters(JobDataMap dataMap) {
        this.services = (RoutingServerServices) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        this.request = (RoutingHistoricalRequest) dataMap.get(NFJobParams.REQUEST.getName());
        this.userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }
}
