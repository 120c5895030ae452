/*
 * Assigns each flex flow record to an application-group name and emits a one-field key that holds
 * that name. Group definitions come from two setters. setServices loads APPLICATIONS-type groups
 * into one global filter map. setApplicationAttributeMaps clears everything and loads
 * "application-attributes" groups per exporter, plus a default map. The extractor tries the global
 * map first, and only when that map is empty does it use the record's exporter map, falling back
 * to the default map. The first filter that accepts the application name supplies the group,
 * otherwise the group is "unknown". No key is produced until setServices has supplied the group
 * service.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.nfstore.query.filter.ApplicationStringFilter;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.KeyValueProperties;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexApplicationGroupKeyMaker implements FlexKeyMaker {

    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * The single element the key is written into; makeNew reuses it so copies produce the same key
     * layout.
     */
    private final InfoElement<?> keyInfoElement;
    private final Template       keyTemplate;

    private final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap;

    /**
     * The skip-list map keeps groups sorted by key and can be iterated while a setter rewrites it.
     */
    private final Map<ApplicationGroupKey, ApplicationStringFilter> applicationGroupFilterMap = new ConcurrentSkipListMap<>();

    /**
     * Inner maps are ConcurrentHashMap, so the order in which an exporter's groups are tried, and
     * therefore which of several overlapping groups wins, is unspecified.
     */
    private final Map<ExporterId, Map<ApplicationGroupKey, ApplicationStringFilter>> applicationGroupFilterMapPerExporter = new ConcurrentHashMap<>();

    /**
     * Used when the record's exporter has no entry here or has only an empty map.
     */
    private final Map<ApplicationGroupKey, ApplicationStringFilter> applicationGroupFilterMapPerExporterDefault = new ConcurrentHashMap<>();

    /**
     * Stays null until setServices runs; while it is null the key extractor returns null for every
     * record.
     */
    private transient KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService;

    /**
     * A placeholder until setServices replaces it. Filters capture whatever extractor is current
     * when they are built, so calling setApplicationAttributeMaps before setServices binds its
     * filters to this placeholder.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    public FlexApplicationGroupKeyMaker(InfoElement<?> keyInfoElement) {
        ValidationUtils.checkNull(keyInfoElement);

        this.keyInfoElement = keyInfoElement;
        keyTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(keyInfoElement)
                .build();

        keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
    }

    @Override
    public FlexApplicationGroupKeyMaker makeNew() {
        // The copy has fresh empty maps and no services, so both setters must be called on it
        // again.
        return new FlexApplicationGroupKeyMaker(keyInfoElement);
    }

    @Override
    public Template getKeyTemplate() {
        return keyTemplate;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted because a missing application name is derived rather than
        // required.
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // A single builder is captured and reused by every invocation of the returned function.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);

        return (flexDataRecord) -> {

            if (appGroupService == null) {
                return null;
            }

            try {
                // A name already stored in the record is preferred; the combined extractor is only
                // consulted when that field is absent.
                String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                if (applicationName == null) {
                    applicationName = combinedApplicationExtractor.extract(flexDataRecord).getName();
                }

                String applicationGroup = null;

                // if we try to use the same filter for an application group for every exporter we use the code below.

                if (!applicationGroupFilterMap.isEmpty()) {

                    // The setters clear and refill this map, so one pass runs over a fixed
                    // snapshot of its entries. When groups overlap, the first in key order wins.
                    List<Map.Entry<ApplicationGroupKey, ApplicationStringFilter>> entrySetList = new ArrayList<>(applicationGroupFilterMap.entrySet());
                    for (Map.Entry<ApplicationGroupKey, ApplicationStringFilter> entry : entrySetList) {
                        if (entry.getValue().acceptNameProvided(flexDataRecord, applicationName)) {
                            applicationGroup = entry.getKey().getApplicationGroupName();
                            break;
                        }
                    }
                } else {
                    // the code below deals with the case where exporters specify their own filters

                    List<Map.Entry<ApplicationGroupKey, ApplicationStringFilter>> filterMap = null;
                    if (!applicationGroupFilterMapPerExporter.isEmpty()) {

                        ExporterId exporterId = null;

                        try {
                            // An EXPORTER_ID field in the record takes precedence over the
                            // record's own exporter id. A decoding error is logged and the code
                            // falls back to the record's id.
                            final ByteBuffer exporterIdByteBuffer = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.EXPORTER_ID);
                            if ( exporterIdByteBuffer != null ) {
                                exporterId = new ExporterId(exporterIdByteBuffer);
                            }
                        } catch (InvalidDataException e) {
                            LOGGER.error("", e);
                        }

                        if ( exporterId == null ) {
                            exporterId = flexDataRecord.getExporterId();
                        }

                        Map<ApplicationGroupKey, ApplicationStringFilter> exporterFilterMap = applicationGroupFilterMapPerExporter.get(exporterId);
                        // An exporter map that is present but empty is treated as absent, so the
                        // default map is used instead.
                        if (exporterFilterMap != null && exporterFilterMap.size() > 0) {
                            filterMap = new ArrayList<>(exporterFilterMap.entrySet());
                        }
                    }

                    // we fallback to the map defined globally, if per-exporter is not available for this exporter
                    // or not defined.

                    if ( filterMap == null ) {
                        filterMap = new ArrayList<>(applicationGroupFilterMapPerExporterDefault.entrySet());
                    }

                    // When the default map is also empty, this loop matches nothing and the group
                    // becomes "unknown".
                    for (Map.Entry<ApplicationGroupKey, ApplicationStringFilter> entry : filterMap) {
                        if (entry.getValue().acceptNameProvided(flexDataRecord, applicationName)) {
                            applicationGroup = entry.getKey().getApplicationGroupName();
                            break;
                        }
                    }
                }

                if (applicationGroup == null) {
                    // Records matching no group, including every record when all maps are empty,
                    // get the literal group "unknown".
                    applicationGroup = "unknown";
                }

                // Called without an id, this fills the template's only field, which is
                // keyInfoElement.
                dataRecordBuilder.addFieldValue(applicationGroup);
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                LOGGER.error("", e);
                // Clearing drops any partial field so the next record starts from an empty
                // builder.
                dataRecordBuilder.clear();
            }

            return null;
        };
    }

    /**
     * Loads only APPLICATIONS-type groups into the global map. Because extraction checks the
     * global map first, any group loaded here hides the per-exporter maps completely. Only four
     * arguments are null-checked, so the Viptela and dynamic resolvers may be null.
     */
    public void setServices(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService,
                            PortAssignmentsManager portAssignmentsManager,
                            CustomApplicationResolver customApplicationResolver,
                            ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {

        ValidationUtils.checkNull(appGroupService);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);

        this.appGroupService = appGroupService;
        // Clearing first makes groups removed from the service disappear. The per-exporter and
        // default maps are left untouched here.
        applicationGroupFilterMap.clear();

        // The extractor is rebuilt from the new resolvers, and every filter built after this point
        // captures it.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors
                .extractCombinedApplication(customApplicationResolver,
                        viptelaDpiApplicationResolver,
                        dynamicCustomApplicationResolver,
                        portAssignmentsManager,
                        combinedNbarIdIntToNameMap,
                        null);

        // The copy is a sorted snapshot, so later changes inside the service do not affect this
        // loop.
        Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = new TreeMap<>(this.appGroupService.getAllProperties());

        for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : allProperties.entrySet()) {
            // Groups of any other type are skipped here; "application-attributes" groups are
            // loaded by setApplicationAttributeMaps instead.
            if (!ApplicationGroupKey.Type.APPLICATIONS.getTypeName().equals(property.getKey().getType())) {
                continue;
            }

            Set<String> applicationNames = new HashSet<>();

            for (ApplicationDefinition applicationDefinition : property.getValue().getDefinitions()) {
                // String.valueOf turns a null definition value into the string "null" instead of
                // failing.
                String applicationName = String.valueOf(applicationDefinition.getValue());
                applicationNames.add(applicationName);
            }

            applicationGroupFilterMap.put(property.getKey(), new ApplicationStringFilter(applicationNames, combinedApplicationExtractor));

            LOGGER.trace(() -> "group: " + property.getKey() + ": " + applicationNames);
        }

        // The supplier form defers calling size() until debug logging is actually enabled.
        LOGGER.debug("groups: {}", applicationGroupFilterMap::size);
    }

    /**
     * Clears all three maps, including the global one. After this call extraction takes the
     * per-exporter path until setServices refills the global map.
     */
    public void setApplicationAttributeMaps(Map<ExporterId, Map<ApplicationGroupKey, ApplicationGroupDefinition>> allPropertiesPerExporter,
                                            Map<ApplicationGroupKey, ApplicationGroupDefinition> allPropertiesPerExporterDefault) {

        ValidationUtils.checkNull(allPropertiesPerExporter);
        ValidationUtils.checkNull(allPropertiesPerExporterDefault);

        applicationGroupFilterMap.clear();
        applicationGroupFilterMapPerExporter.clear();
        applicationGroupFilterMapPerExporterDefault.clear();

        for (Map.Entry<ExporterId, Map<ApplicationGroupKey, ApplicationGroupDefinition>> exporterAllPropertiesEntry : allPropertiesPerExporter
                .entrySet()) {
            // Each exporter gets a map even when none of its groups qualify. Such an empty map
            // sends its records to the default map at extraction time.
            final Map<ApplicationGroupKey, ApplicationStringFilter> exporterApplicationGroupFilterMap = new ConcurrentHashMap<>();

            applicationGroupFilterMapPerExporter
                    .put(exporterAllPropertiesEntry.getKey(), exporterApplicationGroupFilterMap);

            for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> allPropertiesEntry : exporterAllPropertiesEntry
                    .getValue().entrySet()) {

                // Only "application-attributes" groups are kept; every other type is ignored for
                // per-exporter grouping.
                if (!"application-attributes".equals(allPropertiesEntry.getKey().getType())) {
                    continue;
                }

                Set<String> applicationNames = new HashSet<>();

                for (ApplicationDefinition applicationDefinition : allPropertiesEntry.getValue().getDefinitions()) {
                    String applicationName = String.valueOf(applicationDefinition.getValue());
                    applicationNames.add(applicationName);
                }

                exporterApplicationGroupFilterMap.put(allPropertiesEntry.getKey(),
                        new ApplicationStringFilter(applicationNames, combinedApplicationExtractor));

                LOGGER.trace(() -> "group: " + allPropertiesEntry.getKey() + ": " + applicationNames);
            }
        }

        // The default groups use the same type filter and the same name collection as the
        // per-exporter groups above.
        for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> defaultEntry : allPropertiesPerExporterDefault
                .entrySet()) {

            if (!"application-attributes".equals(defaultEntry.getKey().getType())) {
                continue;
            }

            Set<String> applicationNames = new HashSet<>();

            for (ApplicationDefinition applicationDefinition : defaultEntry.getValue().getDefinitions()) {
                String applicationName = String.valueOf(applicationDefinition.getValue());
                applicationNames.add(applicationName);
            }

            applicationGroupFilterMapPerExporterDefault.put(defaultEntry.getKey(),
                    new ApplicationStringFilter(applicationNames, combinedApplicationExtractor));

            LOGGER.trace(() -> "group: " + defaultEntry.getKey() + ": " + applicationNames);
        }

        // Only the number of default groups is logged; the per-exporter counts appear only in the
        // trace lines.
        LOGGER.debug("groups: {}", applicationGroupFilterMapPerExporterDefault::size);
    }
}
