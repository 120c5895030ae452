/*
 * Turns an AlertDisplayFormatter.AlertDescription into the shape sent to clients. Title and
 * summary are copied as is, and each display, source and link field is wrapped one-for-one in a
 * response object. An optional table becomes column descriptors plus rows of keyed display fields.
 * The nested types exist to give Jackson getters for these parts. All conversion happens in the
 * constructor; the getters only return what it built.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.ViptelaEventFieldType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AlertDescriptionResponse {

    private String title;
    private String summary;
    private List<DisplayFieldResponse> details;
    private List<AlertSourceFieldResponse> sourceInfo;

    /**
     * The constructor always builds this list, so it is left out of the JSON only when it is
     * empty, that is, when the source has no link fields.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<AlertSourceFieldResponse> linkInfo;

    /**
     * Stays null, and so is left out of the JSON, when the description carries no table data.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private AlertTableDataResponse tableInfo;

    public AlertDescriptionResponse(AlertDisplayFormatter.AlertDescription alertDescription) {
        ValidationUtils.checkNull(alertDescription);

        this.title = alertDescription.getTitle();
        this.summary = alertDescription.getSummary();
        // Each of the three lists keeps the order and size of its source list; for example, four
        // formatter fields give four details entries.
        this.details = alertDescription.getFields().stream()
                .map(DisplayFieldResponse::new)
                .collect(Collectors.toList());
        this.sourceInfo = alertDescription.getSourceFields().stream()
                .map(AlertSourceFieldResponse::new)
                .collect(Collectors.toList());
        this.linkInfo = alertDescription.getLinkFields().stream()
                .map(AlertSourceFieldResponse::new)
                .collect(Collectors.toList());

        AlertDisplayFormatter.AlertTableData alertTableData = alertDescription.getAlertTableData();
        if (alertTableData != null) {
            this.tableInfo = new AlertTableDataResponse(alertTableData);
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public List<DisplayFieldResponse> getDetails() {
        return details;
    }

    public List<AlertSourceFieldResponse> getSourceInfo() {
        return sourceInfo;
    }

    public List<AlertSourceFieldResponse> getLinkInfo() {
        return linkInfo;
    }

    public AlertTableDataResponse getTableInfo() {
        return tableInfo;
    }

    /**
     * Used both for details entries and for every table cell, so a cell has the same label, value
     * and notes shape as a detail.
     */
    private static class DisplayFieldResponse {

        private String label;
        private String value;

        /**
         * Left out of the JSON when null or an empty string.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private String notes;

        public DisplayFieldResponse(AlertDisplayFormatter.AlertDisplayField alertDisplayField) {
            this.label = alertDisplayField.getLabel();
            this.value = alertDisplayField.getValue();
            this.notes = alertDisplayField.getNotes();
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getNotes() {
            return notes;
        }
    }

    /**
     * An inner, non-static class, so each instance holds a reference to its enclosing
     * AlertDescriptionResponse. It is created only from that class's constructor.
     */
    private class AlertTableDataResponse {

        String label;
        List<ViptelaEventFieldTypeResponse> columns;
        List<Map<String, DisplayFieldResponse>> rows;

        public AlertTableDataResponse(AlertDisplayFormatter.AlertTableData alertTableData) {
            ValidationUtils.checkNull(alertTableData);

            this.label = alertTableData.getLabel();
            // Columns keep the array order. Each row becomes one map, so a table with 2 columns
            // and 3 rows gives 2 column entries and 3 maps.
            this.columns = Arrays.stream(alertTableData.getColumns())
                    .map(column -> new ViptelaEventFieldTypeResponse(column)).collect(Collectors.toList());
            this.rows = new ArrayList<>();
            for (AlertDisplayFormatter.AlertTableDataRow row : alertTableData.getRows()) {
                // The keys come from an existing map, so Collectors.toMap never meets a duplicate
                // key here. The map it returns makes no promise about key order.
                rows.add(row.getFields().entrySet().stream().collect(Collectors
                        .toMap(e -> e.getKey(), e -> new DisplayFieldResponse(e.getValue()))));
            }
        }

        public String getLabel() {
            return label;
        }

        public List<ViptelaEventFieldTypeResponse> getColumns() {
            return columns;
        }

        public List<Map<String, DisplayFieldResponse>> getRows() {
            return rows;
        }
    }

    private class ViptelaEventFieldTypeResponse {
        String key;
        String label;
        String type;

        public ViptelaEventFieldTypeResponse(ViptelaEventFieldType column) {
            // The key is the column's name(); label and type come from the column's own accessors.
            this.key = column.name();
            this.label = column.getLabel();
            this.type = column.getType();
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getType() {
            return type;
        }

    }
}
