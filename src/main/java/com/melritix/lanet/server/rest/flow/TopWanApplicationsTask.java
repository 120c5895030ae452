/*
 * Builds a top-WAN-applications aggregation report over all historical devices and returns the
 * applications sorted by inbound bytes. getTopWanApplications first builds the filter expression
 * with generateFlexSearchString, so an unknown site fails before any job is queued. It then queues
 * an NFTopAggregationGrabRequest on the flow service and runs it either through the queue or
 * immediately for the user. Report errors become an IllegalArgumentException or a BAD_REQUEST
 * JsonRestApiException. A good result goes through convertResults, which calls
 * createApplicationAttribute for each top-N record, using the site's WAN input and output
 * capacities to build each record's FlowData.
 */
package com.melritix.lanet.server.rest.flow;

import com.jidesoft.comparator.NumberComparator;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportConfigurationManager;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAggregationGrabResult;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.remote.netflow.request.report.NFReportGrabRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAggregationGrabRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.server.core.nfstore.flex.entry.NetFlowEntryUtils;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;
import com.melritix.lanet.server.rest.responses.topology.application.FlowData;
import com.melritix.lanet.server.rest.responses.topology.application.TopologyFlowAttribute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.quartz.JobDetail;

public class TopWanApplicationsTask {

    /**
     * Created per task instance; it is only used to look up the top WAN application report
     * definition.
     */
    private final ReportConfigurationManager reportConfigurationManager = new ReportConfigurationManager();
    private final RemoteServerServices remoteServerServices;
    private final SitesManager sitesManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final CapacityService capacityService;

    /**
     * One extractor instance is shared by every record this task converts in
     * createApplicationAttribute.
     */
    private final ApplicationFlowAttributeExtractor applicationFlowAttributeExtractor = new ApplicationFlowAttributeExtractor();

    /**
     * All four collaborators are required, and each is checked before any field is assigned.
     */
    public TopWanApplicationsTask(RemoteServerServices remoteServerServices, SitesManager sitesManager,
            UserDefinedEntityProperties userDefinedEntityProperties, CapacityService capacityService) {
        ValidationUtils.checkNull(remoteServerServices);
        ValidationUtils.checkNull(sitesManager);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(capacityService);
        this.remoteServerServices = remoteServerServices;
        this.sitesManager = sitesManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.capacityService = capacityService;
    }

