/*
 * Builds two-field aggregation keys: the application name, plus the name of the first configured
 * application group that accepts it. setServices builds the combined application extractor and
 * turns the APPLICATIONS-type entries of the group service into an ordered list of (group key,
 * name filter) pairs. The key extractor reads APPLICATION_NAME from the record, or derives a name
 * when that field is absent. It then scans the list in order and writes both values through a
 * reused builder. Before setServices the list is null and every extractor returns null, so
 * setServices must run before keys can be produced.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexApplicationStringWithGroupKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP).build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_INFOELEMENT_MAP =
            CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Null until setServices; its order decides which group wins when several filters accept the
     * same name.
     */
    private ImmutableList<ImmutablePair<ApplicationGroupKey, ApplicationStringFilter>> applicationGroupFilterList;

    /**
     * Defaults to UNKNOWN_APPLICATION until setServices builds the combined extractor.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor =
            FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;


    @Override
    public FlexApplicationStringWithGroupKeyMaker makeNew() {
        return new FlexApplicationStringWithGroupKeyMaker();
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // Created once and reused by every call of the returned lambda; the fields are added in
        // template order.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_INFOELEMENT_MAP, true);
        return flexDataRecord -> {
            // Without configured groups no key is produced at all, not even one with the name and
            // "unknown".
            if (applicationGroupFilterList == null) {
                return null;
            }
            try {
                // A name already present in the record is preferred; for example, a record
                // carrying APPLICATION_NAME "x" is keyed as "x" without consulting the extractor.
                String applicationName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.APPLICATION_NAME);
                if (applicationName == null) {
                    applicationName = this.combinedApplicationExtractor.extract(flexDataRecord).getName();
                }

                // Group used when no filter accepts the name.
                String applicationGroup = "unknown";
                if (applicationGroupFilterList != null) {
                    // the first group whose filter accepts the application wins
                    for (ImmutablePair<ApplicationGroupKey, ApplicationStringFilter> filterPair : applicationGroupFilterList) {
                        if (filterPair.getSecond().acceptNameProvided(flexDataRecord, applicationName)) {
                            applicationGroup = filterPair.getFirst().getApplicationGroupName();
                            break;
                        }
                    }
                }
                // Order must match KEY_TEMPLATE: application name first, then group.
                dataRecordBuilder.addFieldValue(applicationName);
                dataRecordBuilder.addFieldValue(applicationGroup);

                return dataRecordBuilder.build();
            }
            catch (InvalidDataException ex) {
                // Clearing drops any value already added, so the next record starts from an empty
                // builder.
                LOGGER.error("", ex);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * The Viptela resolver is not null-checked; the other five arguments are.
     */
    public void setServices(KeyValueProperties<ApplicationGroupKey, ApplicationGroupDefinition> appGroupService,
                            PortAssignmentsManager portAssignmentsManager,
                            CustomApplicationResolver customApplicationResolver, ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {
        ValidationUtils.checkNull(appGroupService);
        ValidationUtils.checkNull(portAssignmentsManager);
        ValidationUtils.checkNull(customApplicationResolver);
        ValidationUtils.checkNull(combinedNbarIdIntToNameMap);
        ValidationUtils.checkNull(dynamicCustomApplicationResolver);
        // No projection filter is passed here, so names are derived with the extractor's
        // unfiltered behavior.
        this.combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver, viptelaDpiApplicationResolver, dynamicCustomApplicationResolver,
                portAssignmentsManager, combinedNbarIdIntToNameMap, null);

        // Insertion-ordered, so the sorted order from allProperties survives into the list below.
        Map<ApplicationGroupKey, ApplicationStringFilter> applicationGroupFilterMap = new LinkedHashMap<>();
        // Copying into a TreeMap sorts groups by the keys' natural ordering, which fixes their
        // precedence in the scan.
        Map<ApplicationGroupKey, ApplicationGroupDefinition> allProperties = new TreeMap<>(appGroupService.getAllProperties());
        for (Map.Entry<ApplicationGroupKey, ApplicationGroupDefinition> property : allProperties.entrySet()) {
            // Only groups of the APPLICATIONS type become filters; every other group type is
            // skipped.
            if (!ApplicationGroupKey.Type.APPLICATIONS.getTypeName().equals(property.getKey().getType())) {
                continue;
            }
            // A set, so duplicate application names within one group collapse to one entry.
            Set<String> applicationNames = new HashSet<>();
            for (ApplicationDefinition applicationDefinition : property.getValue().getDefinitions()) {
                // The raw definition's value is an Object, so String.valueOf(Object) is used and a
                // null value becomes the string "null" instead of throwing.
                String applicationName = String.valueOf(applicationDefinition.getValue());
                applicationNames.add(applicationName);
            }
            // Every filter shares the same combined extractor instance built above.
            applicationGroupFilterMap.put(property.getKey(), new ApplicationStringFilter(applicationNames, this.combinedApplicationExtractor));
            LOGGER.trace(() -> "group: " + property.getKey() + ": " + applicationNames);
        }
        // Flattened into pairs so the per-record lookup is a plain ordered scan.
        List<ImmutablePair<ApplicationGroupKey, ApplicationStringFilter>> applicationGroupFilterList = new ArrayList<>();
        for (Map.Entry<ApplicationGroupKey, ApplicationStringFilter> entry : applicationGroupFilterMap.entrySet()) {
            applicationGroupFilterList.add(ImmutablePair.makePair(entry.getKey(), entry.getValue()));
        }

        // Assigned last, after the extractor; the key extractor's null check on this field gates
        // all key building.
        this.applicationGroupFilterList = CollectionUtils.toImmutableList(applicationGroupFilterList);

        // Logs the number of groups through a supplier, so size is only read when debug logging is
        // enabled.
        LOGGER.debug("groups: {}", applicationGroupFilterList::size);
    }

}
