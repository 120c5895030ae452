/*
 * Builds an interface status report for a requested time window. It rejects the request when no
 * devices are configured or when the flex search resolves no devices. It then queries interface
 * status results for the resolved devices, keeps only the interfaces the search selects, and turns
 * them into a status recordset. That recordset is left-outer-joined with the interface metadata
 * produced by the parent report, matching the status DeviceSerial to the metadata Device and
 * matching InterfaceName, so every status row is kept. parseResults then formats the merged rows,
 * ordering the visible columns and hiding several others.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.query.RecordsetQuery;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.common.core.status.EntityStatusManager;
import com.melritix.lanet.common.core.status.EntityStatusResult;
import com.melritix.lanet.common.core.status.MultipleEntityStatusResults;
import com.melritix.lanet.common.core.status.StatusEntityType;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.tasks.InterfaceStatusEntityIndicatorGenerationTask;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.qos.comparison.TimeRange;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.parameters.validators.TimeRangeValidator;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

public class InterfaceStatusReport extends InterfacesBaseReport {
    /**
     * Kept here as well as in the parent so execute can check whether any device is configured at
     * all.
     */
    private final SdfConfigManager configManager;
    /**
     * Source of per-interface status results over a time range.
     */
    private final EntityStatusManager entityStatusManager;

    public InterfaceStatusReport(RemoteServerServices remoteServerServices, SdfConfigManager configManager, UserDefinedEntityProperties userDefinedEntityProperties, HierarchyMonitorModel hierarchyModel, CapacityService capacityService, GroupService groupService, EntityStatusManager entityStatusManager, FlexSearchStringDeviceResolver deviceResolver)
    {
        super(remoteServerServices, configManager, userDefinedEntityProperties, hierarchyModel, capacityService, groupService, deviceResolver);
        this.configManager = configManager;
        this.entityStatusManager = entityStatusManager;
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        // Copies the parent's set before adding the two date parameters, so the parent's set is
        // never changed.
        Set<QueryParameterType<?>> requiredParameterTypes = new HashSet<>(super.getRequiredParameterTypes());
        requiredParameterTypes.add(QueryParameterType.START_DATE);
        requiredParameterTypes.add(QueryParameterType.END_DATE);
        return requiredParameterTypes;
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        // Copies the parent's validators and appends a TimeRangeValidator for the start and end
        // dates this report adds.
        List<ParameterValidator> validators = new ArrayList<>(super.getRequiredValidators());

        validators.add(new TimeRangeValidator());
        return validators;
    }

    @Override
    protected Recordset execute() {
        Date startDate = getValue(QueryParameterType.START_DATE);
        Date endDate = getValue(QueryParameterType.END_DATE);
        long validatedStartTime = startDate.getTime();
        long validatedEndTime = endDate.getTime();

        // The configured-devices check comes before the flex search is resolved, so the caller can
        // tell "nothing configured" apart from "search matched nothing".
        if (configManager.getDeviceSerials().isEmpty()) {
            String userMessage = "No devices are configured so no interfaces were found.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, userMessage, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        Set<DeviceSerial> deviceSerialsToQueryFor = getDeviceSerials();
        if (deviceSerialsToQueryFor.isEmpty()) {
            String userMessage = "No interfaces could be resolved based upon the provided flex search.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, userMessage, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        // createResultFilter treats a null result as no restriction.
        Set<InterfaceEntityId> interfacesToShow = getInterfacesToShow(flexSearchString, deviceSerialsToQueryFor);

        Predicate<InterfaceStatusEntityId> resultsFilter = createResultFilter(interfacesToShow);

        // The query covers every interface of the resolved devices within the time range;
        // narrowing to single interfaces happens in the stream below.
        MultipleEntityStatusResults<InterfaceStatusEntityId> interfaceStatusResults = entityStatusManager.query(StatusEntityType.INTERFACE, deviceSerialsToQueryFor, new TimeRange(validatedStartTime, validatedEndTime));

        List<EntityStatusResult<InterfaceStatusEntityId>> filteredResults = interfaceStatusResults.getResults()
                .stream()
                .filter(result -> resultsFilter.test(result.getStatusEntityId()))
                .collect(Collectors.toList());

        // The filtered list is wrapped again so the recordset built from it holds only the kept
        // interfaces.
        MultipleEntityStatusResults<InterfaceStatusEntityId> finalResults = new MultipleEntityStatusResults<>(filteredResults);
        Recordset interfaceStatus = InterfaceStatusEntityIndicatorGenerationTask.createRecordset(finalResults);

        // The parent's recordset supplies the metadata columns that are joined onto the status
        // rows.
        Recordset interfaceMetadata = super.execute();

        // The select list takes every status field under alias r1, then only those metadata fields
        // under r2 whose names are not already taken. For example, if both recordsets have
        // InterfaceName, only r1.InterfaceName is selected, so the output has no duplicate column
        // names.
        List<String> fields = new ArrayList<>();
        Set<String> addedFieldNames = new HashSet<>();

        for (String fieldName : interfaceStatus.getFieldNames()) {
            fields.add(addAlias("r1", fieldName));
            addedFieldNames.add(fieldName);
        }

        for (String fieldName : interfaceMetadata.getFieldNames()) {
            if (addedFieldNames.contains(fieldName)) {
                continue; // Already added the field
            }

            fields.add(addAlias("r2", fieldName));
        }

        // The left outer join keys on r1.DeviceSerial = r2.Device and r1.InterfaceName =
        // r2.InterfaceName. A status row with no matching metadata row is still kept.
        Recordset mergedRecordset = RecordsetQuery
                                        .select(fields.toArray(new String[fields.size()]))
                                        .from(interfaceStatus, "r1")
                                        .leftOuterJoin(interfaceMetadata, "r2").onEquals(addAlias("r1", "DeviceSerial"), addAlias("r2", "Device"))
                                        .andEquals(addAlias("r1", "InterfaceName"), addAlias("r2", "InterfaceName"))
                                        .toRecordset();

        return mergedRecordset;
    }

    @Override
    protected List<AggregationResultsResource> parseResults(Recordset results) {
        ValidationUtils.checkNull(results);

        // InterfaceStatus gets the "status" display schema, and StatusIndicator values are
        // rendered through their display name. The listed fields come first in the given order,
        // and the hidden fields stay out of the visible table.
        RestReportTableRecordsetParser parser = getBaseBuilder()
                .addFieldDisplaySchema("InterfaceStatus", "status", "")
                .addDataTypeStringConverter("StatusIndicator", EntityStatusIndicator::getDisplayName)
                .order("InterfaceName", "InterfaceStatus", "Site", "Device", "IpAddress", "SubnetMask", "Description", "ServiceProvider", "InputCapacity", "OutputCapacity", "WANType", "Tags")
                .hideField("DeviceSerial")
                .hideField("CongestionDrops")
                .hideField("AbbreviatedName")
                .hideField("IfIndex")
                .hideField("Speed")
                .hideField("Type")
                .hideField("Label")
                .build();

        return parser.parse(results);
    }

    /**
     * Qualifies a field with a join alias; for example, addAlias("r1", "DeviceSerial") gives
     * "r1.DeviceSerial". A null alias or field is rejected by checkNull.
     */
    private static String addAlias(String alias, String field) {
        ValidationUtils.checkNull(alias);
        ValidationUtils.checkNull(field);
        return alias + "." + field;
    }

    /**
     * A null set yields a filter that accepts every result. Otherwise each InterfaceEntityId
     * becomes an InterfaceStatusEntityId with the same device serial and interface name, and a
     * result passes only if its id is in that set, as decided by InterfaceStatusEntityId's equals
     * and hashCode. An empty set therefore lets nothing through.
     */
    private static Predicate<InterfaceStatusEntityId> createResultFilter(Set<InterfaceEntityId> interfacesToShow) {
        if (interfacesToShow == null) {
            return (id) -> true;
        }

        Set<InterfaceStatusEntityId> validEntityIds = interfacesToShow.stream().map(id -> new InterfaceStatusEntityId(id.getDeviceSerial(), id.getInterfaceName())).collect(Collectors.toSet());
        return validEntityIds::contains;
    }
}
