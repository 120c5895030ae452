package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordsetCursor;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.InvalidFlexExpressionException;
import com.melritix.lanet.server.analytics.AnalyticsDrillDownUtils;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.QueryParameterFactory;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.ReportCategory;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates {@link RecordsetCursorDrillDown}s for Analytics {@link RecordsetCursor RecordsetCursors}.
 * This instance will try to create specific flex search strings in drill downs.
 */
public class AnalyticsRecordsetDrillDownCreator implements RestReportDrillDownCreator {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Drill downs are only offered for these five flow reports.
     */
    private static final ImmutableList<ReportId> REPORT_IDS = CollectionUtils.toImmutableList(
            new ReportId(ReportCategory.FLOW, FlowRestReportType.COMBINED_APPLICATION.getReportIdString()),
            new ReportId(ReportCategory.FLOW, FlowRestReportType.TOP_CONVERSATIONS.getReportIdString()),
            new ReportId(ReportCategory.FLOW, FlowRestReportType.INTERFACE_BANDWIDTH.getReportIdString()),
            new ReportId(ReportCategory.FLOW, FlowRestReportType.DSCP.getReportIdString()),
            new ReportId(ReportCategory.FLOW, FlowRestReportType.IPS_AND_PORTS.getReportIdString()));

    private final String existingFlexSearch;
    /**
     * Fields whose values together identify a row, used for the REPORT_KEY drill down.
     */
    private final List<String> keyFields;

    /**
     * Creates a new instance with the specified flex search and key field names. The flex searches of drill downs created by
     * {@link #create(RecordsetCursor)} will have the associated flex search combined via an AND clause. The key field names in each
     * {@link RecordsetCursor} input in {@link #create(RecordsetCursor)} will create a {@link
     * com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager.DrillDownType#REPORT_KEY}
     * drill down using its values.
     *
     * @param existingFlexSearch The existing flex search being applied to the report associated with this instance
     * @param keyFields          The key field names
     */
    public AnalyticsRecordsetDrillDownCreator(final String existingFlexSearch, final List<String> keyFields) {
        ValidationUtils.checkNull(keyFields);

        // String can be null
        this.existingFlexSearch = existingFlexSearch;
        this.keyFields = CollectionUtils.toImmutableList(keyFields);
    }

    @Override
    public List<RecordsetCursorDrillDown> create(final RecordsetCursor cursor) {
        ValidationUtils.checkNull(cursor);

        // This array will be populated with all RecordsetCursorDrillDown objects that will be created.
        final List<RecordsetCursorDrillDown> drillDowns = new ArrayList<>();

        // String flex search expression from key fields that will be applied to all cells in this record.
        String rowFlexSearch = createRowFlexSearchDrillDown(this.keyFields, cursor);
        // The row search is built and combined once per row, then reused for every field below.
        if (rowFlexSearch != null) {
            try {
                rowFlexSearch = this.combineWithExistingFlex(rowFlexSearch);
            } catch (final InvalidFlexExpressionException e) {
                LOGGER.warn("Unable to create report key drill down due to an invalid flex search: '{}' or '{}'",
                            this.existingFlexSearch,
                            rowFlexSearch,
                            e);
                // Null turns off row drill downs for this row only. Cell drill downs are still
                // tried.
                rowFlexSearch = null;
            }
        }

        // Iterate thru cursor to create drill-downs.
        for (final FieldDef field : cursor.getFields()) {
            final String fieldName = field.getFieldName();
            // Null cells get no cell drill down, because the helpers reject null content. They can
            // still receive the row drill down.
            final Object cellValue = cursor.getFieldValue(fieldName);
            // If there is a cell value present, attempt to create a cell drill down.
            if (cellValue != null) {
                String cellFlexSearchDrillDown = createCellFlexSearchDrillDown(field, cellValue);
                // If there is a flex search expression, create a RecordsetCursorDrillDown. Otherwise, skip this cell.
                if (cellFlexSearchDrillDown != null) {
                    try {
                        // If combining fails, only this cell's drill down is dropped and the loop
                        // goes on.
                        cellFlexSearchDrillDown = this.combineWithExistingFlex(cellFlexSearchDrillDown);
                        drillDowns.add(new RecordsetCursorDrillDown(
                                AnalyticsDrillDownUtils.formatValue(fieldName, cellValue),
                                ApiDrillDownManager.DrillDownType.INFO_ELEMENT_SPECIFIC,
                                fieldName,
                                createParameters(cellFlexSearchDrillDown)));
                    } catch (final InvalidFlexExpressionException e) {
                        LOGGER.warn("Unable to create cell drill down due to an invalid flex search: '{}' or '{}'",
                                    this.existingFlexSearch,
                                    cellFlexSearchDrillDown,
                                    e);
                    }
                }
            }

            // If the row flex search could be created, the same row drill down is associated with every field name.
            if (rowFlexSearch != null) {
                // Added for every field, including null cells and cells without their own drill
                // down. For example, a row with 3 fields and a valid row search gets 3 identical
                // REPORT_KEY entries, each tagged with a different field name.
                drillDowns.add(new RecordsetCursorDrillDown("Specific Flow",
                                                            ApiDrillDownManager.DrillDownType.REPORT_KEY,
                                                            fieldName,
                                                            createParameters(rowFlexSearch)));
            }
        }

        return drillDowns;
    }

