/*
 * Builds a flow template configuration that covers every field seen in a list of flow entries.
 * processDynamicConfig runs processFieldTypes on each entry to collect its template ids. It also
 * adds the template ids of options entries mapped from an entry whose technology type matches an
 * options type. It then fills a "DYNAMIC_CONFIG" configuration from the "ALL" configuration:
 * optional time and record-count fields first, then derived fields, then each collected id in
 * first-seen order. The found flags are primitives, so setting them inside processFieldTypes never
 * changes the caller's values.
 */
package com.melritix.lanet.client.ui.netflow.util;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FlexFlowFieldMappedValue;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeEntryValueProcessor;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateDerivedFieldManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class to process the dynamic configuration information
 */

public class NFDynamicConfigUtil {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Only static methods, so no instances are made.
     */
    private NFDynamicConfigUtil() {
    }

    /**
     * Collects the info element ids of the entry's template, expanding host and overlay session fields
     */
    public static void processFieldTypes(
            final Set<InfoElementId> infoElementIds,
            final NetFlowEntry netFlowEntry,
            boolean isHttpHostFound,
            boolean isSslCommonNameFound,
            boolean isOverlaySessionIdFound) {

        ValidationUtils.checkAllNull(new Object[]{infoElementIds, netFlowEntry});

        // Each template id is either passed through or, for host and overlay session ids, replaced
        // by the ids the data actually supports.
        for (final InfoElementId infoElementId : netFlowEntry.getTemplate()) {

            // A host id from either the IPFIX or the v9 table is kept only if the record carries
            // an HTTP host value. A record carrying an SSL common name adds the IPFIX SSL common
            // name id, whichever table the host id came from.
            if (infoElementId.equals(SnmpInfoElements.AVC_HOST.getId()) || infoElementId.equals(SnmpInfoElementsV9.AVC_HOST.getId())) {
                if (!isHttpHostFound) {
                    // A null result means the record has no such value, so nothing is added.
                    final ByteBuffer hostName = DataRecordExtractors.HTTP_HOST.extract(netFlowEntry.getFlexDataRecord().getDataRecord());
                    if (hostName != null) {
                        isHttpHostFound = true;
                        infoElementIds.add(infoElementId);
                    }
                }
                if (!isSslCommonNameFound) {
                    final ByteBuffer sslCommonName = DataRecordExtractors.SSL_COMMON_NAME.extract(netFlowEntry.getFlexDataRecord().getDataRecord());
                    if (sslCommonName != null) {
                        isSslCommonNameFound = true;
                        infoElementIds.add(SnmpInfoElements.SSL_COMMON_NAME.getId());
                    }
                }
            } else if (infoElementId.equals(SnmpInfoElements.OVERLAY_SESSION_ID_INPUT.getId()) || infoElementId.equals(SnmpInfoElements.OVERLAY_SESSION_ID_OUTPUT.getId())) {
                if (!isOverlaySessionIdFound) {
                    isOverlaySessionIdFound = true;

                    infoElementIds.add(SnmpInfoElements.OVERLAY_SESSION_ID_INPUT.getId());
                    infoElementIds.add(SnmpInfoElements.OVERLAY_SESSION_ID_OUTPUT.getId());
                    infoElementIds.add(SnmpInfoElements.TLOC_LOCAL_SYSTEM_IP_ADDRESS.getId());
                    infoElementIds.add(SnmpInfoElements.TLOC_LOCAL_COLOR.getId());
                    infoElementIds.add(SnmpInfoElements.TLOC_REMOTE_SYSTEM_IP_ADDRESS.getId());
                    infoElementIds.add(SnmpInfoElements.TLOC_REMOTE_COLOR.getId());
                    infoElementIds.add(SnmpInfoElements.TLOC_TUNNEL_PROTOCOL.getId());
                }
            } else {
                // Duplicate ids are absorbed by the caller's Set, so a field that repeats across
                // entries is listed once.
                infoElementIds.add(infoElementId);
            }

        }
    }

