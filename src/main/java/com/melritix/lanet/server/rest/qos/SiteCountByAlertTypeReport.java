/*
 * Counts sites per alert type over a time range for a requested site. execute finds the devices of
 * that site that the user may view, asks the QoS query engine for the counts immediately under a
 * new run id, and returns the flex entries with their options manager. parseResults hands these to
 * the inherited flex-table parser, sorted by the integer value field labelled "Site Count". runId
 * is the only state linking execute to cancel.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexentry.util.FlexFieldMapper;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.rest.controllers.InfoElementsController;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.SiteValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.qos.comparison.ReportExceptionUtils;
import com.melritix.lanet.server.rest.reports.parsers.flex.SortedByField;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SiteCountByAlertTypeReport extends QosSingleFlexTableReport<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {

    /**
     * Alert type is carried in the generic name element and its count in the generic integer value
     * element; rows are keyed by alert type alone.
     */
    private final InfoElementResource alertTypeInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NAME.getId());
    private final InfoElementResource siteCountInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId());

    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager configManager;
    /**
     * Replaced on each execute; while it is null, cancel makes no call.
     */
    private String runId;

    public SiteCountByAlertTypeReport(final RemoteServerServices remoteServerServices,
                                      UserDefinedEntityProperties userDefinedEntityProperties, SdfConfigManager configManager) {
        // The services object goes both to the superclass and to this class's own field.
        super(remoteServerServices);
        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.configManager = configManager;
    }


    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Only aggregation output is offered, which is why no time series element is given below.
        return Collections.singletonList(ChartType.AGGREGATION);
    }


    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // A HashSet, so the order of the required types is not defined.
        final Set<QueryParameterType<?>> types = new HashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.SITE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        // The second argument is true here, unlike in the site bandwidth report.
        validators.add(new SiteValidator(userDefinedEntityProperties, true));
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        final List<InfoElementId> keyInfoElements = new ArrayList<>();
        keyInfoElements.add(alertTypeInfoElementResource.getInfoElementId());
        return keyInfoElements;
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // Null because this report produces no time series.
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        return Arrays.asList(alertTypeInfoElementResource.getInfoElementId(), siteCountInfoElementResource.getInfoElementId());
    }

    @Override
    protected Pair<List<FlexDataEntry>, FlexFlowOptionsManager> execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String site = getValue(QueryParameterType.SITE);

        // Both dates must be non-null by this point; a missing date would throw
        // NullPointerException here.
        final long validatedStartTime = startDate.getTime();
        final long validatedEndTime = endDate.getTime();

        // The query is limited to devices of the site that this user is allowed to view.
        final Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(site, getUsername(),
                remoteServerServices.getUserAccountManager(), remoteServerServices.getHistoricalDeviceInfoService(),
                userDefinedEntityProperties, configManager);

        // The id is stored before the blocking query starts, so cancel can target the running
        // request.
        runId = remoteServerServices.getQosQueryEngine().generateId();
        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            return remoteServerServices.getQosQueryEngine().getSiteCountByAlertTypeDataImmediately(liveActionUser, runId,
                    deviceSerialsToQueryFor, validatedStartTime, validatedEndTime);
        } catch (NoSuchUserException e) {
            throw ReportExceptionUtils.createUserFacingException(e.getMessage());
        }
    }

    @Override
    public void cancel() {
        if (runId != null) {
            remoteServerServices.getQosQueryEngine().cancelRequest(runId);
        }
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Pair<List<FlexDataEntry>, FlexFlowOptionsManager> results) {
        // results is not null-checked, so a null pair throws NullPointerException here.
        List<FlexDataEntry> flexDataEntries = results.getFirst();
        final FlexFlowOptionsManager optionsManager = results.getSecond();

        // Rows are sorted by the integer value field, with "Site Count" as the label passed in
        // SortedByField.
        return parseResults(flexDataEntries, new OptionalParsingParameters()
                .withFlexFlowOptionsManager(optionsManager)
                .withSortedByField(new SortedByField(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId(), "Site Count")));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // No field mappers are used; each call returns a new empty list.
        return new ArrayList<>();
    }
}
