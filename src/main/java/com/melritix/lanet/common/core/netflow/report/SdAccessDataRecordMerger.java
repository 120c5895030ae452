package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merger of outer and inner data records that share a linking information element.
 * A record outer/inner relationship established this way is hereby referred to as an SDA flow.
 */
public class SdAccessDataRecordMerger {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Marks records that carry the FLOW_ID element.
     */
    public static final Predicate<DataRecord> IS_SDA_FLOW_PREDICATE = (dataRecord) -> dataRecord.hasInfoElementId(SnmpInfoElements.FLOW_ID.getId());

    // DataRecord managing.
    private final ImmutableSet<InfoElementId> outerInfoElementIds;
    private final ImmutableList<InfoElement<?>> resultDataRecordKeys;
    private final Predicate<DataRecord> isOuterDataRecordPredicate;
    private final Predicate<DataRecord> isMergeableRecord;
    private final ImmutableMap<InfoElement<?>, Extractor<DataRecord, ?>> extractorMap;
    private final Extractor<DataRecord, ?> linkingElementKeyExtractor;
    private final DataRecordBuilder dataRecordBuilder;

    /**
     * Creates a new SdAccessDataRecordMerger instance.
     *
     * @param outerRecordElements           The elements defined in the outer record. Note that any remaining elements will be assumed to be defined in the inner record and copied down into one new record.
     * @param resultDataRecordKeys          The full set of data record elements that will be present in the resulting data record.
     * @param linkingInfoElementKey         The element in the DataRecord that will be used to link the outer and inner records.
     * @param isMergeableRecord             The predicate to determines which records should get merged or not.
     * @param isOuterDataRecordPredicate    The predicate to determines which data records are outer records; all other mergeable records are treated as inner records.
     */
    public SdAccessDataRecordMerger(Set<InfoElement<?>> outerRecordElements,
                                    List<InfoElement<?>> resultDataRecordKeys,
                                    InfoElement<?> linkingInfoElementKey,
                                    Predicate<DataRecord> isMergeableRecord,
                                    Predicate<DataRecord> isOuterDataRecordPredicate) {

        // Empty element sets are rejected, since a merge needs at least one outer element and one
        // result field.
        ValidationUtils.checkEmptyCollection(outerRecordElements);
        ValidationUtils.checkEmptyCollection(resultDataRecordKeys);
        ValidationUtils.checkNull(linkingInfoElementKey);
        ValidationUtils.checkNull(isOuterDataRecordPredicate);
        ValidationUtils.checkNull(isMergeableRecord);

        // Only the ids are kept, because the merge compares ids.
        this.outerInfoElementIds = outerRecordElements.stream()
                .map(InfoElement::getId)
                .collect(ImmutableCollectors.toImmutableSet());
        this.resultDataRecordKeys = CollectionUtils.toImmutableList(resultDataRecordKeys);
        this.isOuterDataRecordPredicate = isOuterDataRecordPredicate;
        this.isMergeableRecord = isMergeableRecord;


        ImmutableMapBuilder<InfoElement<?>, Extractor<DataRecord, ?>> extractorMapBuilder = new ImmutableMapBuilder<>();
        // Every result key becomes a template field with its maximum length, so the built template
        // matches resultDataRecordKeys one to one.
        final Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 1);
        for (final InfoElement<?> infoElement: this.resultDataRecordKeys) {
            templateBuilder.addFieldWithMaxLength(infoElement);
            extractorMapBuilder.put(infoElement, DataRecordExtractors.extractInfoElement(infoElement));
        }

