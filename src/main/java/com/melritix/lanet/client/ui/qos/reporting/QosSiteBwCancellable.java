/*
 * Fetches the bandwidth-and-drops chart data for one site over a date range and direction,
 * optionally restricted to WAN interfaces. It also resolves which device interfaces belong to that
 * site. The first constructor serves the client side: call() sends the request through the QoS
 * controller's invoker from ClientServices. The second constructor serves the server side:
 * dataForServer() queues the request on a QosReportService and runs it as a cancellable job.
 * cancel() only sets a flag that isCanceled() reports; neither fetch method reads it in this code.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.qos.audit.QoSSyncServiceInvoker;
import com.melritix.lanet.commons.core.tagging.DeviceEntityId;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.commons.remote.service.QosReportService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class QosSiteBwCancellable implements Cancellable<QosSiteBwChartResolvedDto> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Set only by the first constructor; call() and the lazy config lookup in getAllSiteInterfaces
     * depend on it.
     */
    private ClientServices services;
    private Date startDate;
    private Date endDate;
    private InterfaceDirection direction;
    private String selectedSite;
    private boolean isWan;
    private boolean canceled = false;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    /**
     * Set only by the second constructor; dataForServer() depends on it.
     */
    private QosReportService dataService;
    /**
     * May be null after the first constructor and is then filled lazily from services on first
     * use.
     */
    private SdfConfigManager sdfConfigManager;

    public QosSiteBwCancellable(
            ClientServices services,
            Date startDate,
            Date endDate,
            InterfaceDirection direction,
            String selectedSite,
            boolean isWan) {
        this.services = services;
        this.startDate = startDate;
        this.endDate = endDate;
        this.direction = direction;
        this.selectedSite = selectedSite;
        this.isWan = isWan;
        this.userDefinedEntityProperties = services.getUserDefinedEntityProperties();
    }

    public QosSiteBwCancellable(
            QosReportService dataService,
            UserDefinedEntityProperties userDefinedEntityProperties,
            SdfConfigManager sdfConfigManager,
            Date startDate,
            Date endDate,
            InterfaceDirection direction,
            String site,
            boolean isWan) {
        this.dataService = dataService;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.startDate = startDate;
        this.endDate = endDate;
        this.direction = direction;
        this.selectedSite = site;
        this.isWan = isWan;
        this.sdfConfigManager = sdfConfigManager;
    }

    /**
     * Blocks until the remote call returns, then casts the result to the site bandwidth DTO. The
     * request always uses the INTERFACE_BANDWIDTH_AND_DROPS chart type, whatever the caller wants
     * to display.
     */
    public QosSiteBwChartResolvedDto call() {
        final long perfStart = System.currentTimeMillis();
        final QosSiteBwChartRequest dataRequest =
                new QosSiteBwChartRequest(
                        this.getClass().getName(),
                        selectedSite,
                        isWan,
                        QoSHistoricalChartType.INTERFACE_BANDWIDTH_AND_DROPS,
                        startDate,
                        endDate,
                        direction,
                        "");
        QoSSyncServiceInvoker qosService = services.getQosController().getInvoker();
        QosSiteBwChartResolvedDto result = (QosSiteBwChartResolvedDto) qosService.getRemote(dataRequest);

        final long perfEnd = System.currentTimeMillis();
        // The elapsed time is truncated to whole seconds; a 2,900 ms query logs 2.
        LOGGER.info(
                String.format(
                        "*** Total runtime for chart data queries: %d seconds ***",
                        (int) ((perfEnd - perfStart) / 1000)));
        return result;
    }

    /**
     * Builds the same request as call(), but hands it to the report service as a queued job and
     * waits for the job's result.
     */
    public QosSiteBwChartResolvedDto dataForServer() {
        final long perfStart = System.currentTimeMillis();
        final QosSiteBwChartRequest dataRequest =
                new QosSiteBwChartRequest(
                        this.getClass().getName(),
                        selectedSite,
                        isWan,
                        QoSHistoricalChartType.INTERFACE_BANDWIDTH_AND_DROPS,
                        startDate,
                        endDate,
                        direction,
                        "");

        JobDetail queue = dataService.queue(dataRequest);
        QosSiteBwChartResolvedDto result =
                (QosSiteBwChartResolvedDto) dataService.startCancellable(queue);

        final long perfEnd = System.currentTimeMillis();
        LOGGER.info(
                String.format(
                        "*** Total runtime for chart data queries: %d seconds ***",
                        (int) ((perfEnd - perfStart) / 1000)));
        return result;
    }

    public void cancel() {
        canceled = true;
    }

    /**
     * Keeps only interface entities and flattens each into a (device serial, interface name) pair.
     * The order follows HashSet iteration and is therefore unspecified.
     */
    public List<ImmutablePair<DeviceSerial, String>> getDeviceSerialPairs() {
        List<ImmutablePair<DeviceSerial, String>> results = new ArrayList();

        Set<EntityId> entityIds = getEntityIdsForSelectedSite();

        for (EntityId id : entityIds) {
            if (id instanceof InterfaceEntityId) {
                InterfaceEntityId interfaceId = (InterfaceEntityId) id;
                results.add(
                        new ImmutablePair<>(
                                interfaceId.getDeviceSerial(), interfaceId.getInterfaceName()));
            }
        }

        return results;
    }

    /**
     * The "No sites defined." placeholder yields an empty set without querying tags.
     */
    protected Set<EntityId> getEntityIdsForSelectedSite() {
        if ("No sites defined.".equals(selectedSite)) {
            return new HashSet<>();
        }

        Set<EntityId> results = new HashSet<>();
        // WAN mode intersects the WAN-tagged entities with the site's interfaces using equals. For
        // example, if the site has interfaces A and B, and WAN tags exist on B and on another
        // site's C, the result is {B}.
        if (isWan) {
            Set<EntityId> wanEntities =
                    userDefinedEntityProperties.getEntityIdsForTag(EntityTag.getWanInstance());
            Set<InterfaceEntityId> allSiteInterfaces = getAllSiteInterfaces(selectedSite);
            for (EntityId wanEntity : wanEntities) {
                for (InterfaceEntityId siteInterface : allSiteInterfaces) {
                    if (wanEntity.equals(siteInterface)) {
                        results.add(wanEntity);
                    }
                }
            }
        } else {
            // Non-WAN mode takes every selected interface of every device at the site.
            results.addAll(getAllSiteInterfaces(selectedSite));
        }

        return results;
    }

    private Set<InterfaceEntityId> getAllSiteInterfaces(String site) {
        Set<InterfaceEntityId> results = new HashSet<>();
        // Every entity tagged with the site is treated as a DeviceEntityId by the cast below.
        Set<EntityId> entityIdsForTag =
                userDefinedEntityProperties.getEntityIdsForTag(EntityTag.newSiteInstance(site));
        if (this.sdfConfigManager == null) {
            this.sdfConfigManager = services.getSdfConfigManager();
        }

        List<DeviceSerial> devices = new ArrayList<>();
        for (EntityId entityId : entityIdsForTag) {
            DeviceSerial deviceSerial = ((DeviceEntityId) entityId).getDeviceSerial();
            devices.add(deviceSerial);
        }

        for (DeviceSerial deviceSerial : devices) {
            DeviceSettings value = sdfConfigManager.getDeviceSettings(deviceSerial);
            // Only the interfaces selected in each device's settings count as site interfaces; the
            // Set removes duplicates across devices.
            Set<String> interfaceNames = value.getSelectedInterfaceNames();


            for (String interfaceName : interfaceNames) {
                results.add(new InterfaceEntityId(deviceSerial, interfaceName));
            }
        }

        return results;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
