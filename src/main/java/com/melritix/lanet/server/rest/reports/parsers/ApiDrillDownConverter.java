/*
 * Turns the RecordsetCursorDrillDown list made for one cursor row into a single
 * DrillDownsResource.KeyedDrillDowns for the API. createDrillDowns first asks the
 * AggregationKeyExtractor for the row's key, then maps each drill down's field name to an info
 * element id and, by its type, builds a cell or row CellDrillDownResource through
 * createCellDrillDown or createRowDrillDown. The two builders differ only in the type they stamp
 * on the resource. The key is read from the cursor at call time, so the cursor must still be on
 * the row the drill downs were made from.
 */
package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;
import com.melritix.lanet.server.rest.resources.DrillDownsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Converts {@link RecordsetCursorDrillDown} instances into {@link DrillDownsResource} instances.
 *
 * @see RecordsetCursorDrillDown
 * @see DrillDownsResource
 */
@Immutable
final class ApiDrillDownConverter {
    /**
     * A field name absent from this map means its drill down is dropped rather than causing a
     * failure.
     */
    private final Map<String, InfoElementResource> fieldNameToInfoElementResource;
    private final AggregationKeyExtractor keyExtractor;

    public ApiDrillDownConverter(final Map<String, InfoElementResource> fieldNameToInfoElementResource,
                                 final AggregationKeyExtractor keyExtractor) {
        ValidationUtils.checkNull(fieldNameToInfoElementResource);
        ValidationUtils.checkNull(keyExtractor);

        this.fieldNameToInfoElementResource = CollectionUtils.toImmutableMap(fieldNameToInfoElementResource);
        this.keyExtractor = keyExtractor;
    }

    /**
     * Converts the drill downs of a cursor row into keyed API drill downs. Drill downs whose field has no info element are skipped.
     *
     * @return The keyed drill downs, or null if none were created.
     * @see RecordsetCursorDrillDown
     */
    public DrillDownsResource.KeyedDrillDowns createDrillDowns(final RecordsetCursor cursor,
                                                               final List<RecordsetCursorDrillDown> drillDowns) {
        ValidationUtils.checkNull(cursor);
        ValidationUtils.checkNull(drillDowns);

        // Extracted once per call before the loop, so every drill down of the row shares this key;
        // it throws if any key field lacks an entry in the extractor's own map, even when the
        // drill down list is empty.
        final AggregationKey key = this.keyExtractor.extract(cursor);

        List<DrillDownsResource.KeyedDrillDowns.CellDrillDownResource> apiDrillDowns = new ArrayList<>();
        for (final RecordsetCursorDrillDown drillDown : drillDowns) {
            final ApiDrillDownManager.DrillDownType type = drillDown.getType();
            final InfoElementResource infoElement = this.fieldNameToInfoElementResource.get(drillDown.getAssociatedFieldName());
            // A drill down on a field with no info element is left out of the result; if every
            // drill down is left out, the method returns null.
            if (infoElement == null) {
                continue;
            }

            final String fieldId = infoElement.getId();
            final QueryParametersContainer parameters = drillDown.getParameters();
            switch (type) {
                case INFO_ELEMENT_SPECIFIC:
                    apiDrillDowns.add(this.createCellDrillDown(drillDown.getAlias(), fieldId, parameters));
                    break;

                case REPORT_KEY:
                    apiDrillDowns.add(this.createRowDrillDown(drillDown.getAlias(), fieldId, parameters));
                    break;

                // Only INFO_ELEMENT_SPECIFIC and REPORT_KEY are handled; any other type throws and
                // aborts the whole row rather than skipping just that drill down.
                default:
                    throw new IllegalArgumentException("Unsupported drill down type " + type);
            }
        }
        apiDrillDowns = apiDrillDowns.stream().filter(Objects::nonNull).collect(Collectors.toList());

        // If there are no drill downs, return null.
        final DrillDownsResource.KeyedDrillDowns container = new DrillDownsResource.KeyedDrillDowns();
        container.setKey(key);
        container.setDrillDowns(apiDrillDowns);
        // Callers get null instead of an empty container, so a row with no usable drill downs
        // carries no key either.
        return apiDrillDowns.isEmpty()
               ? null
               : container;
    }

    public DrillDownsResource.KeyedDrillDowns.CellDrillDownResource createRowDrillDown(
            final String alias, final String fieldId, final QueryParametersContainer parameters) {
        ValidationUtils.checkNull(parameters);

        // Row drill downs are tagged REPORT_KEY; alias and fieldId are passed through without null
        // checks, only parameters is validated.
        return new DrillDownsResource.KeyedDrillDowns.CellDrillDownResource(parameters.getValues(),
                                                                            ApiDrillDownManager.DrillDownType.REPORT_KEY,
                                                                            alias,
                                                                            fieldId);
    }

    public DrillDownsResource.KeyedDrillDowns.CellDrillDownResource createCellDrillDown(
            final String alias, final String fieldId, final QueryParametersContainer parameters) {
        ValidationUtils.checkNull(parameters);

        // Cell drill downs are tagged INFO_ELEMENT_SPECIFIC; otherwise this builds the same
        // resource as createRowDrillDown.
        return new DrillDownsResource.KeyedDrillDowns.CellDrillDownResource(parameters.getValues(),
                                                                            ApiDrillDownManager.DrillDownType.INFO_ELEMENT_SPECIFIC,
                                                                            alias,
                                                                            fieldId);
    }
}
