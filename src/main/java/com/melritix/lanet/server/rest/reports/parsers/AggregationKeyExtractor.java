/*
 * Builds an AggregationKey for the current row of a RecordsetCursor from a fixed, ordered list of
 * key field names. For each name, the map supplies the info element id and
 * CursorFieldValueExtractor supplies the converted cell value, and the pair is added to the key in
 * list order.
 */
package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Extracts {@link AggregationKey}s from {@link RecordsetCursor RecordsetCursors}.
 */
@Immutable
final class AggregationKeyExtractor {
    /**
     * Held as an immutable list; its order fixes the order in which id/value pairs are added to
     * every key this instance extracts.
     */
    private final List<String> keyFieldNames;
    private final Map<String, InfoElementResource> fieldNameToInfoElementResource;
    private final CursorFieldValueExtractor extractor;

    AggregationKeyExtractor(final Collection<String> keyFieldNames,
                            final Map<String, InfoElementResource> fieldNameToInfoElementResource,
                            final CursorFieldValueExtractor extractor) {
        ValidationUtils.checkNull(keyFieldNames);
        ValidationUtils.checkNull(fieldNameToInfoElementResource);
        ValidationUtils.checkNull(extractor);

        this.keyFieldNames = CollectionUtils.toImmutableList(keyFieldNames);
        this.fieldNameToInfoElementResource = CollectionUtils.toImmutableMap(fieldNameToInfoElementResource);
        this.extractor = extractor;
    }

    public List<String> getKeyFieldNames() {
        return this.keyFieldNames;
    }

    public AggregationKey extract(final RecordsetCursor cursor) {
        ValidationUtils.checkNull(cursor);

        final AggregationKey key = new AggregationKey();
        for (final String keyFieldName : this.keyFieldNames) {
            // Every key field name must have an entry in the map: a missing name makes get return
            // null and the getId call throws a NullPointerException.
            key.addInfoElementResourceIdValuePair(this.fieldNameToInfoElementResource.get(keyFieldName).getId(),
                                                  this.extractor.extract(cursor, keyFieldName));
        }

        return key;
    }
}
