/*
 * Builds an aggregation-only table of alert types and their integer values, for the devices a user
 * may view at one site within a date range. execute resolves that device set, runs an immediate
 * query through the QoS query engine under a new run id, and returns the flex entries paired with
 * their options manager. parseResults unpacks the pair and hands it to the inherited flex-table
 * parsing, sorted on the integer value element. That parsing uses the key and summary info element
 * ids supplied here, and cancel uses the stored run id to stop an in-flight query.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DeviceCountByAlertTypeReport extends QosSingleFlexTableReport<Pair<List<FlexDataEntry>, FlexFlowOptionsManager>> {

    /**
     * The name element is the only key id and the first summary column.
     */
    private final InfoElementResource alertTypeInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_NAME.getId());
    /**
     * The integer value element is the second summary column and the field that parseResults sorts
     * on.
     */
    private final InfoElementResource siteCountInfoElementResource = InfoElementsController.generateInfoElementResource(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId());
    private final RemoteServerServices remoteServerServices;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final SdfConfigManager configManager;
    /**
     * Set by execute and read by cancel; it is null until the first execution, so an earlier
     * cancel does nothing.
     */
    private String runId;

    public DeviceCountByAlertTypeReport(final RemoteServerServices remoteServerServices,
                                        final UserDefinedEntityProperties userDefinedEntityProperties,
                                        final SdfConfigManager configManager) {
        super(remoteServerServices);
        this.remoteServerServices = remoteServerServices;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.configManager = configManager;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        Set<QueryParameterType<?>> types = new LinkedHashSet<>();
        types.add(QueryParameterType.START_DATE);
        types.add(QueryParameterType.END_DATE);
        types.add(QueryParameterType.SITE);
        types.add(QueryParameterType.EXECUTION_TYPE);
        return types;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new TimeRangeValidator());
        validators.add(new SiteValidator(userDefinedEntityProperties, true));
        // Receives the same list that getSupportedChartTypes returns, so the execution types it is
        // given follow that method.
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        return validators;
    }

    @Override
    protected List<InfoElementId> getKeyInfoElementIds() {
        // Only the alert type name element is supplied as a key.
        List<InfoElementId> keyInfoElements = new ArrayList<>();
        keyInfoElements.add(alertTypeInfoElementResource.getInfoElementId());
        return keyInfoElements;
    }

    @Override
    protected InfoElementId getTimeSeriesInfoElementId() {
        // unnecessary for tabular-oriented reports
        return null;
    }

    @Override
    protected Collection<InfoElementId> getSummaryInfoElementIds() {
        // Summary columns in order: the alert type name, then its integer value.
        return Arrays.asList(alertTypeInfoElementResource.getInfoElementId(), siteCountInfoElementResource.getInfoElementId());
    }

    @Override
    protected Pair<List<FlexDataEntry>, FlexFlowOptionsManager> execute() {
        final Date startDate = getValue(QueryParameterType.START_DATE);
        final Date endDate = getValue(QueryParameterType.END_DATE);
        final String site = getValue(QueryParameterType.SITE);

        final long validatedStartTime = startDate.getTime();
        final long validatedEndTime = endDate.getTime();

        // Limits the query to the devices the user can view at the chosen site. The user account
        // manager, device history, entity properties and configuration all feed this lookup.
        final Set<DeviceSerial> deviceSerialsToQueryFor = SiteHelperUtils.getViewableDevicesForSite(site, getUsername(),
                remoteServerServices.getUserAccountManager(), remoteServerServices.getHistoricalDeviceInfoService(),
                userDefinedEntityProperties, configManager);

        // The id is generated and stored before the query runs, so cancel can reach this request
        // while it is running.
        runId = remoteServerServices.getQosQueryEngine().generateId();
        final LiveActionUser liveActionUser = new LiveActionUser(getUsername());
        try {
            return remoteServerServices.getQosQueryEngine().getDeviceCountByAlertTypeDataImmediately(liveActionUser,
                    runId, deviceSerialsToQueryFor, validatedStartTime, validatedEndTime);
        } catch (NoSuchUserException e) {
            // An unknown user surfaces as a user-facing REST error.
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
        // The first element holds the raw entries, and the second holds the options manager that
        // is passed on to the parser.
        final List<FlexDataEntry> flexDataEntries = results.getFirst();
        final FlexFlowOptionsManager optionsManager = results.getSecond();

        return parseResults(flexDataEntries,
                new OptionalParsingParameters()
                        .withFlexFlowOptionsManager(optionsManager)
                        .withSortedByField(new SortedByField(SnmpInfoElements.LIVEACTION_VALUE_INTEGER.getId(), "Device")));
    }

    @Override
    protected List<FlexFieldMapper> getMappers() {
        // Returns a fresh empty list, so no extra field mappers are supplied for this report.
        return new ArrayList<>();
    }
}
