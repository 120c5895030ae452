/*
 * Accepts a flow record only when its exporter is in a chosen set and its conversation key is in a
 * key-to-application-name map. Keys are built once, in extractConversationToApplicationNameMap,
 * from the IPv4 source and destination addresses and ports of projection records. At match time,
 * FlexApplicationProjectionKeyMaker builds a key from the incoming record without its application
 * name, and the lookup hits only when the two byte buffers are equal. Both collections are copied
 * into immutable form at construction, and merge unions several filters into one.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.FlexKeyMakerFlexibleImpl;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationProjectionKeyMaker;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class ApplicationProjectionFilter implements Filter, NodeResult, Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared by all instances and used only to compute lookup keys in getProjectedApplication.
     */
    private static final FlexApplicationProjectionKeyMaker APPLICATION_PROJECTION_KEYMAKER = new FlexApplicationProjectionKeyMaker();

    private final ImmutableSet<ExporterId> exporterIdsToEvaluate;
    private final ImmutableMap<ByteBuffer, String> conversationToApplicationNameMap;

    /**
     * Used to create an ApplicationProjectionFilter that will not match any
     * flow.
     */
    public ApplicationProjectionFilter() {
        // The empty record list makes the extractor return an empty map at once, so this filter
        // rejects every record.
        this(CollectionUtils.emptyImmutableSet(), CollectionUtils.emptyImmutableList());
    }

    public ApplicationProjectionFilter(Set<ExporterId> exporterIdsToEvaluate, List<DataRecord> applicationProjectionRecords) {
        // Records are turned into the key-to-name map before the checks of the main constructor
        // run.
        this(exporterIdsToEvaluate, extractConversationToApplicationNameMap(applicationProjectionRecords));
    }

    public ApplicationProjectionFilter(Set<ExporterId> exporterIdsToEvaluate, Map<ByteBuffer, String> conversationToApplicationNameMap) {
        ValidationUtils.checkNull(exporterIdsToEvaluate);
        ValidationUtils.checkNull(conversationToApplicationNameMap);
        this.exporterIdsToEvaluate = CollectionUtils.toImmutableSet(exporterIdsToEvaluate);
        this.conversationToApplicationNameMap = CollectionUtils.toImmutableMap(conversationToApplicationNameMap);
    }

    /**
     * Duplicate names from different conversations collapse into one entry.
     */
    public Set<String> getApplicationNames() {
        return conversationToApplicationNameMap.values()
                .stream()
                .collect(ImmutableCollectors.toImmutableSet());
    }

    @Override
    public boolean accept(FlexDataRecord record) {
        return getProjectedApplication(record) != null;
    }

    /**
     * Returns null when the record's exporter is not in the set or its conversation key has no map
     * entry. The exporter check comes first, so no key is built for other exporters.
     */
    public String getProjectedApplication(FlexDataRecord record) {
        ValidationUtils.checkNull(record);

        if (!exporterIdsToEvaluate.contains(record.getExporterId())) {
            return null;
        }

        ByteBuffer conversation = APPLICATION_PROJECTION_KEYMAKER.getBufferKeyWithoutAppName(record);
        return conversationToApplicationNameMap.get(conversation);
    }

    @Override
    public void setCountryLookup(CountryLookup countryLookup) {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Covers both collections, so filters built from different records but yielding the same
     * exporters and map are equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(exporterIdsToEvaluate, conversationToApplicationNameMap);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ApplicationProjectionFilter)) {
            return false;
        }

        ApplicationProjectionFilter apf = (ApplicationProjectionFilter) other;
        return Objects.equals(exporterIdsToEvaluate, apf.exporterIdsToEvaluate) &&
                Objects.equals(conversationToApplicationNameMap, apf.conversationToApplicationNameMap);
    }

    /**
     * Combine many ApplicationProjectionFilter into one.
     * <p>
     * The resulting filter will match any conversation that is matched by any of
     * the input filters.
     *
     * @param filters list of filters to combine
     * @return a new ApplicationProjectionFilter that matches everything that
     * any of the input filters does
     */
    public static ApplicationProjectionFilter merge(List<ApplicationProjectionFilter> filters) {
        ValidationUtils.checkNull(filters);

        ImmutableSetBuilder<ExporterId> exporterIdsToEvaluate = new ImmutableSetBuilder<>();
        ImmutableMapBuilder<ByteBuffer, String> conversationToApplicationNameMap = new ImmutableMapBuilder<>();
        // Exporter sets and maps are unioned independently, so after merging, a conversation from
        // one filter also matches records from exporters listed only in another. An empty list
        // yields a filter that matches nothing.
        for (ApplicationProjectionFilter filter : filters) {
            exporterIdsToEvaluate.addAll(filter.exporterIdsToEvaluate);
            conversationToApplicationNameMap.putAll(filter.conversationToApplicationNameMap);
        }

        return new ApplicationProjectionFilter(exporterIdsToEvaluate.freeze(), conversationToApplicationNameMap.freeze());
    }

    public static Map<ByteBuffer, String> extractConversationToApplicationNameMap(List<com.melritix.lanet.commons.core.tech.flow.data.DataRecord> dataRecords) {
        ValidationUtils.checkNull(dataRecords);
        if (dataRecords.isEmpty()) {
            return CollectionUtils.emptyImmutableMap();
        }

        // The key extractor is configured by an IPFIX template holding only the IPv4 addresses and
        // layer-4 ports. These keys must equal the ones getBufferKeyWithoutAppName builds for a
        // lookup to succeed.
        FlexKeyMakerFlexibleImpl keyMaker = new FlexKeyMakerFlexibleImpl(new com.melritix.lanet.commons.core.tech.flow.data.Template.Builder(com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_SRC_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.IPV4_DST_ADDR)
                .addFieldWithMaxLength(SnmpInfoElements.L4_SRC_PORT)
                .addFieldWithMaxLength(SnmpInfoElements.L4_DST_PORT)
                .build());
        FlexKeyMaker.KeyExtractor keyExtractor = keyMaker.getKeyExtractor();

        ImmutableMapBuilder<ByteBuffer, String> map = new ImmutableMapBuilder<>();
        for (com.melritix.lanet.commons.core.tech.flow.data.DataRecord dataRecord : dataRecords) {
            try {
                // The name is read before the key, so a record whose name or key fields cannot be
                // read is logged and skipped without adding an entry.
                String applicationName = dataRecord.readFieldValue(SnmpInfoElements.APPLICATION_NAME);
                ByteBuffer bufferKey = keyExtractor.getKey(new FlexDataRecordImpl(dataRecord));
                // A null key adds nothing, so such a record can never be matched.
                if (bufferKey != null) {
                    map.put(bufferKey, applicationName);
                }
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                LOGGER.error("", e);
            }
        }
        return map.freeze();
    }
}