    /**
     * Only user and totalDataSortBy are checked up front. A null or empty siteId means all sites,
     * and a null or empty flexSearch adds no user filter. Device scope is narrowed only by the
     * generated flex string, never by the device list, which always holds every historical device.
     */
    public List<TopologyFlowAttribute> getTopWanApplications(LiveActionUser user, TotalDataSortBy totalDataSortBy,
            String siteId, String flexSearch, long startTimeMillis, long endTimeMillis, boolean useQueue)
            throws IllegalArgumentException, Exception {

        ValidationUtils.checkNull(user);
        ValidationUtils.checkNull(totalDataSortBy);

        final ReportDefinition reportDefinition = reportConfigurationManager
                .getReportDefinition(ReportTypeDto.TOP_WAN_APPLICATION);
        // The display filter, device parameters and interface and direction labels are fixed for
        // this report and do not depend on the caller's arguments.
        final NFDisplayFilter displayFilter = NFDisplayFilter.newInstance("empty");
        final DeviceInfoRequestParameters deviceInfoRequestParameters = new DeviceInfoRequestParameters(
                HistoricalDeviceInfo2.ALL_DEVICE_INFO.getDeviceSerial());
        final String interfaceType = "All Interfaces";
        final String directionType = "Inbound and Outbound Combined";
        // Built before the request, so an unknown siteId throws IllegalArgumentException without
        // queuing a job.
        final String flexSearchString = generateFlexSearchString(siteId, flexSearch);

        // Copied into a new list because the request takes a List while the service returns an
        // ImmutableMap.
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
        ImmutableMap<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = remoteServerServices
                .getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
        devicesForSystemQuery.addAll(historicalDeviceInfos.values());
        // NETFLOW, MEDIANET and AVC records are all included in the aggregation.
        Set<FlowTechnologyType> flowTechnologyTypes = new HashSet<>();
        flowTechnologyTypes.add(FlowTechnologyType.NETFLOW);
        flowTechnologyTypes.add(FlowTechnologyType.MEDIANET);
        flowTechnologyTypes.add(FlowTechnologyType.AVC);

        // The request uses five-minute bins with no business-hours restriction, and it sorts by
        // the caller's totalDataSortBy.
        final NFReportGrabRequest request = new NFTopAggregationGrabRequest(this,
                NFCommands.GRAB_TOP_AGGREGATION_DATA, reportDefinition.getReportType(), reportDefinition,
                flowTechnologyTypes, deviceInfoRequestParameters, devicesForSystemQuery, startTimeMillis, endTimeMillis,
                FlowBinDuration.FIVE_MINUTES, BusinessHoursRange.NONE, totalDataSortBy, displayFilter, interfaceType,
                directionType, flexSearchString);

        final NFService nfService = remoteServerServices.getNFService();
        // Queuing only yields the JobDetail; the job does not start until one of the start calls
        // below.
        final JobDetail jobDetail = nfService.queue(request);

        // When useQueue is true the job waits its turn in the service queue. Otherwise it starts
        // at once on behalf of the given user.
        final CommandResult commandResult = useQueue ? nfService.startCancellable(jobDetail)
                : nfService.startCancellableImmediately(user, jobDetail, null);

        // Only an NFTopAggregationGrabResult is handled; any other result type, including null,
        // falls through to the generic Exception.
        if (commandResult instanceof NFTopAggregationGrabResult) {
            // Capacities are looked up for the requested site before the error check. They are
            // computed even when the result turns out to be an error.
            final Long inputCapacity = SiteHelperUtils.getInputCapacityForWanInterfaces(siteId, sitesManager,
                    userDefinedEntityProperties, capacityService);
            final Long outputCapacity = SiteHelperUtils.getOutputCapacityForWanInterfaces(siteId, sitesManager,
                    userDefinedEntityProperties, capacityService);
            final NFTopAggregationGrabResult aggregationResult = (NFTopAggregationGrabResult) commandResult;
            // Every error message is collected, one per line. A flex-expression error is flagged
            // separately because only that case can map to the WAN-specific message.
            if (aggregationResult.isError()) {
                final List<Throwable> errorList = aggregationResult.getErrorList();
                final StringBuilder stringBuilder = new StringBuilder();
                boolean flexSearchProblem = false;
                for (Throwable throwable : errorList) {
                    stringBuilder.append(throwable.getMessage());
                    stringBuilder.append("\n");
                    if (throwable instanceof InvalidFlexExpressionException
                            || throwable instanceof UnsupportedFlexAttributeException) {
                        flexSearchProblem = true;
                    }
                }
                // Both conditions are needed: a flex error is present, and some message says the
                // filter matched no devices or interfaces. Either one alone produces the
                // BAD_REQUEST response with the full message text.
                if (flexSearchProblem && stringBuilder.toString().contains(
                        "Unable to resolve the filter string to any devices or interfaces for ")) {
                    throw new IllegalArgumentException("No valid WAN devices or interfaces were found.");
                }
                throw new JsonRestApiException(Response.Status.BAD_REQUEST, stringBuilder.toString(),
                        HttpRestApiBundleActivator.getSwaggerPath());
            }
            return convertResults(aggregationResult, inputCapacity, outputCapacity);
        }

        else {
            throw new Exception("The results of the report were an unexpected type and could not be parsed. "
                    + "Please contact LiveAction");
        }
    }