        this.extractorMap = extractorMapBuilder.freeze();
        final Template keyTemplate = templateBuilder.build();
        final ImmutableMap<InfoElementId, InfoElement<?>> keyTemplateMap = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(keyTemplate));
        this.linkingElementKeyExtractor = DataRecordExtractors.extractInfoElement(linkingInfoElementKey);
        this.dataRecordBuilder = new DataRecordBuilder(keyTemplate, keyTemplateMap, true);
    }

    /**
     * Merge all the mergeable records in the input list into new data records.
     * Records that are not mergeable are returned unchanged.
     */
    public List<DataRecord> mergeRecords(List<DataRecord> dataRecords) {
        ValidationUtils.checkNull(dataRecords);

        // Non-mergeable records go to the front of the results unchanged, and merged records
        // follow them, so input order is not kept. For example, 3 non-mergeable records, 1 outer
        // with link value 7 and 2 inner with link value 7 give 5 results: the 3 originals, then 2
        // merged records.
        List<DataRecord> results = new ArrayList<>();
        List<DataRecord> unprocessedRecords = new ArrayList<>();
        for (final DataRecord dataRecord: dataRecords) {
            if (this.isMergeableRecord.test(dataRecord)) {
                unprocessedRecords.add(dataRecord);
            } else {
                results.add(dataRecord);
            }
        }

        // Duplicate counts are kept per call and only reported in the warnings below.
        int outerRecordDuplicateCount = 0;
        int innerRecordDuplicateCount = 0;
        Map<Object, DataRecord> outerRecordMap = new HashMap<>();
        List<Pair<Object, DataRecord>> innerRecordsWithLinkingElement = new ArrayList<>();
        for (final DataRecord dataRecord: unprocessedRecords) {
            final Object linkingElement = this.linkingElementKeyExtractor.extract(dataRecord);
            if (this.isOuterDataRecordPredicate.test(dataRecord)) {
                // Outer record lookup: one outer record is kept per linking element.
                final DataRecord existingRecord = outerRecordMap.put(linkingElement, dataRecord);
                if (existingRecord != null) {
                    // Log the duplicate but we'll still use the latest record seen.
                    outerRecordDuplicateCount++;
                }
            } else {
                // Inner record lookup: every inner record is kept together with its linking element
                // so that it can be merged with its outer record later on.
                final Pair<Object, DataRecord> linkingElementToRecordPair = new ImmutablePair<>(linkingElement, dataRecord);
                if (innerRecordsWithLinkingElement.contains(linkingElementToRecordPair)) {
                    innerRecordDuplicateCount++;
                }

                // Duplicate inner records are counted but still kept, so each copy produces its
                // own merged record.
                innerRecordsWithLinkingElement.add(linkingElementToRecordPair);
            }
        }

        if (outerRecordDuplicateCount > 0) {
            LOGGER.warn("There are multiple/duplicate entries for outer record lookup: {} entries were found to be duplicates. The last duplicates found will be used", outerRecordDuplicateCount);
        }
        if (innerRecordDuplicateCount > 0) {
            LOGGER.warn("There are multiple/duplicate entries for inner record lookup: {} entries were found to be duplicates. The last duplicates found will be used", innerRecordDuplicateCount);
        }

        // Merge each inner record with the outer record sharing its linking element. Inner records
        // without an outer counterpart are dropped, as are merges that fail (null result).
        for (final Pair<Object, DataRecord> innerRecordWithLinkingElement: innerRecordsWithLinkingElement) {
            final DataRecord innerDataRecord = innerRecordWithLinkingElement.getSecond();
            final Object linkingElement = innerRecordWithLinkingElement.getFirst();
            // Outer records never reach the results on their own. An outer record with no inner
            // partner yields nothing, and one shared by several inner records is merged into each
            // of them.
            final DataRecord outerDataRecord = outerRecordMap.get(linkingElement);
            if (outerDataRecord != null) {
                final DataRecord mergedRecord = mergeOuterAndInner(outerDataRecord, innerDataRecord);
                if (mergedRecord != null) {
                    results.add(mergedRecord);
                }
            }
        }

        return results;
    }

    /**
     * Returns null when any result field is missing or invalid, so the whole merged record is
     * dropped rather than built with gaps.
     */
    private DataRecord mergeOuterAndInner(DataRecord outer, DataRecord inner) {
        ValidationUtils.checkNull(outer);
        ValidationUtils.checkNull(inner);

        try {
            // Values are added in resultDataRecordKeys order, which is the order the constructor
            // used to build the template fields. addFieldValue takes no element, so this order
            // must stay in step with the template.
            for (final InfoElement<?> infoElement: this.resultDataRecordKeys) {
                final DataRecord recordToReadFrom;
                // Elements are matched by id, not by InfoElement equality. Any result key whose id
                // is not in the outer set is read from the inner record.
                if (this.outerInfoElementIds.contains(infoElement.getId())) {
                    // This is a outer-defined element: feed from the outer record.
                    recordToReadFrom = outer;
                } else {
                    // This is a inner-defined element: feed from the inner record.
                    recordToReadFrom = inner;
                }

                try {
                    @SuppressWarnings("unchecked")
                    final Extractor<DataRecord, ?> infoElementExtractor = this.extractorMap.get(infoElement);
                    if (infoElementExtractor != null) {
                        final Object value = infoElementExtractor.extract(recordToReadFrom);
                        if (value != null) {
                            this.dataRecordBuilder.addFieldValue(value);
                        } else { // Value is missing: skipping record.
                            LOGGER.warn("Field missing {}, skipping record", infoElement.getName());
                            // A single missing value discards the whole merge, and the finally
                            // block still clears the builder.
                            return null;
                        }
                    } else {
                        LOGGER.error("Unable to extract field {}, missing extractor", infoElement.getName());
                    }
                } catch (InvalidDataException e) {
                    LOGGER.warn("Unable to add field", e);
                    return null;
                }
            }

            try {
                // Build the record using the outer record's bandPath and timestamp.
                return this.dataRecordBuilder.build(outer.getBandPath(), outer.getTimeMillis());
            } catch (InvalidDataException e) {
                LOGGER.warn("Unable to build record", e);
                return null;
            }
        } finally {
            // The same builder serves every merge and holds the values added so far, so it is
            // cleared on every exit path, including the early null returns. Without this, a
            // half-filled record from a failed merge would carry over into the next one.
            this.dataRecordBuilder.clear();
        }
    }
}
