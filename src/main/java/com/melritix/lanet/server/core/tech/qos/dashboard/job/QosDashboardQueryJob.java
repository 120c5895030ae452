/*
 * Runs one dashboard query as a scheduled job and reports the merged result to the listener held
 * in the job context. setJobParameters loads the distribution service, request, request id and
 * user access from the JobDataMap, and execute calls it first. execute then builds a home or QoS
 * dashboard node request, limited to the user's view devices. It hands that request to the
 * distribution service, merges each node's partial result into one event and notifies the matching
 * listener type. While the service is processing, the request sits in currentRequests, so
 * interrupt can cancel it.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.job;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.HomeDashboardEvent;
import com.melritix.lanet.commons.core.qos.HomeDashboardListener;
import com.melritix.lanet.commons.core.qos.QosDashboardEvent;
import com.melritix.lanet.commons.core.qos.QosDashboardListener;
import com.melritix.lanet.commons.core.qos.QosDashboardQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryDataUtils;
import com.melritix.lanet.commons.core.qos.QosQueryEvent;
import com.melritix.lanet.commons.core.qos.QosQueryInterval;
import com.melritix.lanet.commons.core.tech.netflow.job.NFJobParams;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserDeviceAccessException;
import com.melritix.lanet.commons.remote.request.HomeDashboardQueryRequest;
import com.melritix.lanet.commons.remote.request.QosDashboardQueryRequest;
import com.melritix.lanet.commons.remote.request.QosQueryRequest;
import com.melritix.lanet.server.core.scheduler.NotifyingJobImpl;
import com.melritix.lanet.server.core.tech.nodedistro.ServerNodeDistributionService;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeHomeDashboardRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDashboardRequest;
import com.melritix.lanet.server.core.tech.nodedistro.qos.NodeQosDistributionRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public class QosDashboardQueryJob extends NotifyingJobImpl<QosDashboardQueryEvent> {

    /**
     * Set from the SERVER_SERVICES entry of the JobDataMap. It does the per-node processing and
     * cancelling of requests.
     */
    private ServerNodeDistributionService nodeDistributionService;
    private UUID requestId;
    /**
     * The incoming request. Its runtime type picks both the node request built and the listener
     * interface notified.
     */
    private QosQueryRequest request;
    /**
     * A null value here means no authenticated user, and execute then reports an error event
     * instead of running the query.
     */
    private UserDeviceAccess userDeviceAccess;
    private NodeQosDistributionRequest nodeRequest;

    /**
     * Holds the node request under its requestId only while nodeDistributionService.process is
     * running, so interrupt has something to cancel. A ConcurrentHashMap lets cancelRequest
     * iterate it while execute adds or removes the entry.
     */
    private Map<UUID, NodeRequest> currentRequests = new ConcurrentHashMap<UUID, NodeRequest>();

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        cancelRequest();
    }

    /**
     * Cancels every in-flight request. Before the put or after the remove in execute the map is
     * empty, so an interrupt then does nothing.
     */
    private void cancelRequest() {
        for (Map.Entry<UUID, NodeRequest> entry : currentRequests.entrySet()) {
            this.nodeDistributionService.cancelRequest(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        setJobParameters(context.getJobDetail().getJobDataMap());

        // Any other request type falls through both branches here, so no listener is notified
        // before returning.
        if (userDeviceAccess == null) {
            UserDeviceAccessException exception = new UserDeviceAccessException("No authenticated user");
            if (request instanceof HomeDashboardQueryRequest) {
                ((HomeDashboardListener) getNotifiedListener(context)).updateHomeDashboard(new HomeDashboardEvent(exception));
            } else if (request instanceof QosDashboardQueryRequest) {
                ((QosDashboardListener) getNotifiedListener(context)).updateQosDashboard(new QosDashboardEvent(exception));
            }
            return;
        }

        Set<DeviceSerial> viewDevices = null;
        // With effective all-view access, viewDevices stays null and that null is passed on as the
        // device restriction. Otherwise a copy of the user's view devices is used.
        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            viewDevices = new HashSet<DeviceSerial>(userDeviceAccess.getViewDevices());
        }

        if (request instanceof HomeDashboardQueryRequest) {
            this.nodeRequest = new NodeHomeDashboardRequest((HomeDashboardQueryRequest)request, viewDevices);
        } else if (request instanceof QosDashboardQueryRequest) {
            this.nodeRequest = new NodeQosDashboardRequest((QosDashboardQueryRequest)request, viewDevices);
        } else {
            // Thrown before any listener is notified, so the failure leaves execute as an
            // exception rather than as an error event.
            throw new IllegalArgumentException("Not a valid request type");
        }

        currentRequests.put(requestId, nodeRequest);
        // Blocks until the distribution service returns the results from the nodes. The entry is
        // removed afterwards so a later interrupt does not cancel a finished request.
        Collection<NodeResult> results = nodeDistributionService.process(requestId, nodeRequest);
        currentRequests.remove(requestId);


        // The same instanceof dispatch as above, so the event built matches the listener interface
        // that is cast to.
        if (request instanceof HomeDashboardQueryRequest) {
            HomeDashboardEvent event = aggregateHomeDashboardEvents(results, viewDevices);
            HomeDashboardListener notifiedListener = (HomeDashboardListener) getNotifiedListener(context);
            notifiedListener.updateHomeDashboard(event);
        } else if (request instanceof QosDashboardQueryRequest) {
            QosDashboardEvent event = aggregateQosDashboardEvents(results, viewDevices);
            QosDashboardListener notifiedListener = (QosDashboardListener) getNotifiedListener(context);
            notifiedListener.updateQosDashboard(event);
        }
    }

    /**
     * Must run before execute uses any field. A key missing from the map leaves its field null,
     * and the casts fail if a value has another type.
     */
    public void setJobParameters(JobDataMap dataMap) {
        this.nodeDistributionService = (ServerNodeDistributionService) dataMap.get(NFJobParams.SERVER_SERVICES.getName());
        this.request = (QosQueryRequest) dataMap.get(NFJobParams.REQUEST.getName());
        this.requestId = (UUID) dataMap.get(NFJobParams.REQUEST_ID.getName());

        this.userDeviceAccess = (UserDeviceAccess) dataMap.get(NFJobParams.USER_DEVICE_ACCESS.getName());
    }

    /**
     * Keeps only HomeDashboardEvent results and drops any other NodeResult. Results equal under
     * equals collapse in the HashSet, and the merge keeps the top 10 entries.
     */
    private HomeDashboardEvent aggregateHomeDashboardEvents(Collection<NodeResult> results, Set<DeviceSerial> deviceSerialsToQueryFor) {
        Set<HomeDashboardEvent> events = new HashSet<HomeDashboardEvent>();
        for (NodeResult result: results) {
            if (result instanceof HomeDashboardEvent) {
                HomeDashboardEvent event = (HomeDashboardEvent) result;
                events.add(event);
            }
        }
        return aggragateAndTruncateHomeDashboardEvents(events, deviceSerialsToQueryFor, 10);
    }

    /**
     * The QoS counterpart of the method above: it filters to QosDashboardEvent and delegates the
     * merge and top-10 truncation to QosQueryDataUtils.
     */
    private QosDashboardEvent aggregateQosDashboardEvents(Collection<NodeResult> results, Set<DeviceSerial> deviceSerialsToQueryFor) {
        Set<QosDashboardEvent> events = new HashSet<QosDashboardEvent>();
        for (NodeResult result: results) {
            if (result instanceof QosDashboardEvent) {
                QosDashboardEvent event = (QosDashboardEvent) result;
                events.add(event);
            }
        }
        return QosQueryDataUtils.aggragateAndTruncateQosDashboardEvents(events, deviceSerialsToQueryFor, 10);
    }

    /**
     * All successful events must share the same interval, start date and end date, otherwise
     * IllegalArgumentException is thrown. Events that carry an exception are left out of the
     * merge; for example, with 3 events and 1 failed, the other 2 are merged.
     */
    public static HomeDashboardEvent aggragateAndTruncateHomeDashboardEvents(Collection<HomeDashboardEvent> dashboardEvents,
            Set<DeviceSerial> deviceSerialsToQueryFor, int topN) {

        // These stay null until the first successful event. Each later successful event is then
        // compared against them.
        QosQueryInterval queryInterval = null;
        Date startDate = null;
        Date endDate = null;

        List<QosQueryEvent> cpuUsageEvents = new ArrayList<QosQueryEvent>();
        List<QosQueryEvent> memUsageEvents = new ArrayList<QosQueryEvent>();
        List<QosQueryEvent> interfaceDropsEvents = new ArrayList<QosQueryEvent>();
        List<QosQueryEvent> interfaceBwEvents = new ArrayList<QosQueryEvent>();
        List<QosQueryEvent> siteEvents = new ArrayList<QosQueryEvent>();
        List<Exception> exceptions = new ArrayList<Exception>();
        for (HomeDashboardEvent homeDashboardEvent: dashboardEvents) {
            // Failed events have no interval or dates, so only successful events are compared.
            if (homeDashboardEvent.getException() == null) {
                if (queryInterval == null) {
                    queryInterval = homeDashboardEvent.getQueryInterval();
                } else if (!queryInterval.equals(homeDashboardEvent.getQueryInterval())) {
                    throw new IllegalArgumentException("events have different query interval");
                }

                if (startDate == null) {
                    startDate = homeDashboardEvent.getStartDate();
                } else if (!startDate.equals(homeDashboardEvent.getStartDate())) {
                    throw new IllegalArgumentException("events have different start date");
                }

                if (endDate == null) {
                    endDate = homeDashboardEvent.getEndDate();
                } else if (!endDate.equals(homeDashboardEvent.getEndDate())) {
                    throw new IllegalArgumentException("events have different end date");
                }

                cpuUsageEvents.add(homeDashboardEvent.getCpuUsageInfo());
                memUsageEvents.add(homeDashboardEvent.getMemoryUsageInfo());
                interfaceDropsEvents.add(homeDashboardEvent.getInterfaceDropsInfo());
                interfaceBwEvents.add(homeDashboardEvent.getInterfaceBandwidthInfo());
                siteEvents.add(homeDashboardEvent.getSiteInfo());
            } else {
                exceptions.add(homeDashboardEvent.getException());
            }
        }

        // Returns the first collected exception only when every event failed. For example, 3
        // events with 3 failures give an event carrying the first exception in iteration order. An
        // empty input skips this and merges empty lists with a null interval and null dates.
        if (exceptions.size() > 0 && exceptions.size() == dashboardEvents.size()) {
            return new HomeDashboardEvent(exceptions.get(0));
        }

        // Each metric list is merged separately with the same device restriction and topN.
        QosQueryEvent aggCpuUsageEvent = QosQueryDataUtils.aggregateAndTruncateQosQueryEvents(cpuUsageEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggMemUsageEvent = QosQueryDataUtils.aggregateAndTruncateQosQueryEvents(memUsageEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggInterfaceDropsEvent = QosQueryDataUtils.aggregateAndTruncateQosQueryEvents(interfaceDropsEvents, deviceSerialsToQueryFor, topN);
        QosQueryEvent aggInterfaceBandwidthEvent = QosQueryDataUtils.aggregateAndTruncateQosQueryEvents(interfaceBwEvents, deviceSerialsToQueryFor, topN);
        // Site data is merged without a topN limit.
        QosQueryEvent aggSiteEvent = QosQueryDataUtils.aggregateSiteEvent(siteEvents, deviceSerialsToQueryFor);

        return new HomeDashboardEvent(queryInterval, aggCpuUsageEvent, aggMemUsageEvent,
                aggInterfaceDropsEvent, aggInterfaceBandwidthEvent, aggSiteEvent, startDate, endDate);
    }


}