    /**
     * The returned expression always restricts to WAN or XCON entities. For a site with name HQ
     * and user filter x, it becomes SITE="HQ" & (WAN | XCON) & (x), where SITE, WAN and XCON stand
     * for the syntax constants.
     */
    private String generateFlexSearchString(String siteId, String userProvidedFlexSearch)
            throws IllegalArgumentException {
        String flexSearchString = "(" + FlexSearchStringUtils.ENTITY_WAN_FLEX_SYNTAX + " | "
                + FlexSearchStringUtils.ENTITY_XCON_FLEX_SYNTAX + ")";

        if (siteId != null && !siteId.isEmpty()) {
            final String siteName;
            // The unspecified-site ID is matched before the manager lookup, so it resolves without
            // a stored Site.
            if (SiteConstants.UNSPECIFIED_SITE.getId().equals(siteId)) {
                siteName = SiteConstants.UNSPECIFIED_SITE.getSiteName();
            } else {
                Site site = sitesManager.getSiteById(siteId);
                if (site == null) {
                    throw new IllegalArgumentException("No site found with ID " + siteId);
                }
                siteName = site.getSiteName();
            }
            // The site clause is prepended and ANDed with the WAN or XCON group, so results must
            // match both.
            flexSearchString = FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX + "=\"" + siteName + "\" & "
                    + flexSearchString;
        }

        if (!StringUtils.isNullOrEmptyString(userProvidedFlexSearch)) {
            // The user expression is parenthesized, so any | inside it is grouped and ANDed as a
            // whole with the scope clauses.
            return flexSearchString + " & (" + userProvidedFlexSearch + ")";
        }

        return flexSearchString;
    }

    /**
     * Flattens every top-N list in the result map regardless of its key and drops records that
     * createApplicationAttribute rejects. It then sorts by inbound bytes, descending, using a
     * reversed NumberComparator.
     */
    private List<TopologyFlowAttribute> convertResults(NFTopAggregationGrabResult aggregationResult,
            Long inputCapacity, Long outputCapacity) {
        ValidationUtils.checkNull(aggregationResult);

        final List<TopologyFlowAttribute> applicationAttributes = new ArrayList<>();

        Map<Integer, List<FlexDataEntry>> topNFlexDataEntries = aggregationResult.getTopNFlexDataEntries();
        for (List<FlexDataEntry> flexDataSet : topNFlexDataEntries.values()) {
            for (FlexDataEntry flexEntry : flexDataSet) {
                FlexDataRecord flexDataRecord = flexEntry.getFlexDataRecord();
                TopologyFlowAttribute applicationAttribute = createApplicationAttribute(flexDataRecord, inputCapacity,
                        outputCapacity);
                if (applicationAttribute != null) {
                    applicationAttributes.add(applicationAttribute);
                }
            }
        }

        // Sort highest inbound bytes first
        applicationAttributes.sort((o1, o2) -> NumberComparator.getInstance().reversed()
                .compare(o1.getData().getIn().getBytes().getValue(), o2.getData().getIn().getBytes().getValue()));
        // The returned list is a new mutable ArrayList; it is empty when the result has no
        // entries.
        return applicationAttributes;
    }

    /**
     * Returns null, which convertResults skips, when the extractor yields no attribute or
     * NetFlowEntryUtils yields no FlowData for the record.
     */
    private TopologyFlowAttribute createApplicationAttribute(FlexDataRecord flexDataRecord, Long inputCapacity,
            Long outputCapacity) {
        ValidationUtils.checkNull(flexDataRecord);

        TopologyFlowAttribute flowApplication = applicationFlowAttributeExtractor.apply(flexDataRecord.getDataRecord());
        if (flowApplication != null) {
            // The site capacities passed in here feed the utilization values inside the FlowData.
            FlowData flowData = NetFlowEntryUtils.getFlowData(flexDataRecord, inputCapacity, outputCapacity);
            if (flowData != null) {
                // The attribute's status is the worst status found across the flow data's metrics.
                flowApplication.setStatus(flowData.getWorstStatus());
                flowApplication.setData(flowData);
                return flowApplication;
            }
        }
        return null;
    }
}
