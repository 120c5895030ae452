/*
 * Builds a per-interface bandwidth report for one site. execute reads the dates, site, direction,
 * WAN-only flag and flex search from the query parameters, queues a QoS site bandwidth chart
 * request, and runs it at once as the calling user. parseResults turns the returned DTO into a
 * single aggregation resource. The top-N charts become interpolated time series keyed by device
 * serial and interface name. Every chart in the full data list becomes a summary row holding
 * average, peak, label, capacities, site and service provider. jobDetail is the only state shared
 * between calls: execute sets it and cancel reads it.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.chart.utils.Interpolator;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.qos.QosDatasetDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QoSHistoricalChartType;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosHistoricalChartDto;
import com.melritix.lanet.commons.remote.dto.qos.historical.QosSiteBwChartResolvedDto;
import com.melritix.lanet.commons.remote.request.QosSiteBwChartRequest;
import com.melritix.lanet.commons.remote.request.Result;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.core.tech.qos.reporting.QosSiteBwChartUtils;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.quartz.JobDetail;

/**
 * Reports per-interface bandwidth for a site, built from the QoS site bandwidth chart data.
 */
public class SiteBandwidthReport extends QosSingleResourceReport<QosSiteBwChartResolvedDto> {

    /**
     * Each resource is built once per report instance from an SNMP info element id. Their getId()
     * values are the keys used in series keys and summary maps, and their info element ids are
     * what the key and summary id methods return.
     */
    private final InfoElementResource deviceInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.DEVICE_SERIAL.getId());
    private final InfoElementResource interfaceNameElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.INTERFACE_NAME.getId());
    private final InfoElementResource interfaceLabelInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_INTERFACE_LABEL.getId());
    private final InfoElementResource interfaceInputCapacityInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_INTERFACE_INPUT_CAPACITY.getId());
    private final InfoElementResource interfaceOutputCapacityInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId());
    private final InfoElementResource averageBandwidthResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
    private final InfoElementResource peakBandwidthResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE_KBPS.getId());
    private final InfoElementResource siteElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_DEVICE_SITE.getId());
    private final InfoElementResource serviceProviderElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER.getId());
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;
    /**
     * Stays null until execute queues a request, so a cancel before execute does nothing.
     */
    private JobDetail jobDetail;

    public SiteBandwidthReport(final RemoteServerServices remoteServerServices,
                               final UserDefinedEntityProperties userDefinedEntityProperties,
                               final CapacityService capacityService) {
        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.capacityService = capacityService;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only time series output is offered; the ExecutionTypeValidator built below is given this
        // same list.
        return Arrays.asList(ChartType.TIME_SERIES);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // The LinkedHashSet keeps the parameter types in the order they are added.
        final Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.SITE);
        types.add(QueryParameterType.INTERFACE_DIRECTION);
        types.add(QueryParameterType.WAN_ONLY);
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        types.add(QueryParameterType.FLEX_SEARCH);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        // The second argument is false here, while the alert type report passes true for the same
        // constructor.
        validators.add(new SiteValidator(userDefinedEntityProperties, false));
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Series are keyed by device serial, then interface name, the same two pairs that
        // parseResults adds to each AggregationKey.
        final List<InfoElementId> keyInfoElements = new ArrayList<>();
        keyInfoElements.add(deviceInfoElementResource.getInfoElementId());
        keyInfoElements.add(interfaceNameElementResource.getInfoElementId());
        return keyInfoElements;
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // The time series element is the average bit rate element, separate from the bit rate
        // element that heads the summary average column.
        return SnmpInfoElements.LIVEACTION_AVG_BIT_RATE.getId();
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Nine summary columns; parseResults puts a value under the resource id of each of them
        // into every summary map.
        return Arrays.asList(
                siteElementResource.getInfoElementId(),
                deviceInfoElementResource.getInfoElementId(),
                serviceProviderElementResource.getInfoElementId(),
                interfaceNameElementResource.getInfoElementId(),
                interfaceLabelInfoElementResource.getInfoElementId(),
                interfaceInputCapacityInfoElementResource.getInfoElementId(),
                interfaceOutputCapacityInfoElementResource.getInfoElementId(),
                averageBandwidthResource.getInfoElementId(),
                peakBandwidthResource.getInfoElementId());
    }

    @Override
    protected QosSiteBwChartResolvedDto execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String site = getValue(QueryParameterType.SITE);
        final InterfaceDirection direction = getValue(QueryParameterType.INTERFACE_DIRECTION);
        final Boolean wanOnly = getValue(QueryParameterType.WAN_ONLY);
        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        // A missing WAN_ONLY value becomes false, so a null Boolean is never unboxed into the
        // request.
        boolean isWan = wanOnly != null ? wanOnly : false;
        // The chart type is fixed to interface bandwidth and drops; parseResults later takes the
        // bandwidth dataset for the requested direction out of each chart.
        final QosSiteBwChartRequest dataRequest = new QosSiteBwChartRequest(getClass().getName(), site, isWan,
                QoSHistoricalChartType.INTERFACE_BANDWIDTH_AND_DROPS, startDate, endDate, direction, flexSearch);

        // The job is stored before it is started, so a cancel call made while it runs can reach
        // it.
        jobDetail = remoteServerServices.getQosService().queue(dataRequest);
        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        // The queued job runs as a user built from the request's username, and the call hands back
        // a generic Result whose type must be checked.
        final Result startCancellable = remoteServerServices.getQosService().startCancellableImmediately(liveActionUser, jobDetail);
        // Any other Result type, and also null (since instanceof is false for null), ends in a
        // NOT_FOUND JsonRestApiException.
        if (startCancellable instanceof QosSiteBwChartResolvedDto) {
            final QosSiteBwChartResolvedDto qosHistoricalChartDto = (QosSiteBwChartResolvedDto) startCancellable;
            return qosHistoricalChartDto;
        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The results of the report were an unexpected type and " +
                    "could not be parsed. Please contact LiveAction", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }

    @Override
    public void cancel() {
        // Skips the service call when execute has not queued a job yet.
        if (jobDetail != null) {
            remoteServerServices.getQosService().cancel(jobDetail);
        }
    }

    /**
     * Returns the name of the first LABEL tag on the interface, or an empty string when it has
     * none. With several labels, the pick follows the set's iteration order.
     */
    protected String getInterfaceLabel(DeviceSerial serial, String interfaceName) {
        String label = "";
        final Set<EntityTag> tags = userDefinedEntityProperties.getTagsForEntityId(
                new InterfaceEntityId(serial, interfaceName), EntityTag.EntityTagType.LABEL);
        if (!tags.isEmpty()) {
            label = tags.iterator().next().getName();
        }
        return label;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(QosSiteBwChartResolvedDto results) {

        // A null result is reported as NOT_FOUND instead of producing an empty resource.
        if (results != null) {
            final List<Pair<AggregationKey, LinkedHashMap<Long, Number>>> timeSeriesData = new ArrayList<>();
            final List<Pair<AggregationKey, Map<String, Object>>> summaryData = new ArrayList<>();
            // Time series come only from the top-N list, while summaries come from getData, so an
            // interface can have a summary row without a series.
            List<QosHistoricalChartDto> chartDataToProcess = results.getTopNDto();

            // The direction selects which bandwidth dataset QosSiteBwChartUtils returns for each
            // chart, in both loops.
            final InterfaceDirection direction = this.<InterfaceDirection>getValue(QueryParameterType.INTERFACE_DIRECTION);
            final List<AggregationKey> timeSeriesKeys = new ArrayList<>();
            final List<List<DataPointDto<Number, Number>>> rawTimeSeries = new ArrayList<>();
            for (QosHistoricalChartDto qosChartDto : chartDataToProcess) {
                DeviceSerial serial = qosChartDto.getDeviceSerial();
                String deviceSerialString = serial.getSerialString();
                String interfaceName = qosChartDto.getInterfaceName();
                QosDatasetDto qosDatasetDto = QosSiteBwChartUtils.getInterfaceBwDataset(qosChartDto, direction);
                AggregationKey seriesKey = new AggregationKey();
                seriesKey.addInfoElementResourceIdValuePair(this.deviceInfoElementResource.getId(), deviceSerialString);
                seriesKey.addInfoElementResourceIdValuePair(this.interfaceNameElementResource.getId(), interfaceName);
                Collection<DataPointDto> dataPoints = qosDatasetDto.getDataPoints();
                List<DataPointDto<Number, Number>> rawDataPoints = new ArrayList<>();
                // Copies the raw-typed points into a list typed as Number-to-Number points, so the
                // interpolator accepts them.
                for (DataPointDto dataPointDto : dataPoints) {
                    rawDataPoints.add(dataPointDto);
                }
                // A chart with no points is left out of both lists at once, which keeps
                // timeSeriesKeys and rawTimeSeries parallel: index i in one belongs to index i in
                // the other.
                if(!rawDataPoints.isEmpty()) {
                    timeSeriesKeys.add(seriesKey);
                    rawTimeSeries.add(rawDataPoints);
                }
            }

            // All series go to the interpolator together. The loop stops at the shorter of the key
            // list and the interpolated list, and pairs them by index, assuming interpolated list
            // i belongs to key i.
            final List<List<DataPointDto<Number, Number>>> interpolatedLists = Interpolator.getInterpolatedLists(rawTimeSeries);
            for (int listIndex=0; listIndex < timeSeriesKeys.size() && listIndex < interpolatedLists.size(); listIndex++)
            {
                AggregationKey seriesKey = timeSeriesKeys.get(listIndex);
                List<DataPointDto<Number, Number>> dataPoints = interpolatedLists.get(listIndex);
                // Each interpolated list becomes a Long-keyed ordered map and is paired with the
                // same key used for its summary row.
                final LinkedHashMap<Long, Number> timeSeriesMap = createTimeSeriesMap(dataPoints);
                timeSeriesData.add(new ImmutablePair(seriesKey, timeSeriesMap));
            }

            chartDataToProcess = results.getData();
            for (QosHistoricalChartDto qosChartDto : chartDataToProcess) {
                DeviceSerial serial = qosChartDto.getDeviceSerial();
                String deviceSerialString = serial.getSerialString();
                String interfaceName = qosChartDto.getInterfaceName();
                QosDatasetDto qosDatasetDto = QosSiteBwChartUtils.getInterfaceBwDataset(qosChartDto, direction);
                AggregationKey seriesKey = new AggregationKey();
                seriesKey.addInfoElementResourceIdValuePair(this.deviceInfoElementResource.getId(), deviceSerialString);
                seriesKey.addInfoElementResourceIdValuePair(this.interfaceNameElementResource.getId(), interfaceName);
                // Average is the dataset's current value and peak is its maximum, both for the
                // chosen direction.
                Number average = qosDatasetDto.getCurrent();
                Number peak = qosDatasetDto.getMax();
                String label = getInterfaceLabel(serial, interfaceName);
                final InterfaceEntityId interfaceEntityId = new InterfaceEntityId(serial, interfaceName);
                // Capacities in kbps come from CapacityService per interface entity and are stored
                // as returned, including null.
                Long inputCapacity = this.capacityService.getInputCapacityInKbps(interfaceEntityId);
                Long outputCapacity = this.capacityService.getOutputCapacityInKbps(interfaceEntityId);

                // One entry is put for each of the nine ids in getSummaryInfoElementIds, keyed by
                // resource id.
                final Map<String, Object> summaryMap = new HashMap<>();
                summaryMap.put(deviceInfoElementResource.getId(), deviceSerialString);
                summaryMap.put(interfaceNameElementResource.getId(), interfaceName);
                summaryMap.put(averageBandwidthResource.getId(), average);
                summaryMap.put(peakBandwidthResource.getId(), peak);
                summaryMap.put(interfaceLabelInfoElementResource.getId(), label);
                summaryMap.put(interfaceInputCapacityInfoElementResource.getId(), inputCapacity);
                summaryMap.put(interfaceOutputCapacityInfoElementResource.getId(), outputCapacity);
                // Site and service provider are looked up from user-defined entity properties, by
                // device for the site and by device plus interface for the provider.
                summaryMap.put(siteElementResource.getId(), SiteHelperUtils.getSiteForDevice(serial, userDefinedEntityProperties));
                summaryMap.put(serviceProviderElementResource.getId(), InterfaceHelperUtils.getServiceProviderForInterface(serial, interfaceName, userDefinedEntityProperties));
                summaryData.add(new ImmutablePair(seriesKey, summaryMap));
            }

            // Series and summaries are merged into one resource; the y-axis label is set
            // afterwards on that resource.
            final AggregationResultsResource resource = getResource(timeSeriesData, summaryData);
            resource.setyAxisLabel("Avg Bit Rate");
            return Arrays.asList(resource);

        } else {
            throw new JsonRestApiException(Response.Status.NOT_FOUND, "The result is null.", HttpRestApiBundleActivator.getSwaggerPath());
        }
    }
}
