/*
 * Groups drill-down options for report cells by aggregation key. DrillDownsResource keeps one
 * KeyedDrillDowns per key, in insertion order. Each KeyedDrillDowns holds its key and a list of
 * CellDrillDownResource entries, and each entry carries a drill-down type, a base string, a field
 * id, parameter overrides and optional target reports. A KeyedDrillDowns is filled through its
 * setters, and its key must be set before it is passed to addDrillDown.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.report.AggregationKey;
import com.melritix.lanet.server.core.reporting.rest.ReportId;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.drilldowns.ApiDrillDownManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DrillDownsResource {
    /**
     * LinkedHashMap keeps keys in first-insertion order. The getter returns this live map, so
     * changes made through it change this resource.
     */
    private final Map<AggregationKey, KeyedDrillDowns> drillDownsPerKey = new LinkedHashMap<>();

    public Map<AggregationKey, KeyedDrillDowns> getDrillDownsPerKey() {
        return drillDownsPerKey;
    }

    /**
     * The map key is read from drillDown.getKey() at call time. A second entry with an equal key
     * replaces the value but keeps the key's first position. Changing the key after adding does
     * not move the entry.
     */
    public void addDrillDown(KeyedDrillDowns drillDown) {
        this.drillDownsPerKey.put(drillDown.getKey(), drillDown);
    }

    public static class KeyedDrillDowns {
        private AggregationKey key;
        private List<CellDrillDownResource> drillDowns;

        public AggregationKey getKey() {
            return this.key;
        }

        public void setKey(AggregationKey key) {
            this.key = key;
        }

        public List<CellDrillDownResource> getDrillDowns() {
            return this.drillDowns;
        }

        public void setDrillDowns(List<CellDrillDownResource> drillDowns) {
            this.drillDowns = drillDowns;
        }

        public static class CellDrillDownResource {
            private final Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters;
            private final ApiDrillDownManager.DrillDownType drillDownType;
            private final String baseString;
            private final String fieldId;
            private final List<ReportId> reports;

            public CellDrillDownResource(Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters, ApiDrillDownManager.DrillDownType drillDownType, String baseString, String fieldId, List<ReportId> reports) {
                // A null map becomes an empty map. A non-null map is wrapped in a read-only view,
                // so later changes to the caller's map still show through it.
                if (overriddenParameters != null) {
                    this.overriddenParameters = Collections.unmodifiableMap(overriddenParameters);
                } else {
                    this.overriddenParameters = new HashMap<>();
                }

                this.drillDownType = drillDownType;
                this.baseString = baseString;
                this.fieldId = fieldId;
                // Null and empty lists both end up as null, so getReports never returns an empty
                // list and callers must check for null.
                if (reports != null && !reports.isEmpty()) {
                    this.reports = Collections.unmodifiableList(reports);
                } else {
                    this.reports = null;
                }

            }

            public CellDrillDownResource(Map<QueryParameterType<?>, QueryParameter<?, ?>> overriddenParameters, ApiDrillDownManager.DrillDownType drillDownType, String baseString, String fieldId) {
                this(overriddenParameters, drillDownType, baseString, fieldId, null);
            }

            /**
             * Builds a new entry with the same type, base string, overrides and reports but
             * another field id. The held values go back through the main constructor, so the null
             * and empty rules above apply again.
             */
            public CellDrillDownResource copyWithFieldId(String fieldId) {
                return new CellDrillDownResource(this.overriddenParameters, this.drillDownType, this.baseString, fieldId, this.reports);
            }

            public Map<QueryParameterType<?>, QueryParameter<?, ?>> getOverriddenParameters() {
                return this.overriddenParameters;
            }

            public ApiDrillDownManager.DrillDownType getDrillDownType() {
                return this.drillDownType;
            }

            public String getBaseString() {
                return this.baseString;
            }

            public String getFieldId() {
                return this.fieldId;
            }

            public List<ReportId> getReports() {
                return this.reports;
            }
        }
    }
}
