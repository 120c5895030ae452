/*
 * Builds a table of network interfaces for the devices the requesting user may view, narrowed by a
 * flex search. execute first gets the viewable device serials and filters them through the
 * flex-search resolver. It then resolves the interfaces the search names and turns them into a
 * predicate applied while device resources are generated in bulk. Finally it writes one recordset
 * row per surviving interface into sixteen columns. parseResults turns that recordset into
 * aggregation results through a parser built by getBaseBuilder. A shared atomic flag set by cancel
 * is checked before each device and each interface, so a cancelled run returns the rows written so
 * far.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.server.core.service.RemoteServerServices;
import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.JsonRestApiException;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.validators.ExecutionTypeValidator;
import com.melritix.lanet.server.rest.parameters.validators.FlexSearchEntityExpressionOnlyValidator;
import com.melritix.lanet.server.rest.parameters.validators.ParameterValidator;
import com.melritix.lanet.server.rest.reports.AbstractTypedRestReport;
import com.melritix.lanet.server.rest.reports.parsers.RecordsetFieldDisplaySchema;
import com.melritix.lanet.server.rest.reports.parsers.RestReportTableRecordsetParser;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.DeviceResource;
import com.melritix.lanet.server.rest.resources.DeviceResourceFactory;
import com.melritix.lanet.server.rest.resources.InterfaceResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses can change how devices and interfaces are chosen by overriding getDeviceSerials or
 * getInterfacesToShow, and can add display rules by extending the builder from getBaseBuilder.
 */