    @Override
    public List<ReportId> getRelevantReports() {
        return REPORT_IDS;
    }

    /**
     * Combines this instance's flex search string and the argument drill down string via an AND operator.
     *
     * @param flexSearch The flex search to combine.
     * @return The resultant of the combined search.
     * @throws InvalidFlexExpressionException If the combination returns an invalid flex search.
     */
    private String combineWithExistingFlex(final String flexSearch) throws InvalidFlexExpressionException {
        // Null or empty existing search returns the argument unchanged, so no empty AND operand is
        // ever built.
        ValidationUtils.checkNull(flexSearch);

        // If there is no existing flex search, do nothing.
        if (StringUtils.isNullOrEmptyString(this.existingFlexSearch)) {
            return flexSearch;
        }

        return FlexSearchStringUtils.and(this.existingFlexSearch, flexSearch);
    }

    /**
     * Creates a cell flex search string expression.
     *
     * @param fieldDef    The field definition to be drilled into.
     * @param cellContent The cell content to be drilled into.
     * @return A flex search string expression.
     */
    private static String createCellFlexSearchDrillDown(final FieldDef fieldDef, final Object cellContent) {
        ValidationUtils.checkNull(fieldDef);
        ValidationUtils.checkNull(cellContent);

        return AnalyticsDrillDownUtils.createFlexStringExpression(fieldDef, cellContent);
    }

    /**
     * Creates a flex search string expression for a row key.
     *
     * @param keyFields The set of key fields corresponding to the recordset. If none can be drilled down into, this method will
     *                  return null.
     * @param cursor    The cursor to extract values from.
     * @return An AND-joined flex search string expression containing the values corresponding to each key field, or null if no
     *         key fields can be drilled into.
     */
    private static String createRowFlexSearchDrillDown(final List<String> keyFields, final RecordsetCursor cursor) {
        ValidationUtils.checkNull(keyFields);
        ValidationUtils.checkNull(cursor);

        // This list is populated with only non-null key fields, so that we can call String.join() on it later.
        final List<String> flexSearches = new ArrayList<>();
        for (final String keyField : keyFields) {
            // Key fields with a null value, or with no expression available, are left out rather
            // than failing the whole row search.
            final Object object = cursor.getFieldValue(keyField);
            if (object != null) {
                final String flexStringExpression = AnalyticsDrillDownUtils.createFlexStringExpression(keyField, object);
                if (flexStringExpression != null) {
                    flexSearches.add(flexStringExpression);
                }
            }
        }
        // If there are no key fields that can be drilled into, return null.
        if (flexSearches.isEmpty()) {
            // Null, not an empty string, so create() skips row drill downs entirely.
            return null;
        }

        // For example, expressions A and B yield "A & B"; a single expression is returned as is.
        return String.join(" & ", flexSearches);
    }

    /**
     * Creates query parameters from the argument flex search.
     *
     * @return The created query parameters container.
     */
    private static QueryParametersContainer createParameters(final String flexSearch) {
        ValidationUtils.checkNull(flexSearch);

        // The container holds only the FLEX_SEARCH parameter.
        final QueryParametersContainer container = new QueryParametersContainer();
        container.put(QueryParameterType.FLEX_SEARCH,
                      QueryParameterFactory.getInstance().createQueryParameter(QueryParameterType.FLEX_SEARCH, flexSearch));
        return container;
    }
}
