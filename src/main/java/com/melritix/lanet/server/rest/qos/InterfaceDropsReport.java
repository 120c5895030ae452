/*
 * Builds an interface-drops report for one device interface over a date range by running two QoS
 * historical chart jobs, first for the inbound direction and then, only if that succeeds, for the
 * outbound one, and merging both chart maps. parseResults turns the inbound and outbound drop
 * charts from that map into time series and summary rows keyed by dataset name, and attaches
 * interface metadata. The jobDetail field, guarded by jobLockObject, holds whichever job is in
 * flight so that cancel(), called from another thread, can stop it. The isCancelled flag stops
 * execute before it queues each job.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartDto;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.request.QosHistoricalChartRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.reporting.ui.ReportUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.DeviceInterfaceValidator;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SpecificDeviceSerialValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.MetaDataField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * The result type is the chart-type-to-chart map that execute fills and parseResults reads back,
 * where it requires both the inbound and the outbound drop charts.
 */
public class InterfaceDropsReport extends AbstractTypedRestReport<Map<QosChartType, QosChartDto>> {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The id of this resource is the only aggregation key column and also the name column of each
     * summary row.
     */
    private final InfoElementResource nameInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NAME.getId());
    /**
     * The id of this resource is the summary column that receives each dataset's current value,
     * not a computed mean.
     */
    private final InfoElementResource averageInfoElementId = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
    /**
     * The id of this resource is the summary column that receives each dataset's maximum value.
     */
    private final InfoElementResource peakInfoElementId = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());

    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final HierarchyMonitorModel hierarchyModel;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    /**
     * Guards jobDetail so that the thread running execute and the thread calling cancel never see
     * a half-updated job reference.
     */
    private final Object jobLockObject = new Object();
    /**
     * Set only by cancel and never cleared here, so once it is set, any later execute on this
     * instance returns before queuing a job.
     */
    private AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * Non-null only between queuing a job and receiving its result; execute runs the inbound and
     * outbound jobs one after the other, so it holds at most one job.
     */
    private JobDetail jobDetail = null;

    public InterfaceDropsReport(RemoteServerServices remoteServerServices,
                                SdfConfigManager configManager,
                                HierarchyMonitorModel hierarchyModel,
                                UserDefinedEntityProperties userDefinedEntityProperties,
                                CapacityService capacityService) {
        // The config manager and remote services feed the validators and the QoS jobs; the
        // remaining collaborators are used only by generateMetadata.
        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.hierarchyModel = hierarchyModel;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.capacityService = capacityService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only time series output is supported, and this same list is handed to
        // ExecutionTypeValidator.
        return Arrays.asList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // execute reads the serial, interface and dates from these parameters, while the execution
        // type is checked only by its validator.
        Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.DEVICE_SERIAL);
        types.add(QueryParameterType.DEVICE_INTERFACE);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    /**
     * Make sure to pass along any validators
     */
    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new SpecificDeviceSerialValidator());
        // Confirms that the requested interface exists on the device before execute uses the
        // interface string unchanged.
        validators.add(new DeviceInterfaceValidator(configManager, remoteServerServices.getHistoricalDeviceInfoService(), false));
        return validators;
    }

    /**
     * A single key column, interface name, which matches the AggregationKey built in parseResults
     * from the dataset name alone.
     */
    protected List<InfoElementId> getKeyInfoElementIds() {
        List<InfoElementId> keyInfoElements = new ArrayList<>();
        keyInfoElements.add(nameInfoElementResource.getInfoElementId());
        return keyInfoElements;
    }

    protected InfoElementId getTimeSeriesInfoElementId() {
        // This element supplies the plotted values, which is why the y axis is labelled "Avg pps".
        return SnmpInfoElements.LIVEACTION_AVG_PACKET_RATE.getId();
    }

    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Listed in the same order as the three keys that parseResults puts in each summary map:
        // name, average, then peak.
        return Arrays.asList(nameInfoElementResource.getInfoElementId(),
                averageInfoElementId.getInfoElementId(),
                peakInfoElementId.getInfoElementId());
    }

    /**
     * Implement the logic for executing the query
     */
    @Override
    protected Map<QosChartType, QosChartDto> execute() {

        // Get the parameters required to generate this report
        DeviceSerial deviceSerial = this.getValue(QueryParameterType.DEVICE_SERIAL);
        String validNetworkInterface = this.getValue(QueryParameterType.DEVICE_INTERFACE);
        Date startDate = this.getValue(QueryParameterType.START_DATE);
        Date endDate = this.getValue(QueryParameterType.END_DATE);

        // A HashMap filled by putAll, so if both directions returned the same chart type, the
        // outbound chart would replace the inbound one.
        Map<QosChartType, QosChartDto> results = new HashMap<>();

        // Generate the QoS request for this execution
        QosHistoricalChartRequest inboundRequest = new QosHistoricalChartRequest(getClass().getName(), deviceSerial, validNetworkInterface,
                InterfaceDirection.INPUT, startDate, endDate, QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE, null);

        // Skip the request if the report has already been cancelled
        if (isCancelled.get()) {
            // An empty map returned here makes parseResults throw its missing chart data error if
            // it is called with it.
            return results;
        }

        // Publishing the job under the lock lets a concurrent cancel find it and stop it while it
        // runs.
        synchronized (jobLockObject) {
            jobDetail = remoteServerServices.getQosService().queue(inboundRequest);
        }

        // Execute the request
        LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        // The same user object is reused for the outbound job below.
        Result inboundResult	= remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);

        synchronized (jobLockObject) {
            // Cleared as soon as the job returns, so a later cancel does not try to stop a
            // finished job.
            this.jobDetail = null;
        }

        if (inboundResult instanceof QosHistoricalChartDto) {
            QosHistoricalChartDto qosHistoricalChartDto = (QosHistoricalChartDto) inboundResult;
            // A cancelled inbound result ends the report with an error instead of returning
            // partial data.
            if (!qosHistoricalChartDto.isCancelled()) {
                // The outbound job is started only after the inbound charts have been merged, so
                // the two jobs never overlap.
                results.putAll(qosHistoricalChartDto.getChartMap());

                // Generate the QoS request for this execution
                QosHistoricalChartRequest outboundRequest = new QosHistoricalChartRequest(getClass().getName(), deviceSerial, validNetworkInterface,
                        InterfaceDirection.OUTPUT, startDate, endDate, QoSHistoricalChartType.INTERFACE_DROPS_INTERFACE, null);

                // Skip the request if the report has already been cancelled
                if (isCancelled.get()) {
                    // The map holds only the inbound charts at this point, so parseResults would
                    // reject it because the outbound drop chart is missing.
                    return results;
                }

                synchronized (jobLockObject) {
                    // Replaces the cleared reference with the outbound job so that cancel can
                    // still reach the running work.
                    jobDetail = remoteServerServices.getQosService().queue(outboundRequest);
                }

                // Execute the request
                Result outboundResult	= remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);

                synchronized (jobLockObject) {
                    this.jobDetail = null;
                }

                if (outboundResult instanceof QosHistoricalChartDto) {
                    QosHistoricalChartDto qosHistoricalChartDto1 = (QosHistoricalChartDto) outboundResult;
                    if (!qosHistoricalChartDto1.isCancelled()) {
                        results.putAll(qosHistoricalChartDto1.getChartMap());
                    } else {
                        // Cancellation is reported as NOT_FOUND, the same status used for a result
                        // of an unexpected type.
                        throw new JsonRestApiException(Response.Status.NOT_FOUND, "The report was cancelled.", HttpRestApiBundleActivator.getSwaggerPath());
                    }
                } else {
                    throw new JsonRestApiException(Response.Status.NOT_FOUND,
                                                   "The results of the report were an unexpected type and could not be parsed. Please contact LiveAction",
                                                   HttpRestApiBundleActivator.getSwaggerPath());
                }
            } else {
                throw new JsonRestApiException(Response.Status.NOT_FOUND, "The report was cancelled.", HttpRestApiBundleActivator.getSwaggerPath());
            }
        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND,
                                           "The results of the report were an unexpected type and could not be parsed. Please contact LiveAction",
                                           HttpRestApiBundleActivator.getSwaggerPath());
        }
        // Holds the chart maps from both directions when both jobs completed without being
        // cancelled.
        return results;
    }

    @Override
    public void cancel() {
        // The flag is set before taking the lock, so execute's next check stops it even when no
        // job is currently queued.
        this.isCancelled.set(true);
        // No job may be running, so the job detail can be null
        synchronized (jobLockObject) {
            // The reference is null before the first job, between the two jobs and after the
            // second one, and then there is nothing to cancel.
            if (this.jobDetail != null) {
                remoteServerServices.getQosService().cancel(this.jobDetail);
            }
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Map<QosChartType, QosChartDto> results) {
        // We are graphing the name of the interface (in the inbound or outbound direction) as the time series keys
        List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData = new ArrayList<>();

        // Present the current and peak values as summary data in the report results
        List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();

        final String nameInfoElementResourceId = nameInfoElementResource.getId();
        final String averageInfoElementResourceId = averageInfoElementId.getId();
        final String peakInfoElementResourceId = peakInfoElementId.getId();

        List<QosChartDto> chartDataToProcess = new ArrayList<>();
        // The charts are checked in a fixed order, inbound then outbound, and a missing one throws
        // before any data is processed, so the series list always starts with the inbound
        // datasets.
        for (QosChartType qosChartType : new QosChartType[]{QosChartType.IN_INTERFACE_DROP, QosChartType.OUT_INTERFACE_DROP}) {
            QosChartDto potentialQosChartDto = results.get(qosChartType);
            if (potentialQosChartDto != null) {
                chartDataToProcess.add(potentialQosChartDto);
            } else {
                throw new JsonRestApiException(Response.Status.NOT_FOUND, "Chart data is missing for the interface and/or interface drops.", HttpRestApiBundleActivator.getSwaggerPath());
            }
        }

        for (QosChartDto qosChartDto : chartDataToProcess) {
            List<QosDatasetDto> interfaceDatasets = qosChartDto.getDatasets();
            for (QosDatasetDto qosDatasetDto : interfaceDatasets) {
                AggregationKey interfaceKey = new AggregationKey();
                // The dataset name is the only key value, so each dataset produces exactly one
                // time series and one summary row.
                interfaceKey.addInfoElementResourceIdValuePair(nameInfoElementResourceId, qosDatasetDto.getName());

                Collection<DataPointDto> dataPoints = qosDatasetDto.getDataPoints();
                // A LinkedHashMap keeps the data points in the order createTimeSeriesMap inserts
                // them, which is the order the chart is drawn in.
                LinkedHashMap<Long, Number> timeSeriesMap = createTimeSeriesMap(dataPoints);
                timeSeriesData.add(new ImmutablePair<AggregationKey, LinkedHashMap<Long, Number>>(interfaceKey, timeSeriesMap));

                Map<String, Object> summaryMap = new HashMap<>();
                // Get the current and peak values for the report results
                Number outAverage = qosDatasetDto.getCurrent();
                Number outMax = qosDatasetDto.getMax();

                // Store this data as the most recent for this interface
                summaryMap.put(nameInfoElementResourceId, qosDatasetDto.getName());
                summaryMap.put(averageInfoElementResourceId, outAverage);
                summaryMap.put(peakInfoElementResourceId, outMax);
                summaryData.add(new ImmutablePair<AggregationKey, Map<String, Object>>(interfaceKey, summaryMap));
            }
        }

        // The key, time series and summary ids passed here are the same ones used to build the
        // pairs above, so the columns line up with the data.
        AggregationResultsResource resource = getResource(getKeyInfoElementIds(), getTimeSeriesInfoElementId(),
                timeSeriesData,
                getSummaryInfoElementIds(),
                summaryData);
        resource.setyAxisLabel("Avg pps");

        // Generate the metadata in the same place (pulled from the API for getting device interface metadata)
        List<MetaDataResponse> metadata = generateMetadata();
        // Metadata is optional: a null result from generateMetadata still returns the chart data,
        // only without metadata.
        if (metadata != null) {
            resource.setMetadata(metadata);
        }
        // The report always produces a single resource that covers both directions.
        return Arrays.asList(resource);
    }

    protected List<MetaDataResponse> generateMetadata() {
        DeviceSerial deviceSerial = getValue(QueryParameterType.DEVICE_SERIAL);
        String interfaceName = getValue(QueryParameterType.DEVICE_INTERFACE);


        // Only these five fields are requested for the metadata of this interface.
        List<MetaDataResponse> metaDataResponseList = ReportUtils.generateMetadata(deviceSerial,
                interfaceName,
                userDefinedEntityProperties,
                capacityService,
                /* This is the list of fields that matter to this report */
                Arrays.asList(MetaDataField.INTERFACE_CAPACITY, MetaDataField.INTERFACE_DESCRIPTION, MetaDataField.SITE, MetaDataField.SERVICE_PROVIDER, MetaDataField.TAGS),
                hierarchyModel);
        // A non-null list is passed on as is, even when it is empty.
        if (metaDataResponseList != null) {
            return metaDataResponseList;
        }

        // A null result is logged and passed up, and parseResults then leaves the resource without
        // metadata.
        LOGGER.warn("Unable to get the interface resource for " + deviceSerial + " interface " + interfaceName);
        return null;
    }
}