    /**
     * Returns the configuration and a map of "TC: " prefixed names for fields taken from mapped
     * options entries. An empty entry list yields no collected ids, so neither time nor record
     * count is added and only derived fields for an empty set are included.
     */
    public static NFDynamicConfigResult processDynamicConfig(
            final FlexFlowTemplateConfigurationManager flexFlowConfigManager,
            final FlowOptionsTypeManager optionsTypeManager,
            final FlowTechnologyTypeEntryMatcher technologyTypeEntyrMatcher,
            final FlexFlowOptionsManager flexFlowOptionsManager,
            final List<NetFlowEntry> entries,
            final boolean includeTime,
            final boolean includeRecordCount) {

        // LinkedHashSet keeps first-seen order, and plain fields are added to the configuration in
        // this order at the end.
        final Set<InfoElementId> infoElementIds = new LinkedHashSet<>();
        // The "ALL" configuration supplies every field definition. Ids it does not know are
        // handled by the lookups below.
        final FlexFlowTemplateConfiguration allFields = flexFlowConfigManager.getFlexFlowTemplateConfiguration("ALL");

        //processor to process the Values based on the Value type
        final FlexFlowTemplateFieldProcessing processing = new FlexFlowTemplateFieldProcessing();
        // Becomes true only when no port application field was derived, which lets the raw
        // application id field through.
        boolean isApplicationTagNeeded = false;
        final HashMap<InfoElementId, String> fieldNameMap = new HashMap<>();


        // These flags are never changed in this method, so every processFieldTypes call receives
        // false for all three.
        boolean isHttpHostFound = false;
        boolean isSslCommonNameFound = false;
        boolean isOverlaySessionIdFound = false;


        //Collect the fields of every entry and of its mapped options entries
        for (final NetFlowEntry netFlowEntry : entries) {

            processFieldTypes(infoElementIds, netFlowEntry, isHttpHostFound, isSslCommonNameFound, isOverlaySessionIdFound);

            for (final FlowOptionsType flowOptionsType : optionsTypeManager.getFlowTechnologyTypes()) {

                // Only options types with an entry value processor can map an entry to another
                // options entry.
                if (flowOptionsType.getFlowOptionsTypeValueProcessor() instanceof FlowOptionsTypeEntryValueProcessor) {
                    // The technology type is looked up again for each options type. A null type
                    // skips the options type.
                    final FlowTechnologyTypeDefinition flowTechType = technologyTypeEntyrMatcher.getType(netFlowEntry);
                    // Options types name their technologies by display name, so the match compares
                    // the entry type's display name.
                    if (flowTechType != null && flowOptionsType.getTechnologyTypeNames().contains(flowTechType.getTechnologyType().getDisplayName())) {
                        final FlexFlowTemplateField flexFlowTemplateField = allFields.getFlexFlowTemplateField(flowOptionsType.getKeyInfoElementId());
                        if (flexFlowTemplateField != null) {
                            // Processing the options type's key field for this entry yields a
                            // FlexFlowFieldMappedValue when an options entry matches the key.
                            final Object object = processing.processFieldForEntry(flexFlowTemplateField, netFlowEntry, flexFlowOptionsManager);
                            if (object instanceof FlexFlowFieldMappedValue) {
                                final Object mappedEntry = ((FlexFlowFieldMappedValue) object).getMappedObjectValue();
                                if (mappedEntry != null && mappedEntry instanceof NetFlowEntry) {
                                    // The mapped entry's template ids are added as they are,
                                    // without the host and overlay handling that processFieldTypes
                                    // applies.
                                    infoElementIds.addAll(((NetFlowEntry) mappedEntry).getTemplate());

                                    for (final InfoElementId mappedEntryFieldType : ((NetFlowEntry) mappedEntry).getTemplate()) {
                                        final FlexFlowTemplateField mappedEntryFlexFlowTemplateField = allFields.getFlexFlowTemplateField(mappedEntryFieldType);
                                        if (mappedEntryFlexFlowTemplateField != null) {
                                            // A field with view name X is listed as "TC: X". A
                                            // repeat id from another mapped entry writes the same
                                            // name again.
                                            fieldNameMap.put(mappedEntryFieldType, "TC: " + mappedEntryFlexFlowTemplateField.getViewName());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        final FlexFlowTemplateConfiguration dynamicConfig = new FlexFlowTemplateConfiguration("DYNAMIC_CONFIG");

        // Time and record count are added only when at least one field was collected, and before
        // the other fields.
        if (includeTime && !infoElementIds.isEmpty()) {
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_TIME.getId()));
        }

        if (includeRecordCount && !infoElementIds.isEmpty()) {
            dynamicConfig.addFlexFlowTemplateField(allFields.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_RECORD_COUNT.getId()));
        }

        final FlexFlowTemplateDerivedFieldManager derivedFieldManager = new FlexFlowTemplateDerivedFieldManager();
        // Derived fields are computed from the collected ids and added before the plain fields.
        dynamicConfig.addFlexFlowTemplateFields(derivedFieldManager.getDerivedFields(allFields, infoElementIds));

        //the application id is only kept when no port application field was derived
        if (dynamicConfig.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId()) == null) {
            isApplicationTagNeeded = true;
        }

        for (final InfoElementId infoElementId : infoElementIds) {
            // Every collected id is added unless it maps, through the IPFIX table, to the
            // application id while a port application field exists. For example, with a derived
            // port application field, the v9 or IPFIX application id is dropped; without one, it
            // is kept.
            if (isApplicationTagNeeded || !SnmpInfoElements.APPLICATION_ID.getId().equals(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId))) {

                FlexFlowTemplateField field = allFields.getFlexFlowTemplateField(infoElementId);
                // Ids missing from "ALL" get a placeholder field, so every collected id still
                // appears in the configuration.
                if (field == null) {
                    field = FlexFlowTemplateConfigurationManager.getUndefinedTemplateField(infoElementId);
                }
                dynamicConfig.addFlexFlowTemplateField(field);
            }
        }

        // The result copies fieldNameMap into its own map.
        return new NFDynamicConfigResult(dynamicConfig, fieldNameMap);
    }
}
