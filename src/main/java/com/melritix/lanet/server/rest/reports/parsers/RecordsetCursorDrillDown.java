package com.melritix.lanet.server.rest.reports.parsers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.parameters.QueryParametersContainer;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;

/**
 * A container class for information required to generate a drilldown from a
 * {@link com.melritix.commons.recordset.RecordsetCursor}.
 *
 * @see RestReportDrillDownCreator
 */
public final class RecordsetCursorDrillDown {
    private final String alias;
    private final ApiDrillDownManager.DrillDownType type;
    /**
     * Must match a key of the converter's field-name map, or the drill down is dropped during
     * conversion.
     */
    private final String associatedFieldName;
    /**
     * Carries the flex search for this drill down.
     */
    private final QueryParametersContainer parameters;

    /**
     * Creates a new instance with the specified parameters.
     *
     * @param alias               The alias of this drilldown.
     * @param type                The drilldown type
     * @param associatedFieldName The field name this drilldown is to be associated with.
     * @param parameters          The formatted parameters.
     */
    public RecordsetCursorDrillDown(final String alias,
                                    final ApiDrillDownManager.DrillDownType type,
                                    final String associatedFieldName,
                                    final QueryParametersContainer parameters) {
        // All four values are required. Converters read them without null checks.
        ValidationUtils.checkNull(alias);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(associatedFieldName);
        ValidationUtils.checkNull(parameters);

        this.alias = alias;
        this.type = type;
        this.associatedFieldName = associatedFieldName;
        this.parameters = parameters;
    }

    public String getAlias() {
        return this.alias;
    }

    public ApiDrillDownManager.DrillDownType getType() {
        return this.type;
    }

    public String getAssociatedFieldName() {
        return associatedFieldName;
    }

    public QueryParametersContainer getParameters() {
        return this.parameters;
    }
}