public abstract class InterfacesBaseReport extends AbstractTypedRestReport<Recordset> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Column names shared by the recordset built in execute and the parser built in
     * getBaseBuilder, so renaming one changes both sides together.
     */
    protected static final String FIELD_DEVICE = "Device";
    protected static final String FIELD_INTERFACE_NAME = "InterfaceName";
    protected static final String FIELD_INTERFACE_IP_ADDRESS = "IpAddress";
    protected static final String FIELD_SUBNET_MASK = "SubnetMask";
    protected static final String FIELD_SITE = "Site";
    protected static final String FIELD_WAN_TYPE = "WANType";
    protected static final String FIELD_SERVICE_PROVIDER = "ServiceProvider";
    protected static final String FIELD_INPUT_CAPACITY = "InputCapacity";
    protected static final String FIELD_OUTPUT_CAPACITY = "OutputCapacity";
    protected static final String FIELD_ABBREVIATED_NAME = "AbbreviatedName";
    protected static final String FIELD_IF_INDEX = "IfIndex";
    protected static final String FIELD_DESCRIPTION = "Description";
    protected static final String FIELD_SPEED = "Speed";
    protected static final String FIELD_TYPE = "Type";
    protected static final String FIELD_LABEL = "Label";
    protected static final String FIELD_TAGS = "Tags";

    private final RemoteServerServices remoteServerServices;
    private final SdfConfigManager configManager;
    private final UserDefinedEntityProperties userDefinedEntityProperties;
    private final HierarchyMonitorModel hierarchyModel;
    private final CapacityService capacityService;
    private final GroupService groupService;
    protected final FlexSearchStringDeviceResolver deviceResolver;
    /**
     * Written by cancel and read inside the loops of execute, which may run on different threads;
     * the atomic type makes the change visible to the running loop.
     */
    private final AtomicBoolean isCancelled = new AtomicBoolean();

    public InterfacesBaseReport(final RemoteServerServices remoteServerServices,
                                final SdfConfigManager configManager,
                                final UserDefinedEntityProperties userDefinedEntityProperties,
                                final HierarchyMonitorModel hierarchyModel,
                                final CapacityService capacityService,
                                final GroupService groupService,
                                final FlexSearchStringDeviceResolver deviceResolver) {

        this.remoteServerServices = remoteServerServices;
        this.configManager = configManager;
        this.userDefinedEntityProperties = userDefinedEntityProperties;
        this.hierarchyModel = hierarchyModel;
        this.capacityService = capacityService;
        this.groupService = groupService;
        this.deviceResolver = deviceResolver;
    }

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Collections.singletonList(ChartType.AGGREGATION);
    }

    @Override
    public Set<QueryParameterType<?>> getRequiredParameterTypes() {
        return CollectionUtils.toImmutableSet(QueryParameterType.EXECUTION_TYPE, QueryParameterType.FLEX_SEARCH);
    }

    @Override
    public List<ParameterValidator> getRequiredValidators() {
        final List<ParameterValidator> validators = new ArrayList<>();
        validators.add(new ExecutionTypeValidator(getSupportedChartTypes()));
        validators.add(new FlexSearchEntityExpressionOnlyValidator());
        return validators;
    }

    @Override
    protected Recordset execute() {
        final Set<DeviceSerial> deviceSerialsToQueryFor = getDeviceSerials();
        // When no device survives the viewable-and-search filter, the request fails with HTTP 400
        // instead of returning an empty table; the same message string is passed twice.
        if (deviceSerialsToQueryFor.isEmpty()) {
            final String userMessage = "No interfaces could be resolved based upon the provided flex search.";
            throw new JsonRestApiException(Response.Status.BAD_REQUEST, userMessage, userMessage, HttpRestApiBundleActivator.getSwaggerPath());
        }

        final String flexSearchString = getValue(QueryParameterType.FLEX_SEARCH);
        // A null result here means the search was blank, and createInterfaceResourceFilter then
        // lets every interface through.
        final Set<InterfaceEntityId> interfacesToShow = getInterfacesToShow(flexSearchString, deviceSerialsToQueryFor);

        final Predicate<InterfaceResource> interfaceResourcePredicate = createInterfaceResourceFilter(interfacesToShow);
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
        final List<DeviceResource> deviceResources = DeviceResourceFactory.generateBulkResources(
                configManager,
                historicalDeviceInfoService,
                userDefinedEntityProperties,
                hierarchyModel,
                capacityService,
                groupService,
                null,
                deviceSerialsToQueryFor,
                interfaceResourcePredicate,
                false);

        // The order of these addField calls fixes the column positions, and setFieldValues below
        // fills them by position, so adding, removing or moving a column must be done in both
        // places.
        final Recordset results = RecordsetProvider.getDefaultProvider().createRecordset();
        results.addField(new FieldDef(FIELD_INTERFACE_NAME, "string"));
        results.addField(new FieldDef(FIELD_INTERFACE_IP_ADDRESS, "string", true));
        results.addField(new FieldDef(FIELD_SUBNET_MASK, "string", true));
        results.addField(new FieldDef(FIELD_DEVICE, "DeviceSerial"));
        results.addField(new FieldDef(FIELD_SITE, "string", true));
        results.addField(new FieldDef(FIELD_WAN_TYPE, "string", true));
        results.addField(new FieldDef(FIELD_SERVICE_PROVIDER, "string", true));
        results.addField(new FieldDef(FIELD_INPUT_CAPACITY, "long", true));
        results.addField(new FieldDef(FIELD_OUTPUT_CAPACITY, "long", true));
        results.addField(new FieldDef(FIELD_ABBREVIATED_NAME, "string", true));
        results.addField(new FieldDef(FIELD_IF_INDEX, "long", true));
        results.addField(new FieldDef(FIELD_DESCRIPTION, "string", true));
        results.addField(new FieldDef(FIELD_SPEED, "long", true));
        results.addField(new FieldDef(FIELD_TYPE, "string", true));
        results.addField(new FieldDef(FIELD_LABEL, "string", true));
        results.addField(new FieldDef(FIELD_TAGS, "string", true));

        // One appender serves the whole recordset; each row is filled with setFieldValues and then
        // written by commit.
        final RecordWriter appender = results.createAppender();

        for (final DeviceResource deviceResource : deviceResources) {
            // Checked before each device; an early return keeps the rows already committed, so a
            // cancelled report is partial rather than empty.
            if (isCancelled.get()) {
                return results;
            }

            // Stays null when the device has no site tag, leaving the Site cell empty for every
            // interface of that device.
            String site = null;
            final EntityTag siteEntity = deviceResource.getSite();
            if (siteEntity != null) {
                site = siteEntity.getDisplayName();
            }

            final List<InterfaceResource> interfaces = deviceResource.getInterfaces();

            for (final InterfaceResource interfaceResource : interfaces) {
                // Checked again per interface so that a device with many interfaces does not delay
                // cancellation until it is finished.
                if (isCancelled.get()) {
                    return results;
                }

                final DeviceSerial deviceSerial = deviceResource.getSerial();
                final String interfaceName = interfaceResource.getName();
                final String abbreviatedName = interfaceResource.getAbbreviatedName();
                // Address and mask objects are formatted to text, and a missing value becomes a
                // null cell instead of a failed call.
                final String ipAddress = (interfaceResource.getAddress() == null) ? null : interfaceResource.getAddress().format();
                final String subnetMask = (interfaceResource.getSubnetMask() == null) ? null : interfaceResource.getSubnetMask().format();
                final String description = interfaceResource.getDescription();
                final Long interfaceIndex = interfaceResource.getIfIndex();
                final String serviceProvider = (interfaceResource.getServiceProvider() == null) ? null : interfaceResource.getServiceProvider().getName();
                final Long inputCapacity = interfaceResource.getInputCapacity();
                final Long outputCapacity = interfaceResource.getOutputCapacity();
                final String label = (interfaceResource.getLabel() == null) ? null : interfaceResource.getLabel().getDisplayName();
                final Long speed = interfaceResource.getSpeed();
                final String type = interfaceResource.getType();
                // An interface whose WAN type is NONE gets a null cell, so only real WAN types
                // show a display name.
                final String wanType = (interfaceResource.getWanType() == WanType.NONE) ? null : interfaceResource.getWanType().getDisplayName();

                // Tag display names are joined with a comma and a space; for tags shown as Core
                // and Edge the cell reads "Core, Edge", in the set's iteration order, and the cell
                // is null when there are no tags.
                String tags = null;
                final Set<EntityTag> tagsEntities = interfaceResource.getTags();
                if ((tagsEntities != null) && !tagsEntities.isEmpty()) {
                    final List<String> separatedTags = new ArrayList<>();

                    for (final EntityTag entityTag : tagsEntities) {
                        final String tagDispplayName = entityTag.getDisplayName();
                        separatedTags.add(tagDispplayName);
                    }

                    tags = String.join(", ", separatedTags);
                }

                // Arguments are positional and must follow the exact order of the addField calls
                // above.
                appender.setFieldValues(interfaceName,
                        ipAddress,
                        subnetMask,
                        deviceSerial,
                        site,
                        wanType,
                        serviceProvider,
                        inputCapacity,
                        outputCapacity,
                        abbreviatedName,
                        interfaceIndex,
                        description,
                        speed,
                        type,
                        label,
                        tags);
                appender.commit();
            }
        }
        return results;
    }

    @Override
    protected void cancel() {
        // The flag only takes effect at the next check in execute; the call itself neither waits
        // for execute nor stops it.
        isCancelled.set(true);
    }

    @Override
    protected List<AggregationResultsResource> parseResults(final Recordset results) {
        ValidationUtils.checkNull(results);
        final RestReportTableRecordsetParser parser = getBaseBuilder()
                .build();
        return parser.parse(results);
    }

    protected RestReportTableRecordsetParser.Builder getBaseBuilder() {
        // Rows are keyed by interface name plus device, so the same interface name on two devices
        // gives two rows; devices are shown by serial string, capacities in Kbps, speed in bps,
        // and the site column is typed as SiteName.
        return new RestReportTableRecordsetParser.Builder()
                .keyFields(FIELD_INTERFACE_NAME, FIELD_DEVICE)
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder<DeviceSerial>(FIELD_DEVICE).stringConverter(DeviceSerial::getSerialString).build())
                .addFieldDisplaySchema(FIELD_INPUT_CAPACITY, "Kbps")
                .addFieldDisplaySchema(FIELD_OUTPUT_CAPACITY, "Kbps")
                .addFieldDisplaySchema(FIELD_SPEED, "bps")
                .addFieldDisplaySchema(new RecordsetFieldDisplaySchema.Builder(FIELD_SITE).type("SiteName").build());
    }

    protected Set<DeviceSerial> getDeviceSerials() {
        // Starts from the devices the current username may view and, when a flex search is
        // present, keeps only those the resolver matches within that set; with no search the full
        // viewable set is returned.
        final UserAccountManager userAccountManager = remoteServerServices.getUserAccountManager();
        final HistoricalDeviceInfoService historicalDeviceInfoService = remoteServerServices.getHistoricalDeviceInfoService();
        Set<DeviceSerial> deviceSerialsToQueryFor = UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                historicalDeviceInfoService,
                configManager,
                getUsername(),
                false);

        final String flexSearch = getValue(QueryParameterType.FLEX_SEARCH);
        if (!StringUtils.isNullOrEmptyString(flexSearch)) {
            deviceSerialsToQueryFor = deviceResolver.resolveDevices(flexSearch, deviceSerialsToQueryFor);
        }

        return deviceSerialsToQueryFor;
    }

    protected Set<InterfaceEntityId> getInterfacesToShow(final String flexSearchString, final Set<DeviceSerial> deviceSerialsToQueryFor) {
        // The device set must not be null; a null search or one of only whitespace returns null,
        // meaning no interface filtering, otherwise the resolver picks interfaces within the given
        // devices.
        ValidationUtils.checkNull(deviceSerialsToQueryFor);

        if ((flexSearchString == null) || flexSearchString.trim().isEmpty()) {
            return null;
        }

        return deviceResolver.resolveInterfaces(flexSearchString, deviceSerialsToQueryFor);
    }

    private static Predicate<InterfaceResource> createInterfaceResourceFilter(final Set<InterfaceEntityId> interfacesToShow) {
        // A null set accepts every interface, while a non-null empty set leads to a filter that
        // rejects them all.
        if (interfacesToShow == null) {
            return DeviceResourceFactory.ACCEPT_ALL_INTERFACES;
        }

        // Interface ids are grouped by device; for example ids (A, Gi0/1), (A, Gi0/2) and (B,
        // Gi0/1) give A to {Gi0/1, Gi0/2} and B to {Gi0/1}, so Gi0/2 on device B is rejected.
        final Map<DeviceSerial, Set<String>> deviceSerialToInterfaceNamesMap = new HashMap<>();

        for (final InterfaceEntityId interfaceEntityId : interfacesToShow) {
            final Set<String> interfaceNames = deviceSerialToInterfaceNamesMap.computeIfAbsent(interfaceEntityId.getDeviceSerial(), serial -> new HashSet<>());
            interfaceNames.add(interfaceEntityId.getInterfaceName());
        }

        // A null interface is rejected, and a device missing from the map looks up an empty set,
        // so none of its interfaces pass.
        return (InterfaceResource interfaceResource) -> (interfaceResource != null) && deviceSerialToInterfaceNamesMap.getOrDefault(interfaceResource.getDeviceSerial(), Collections.emptySet()).contains(interfaceResource.getName());
    }
}
