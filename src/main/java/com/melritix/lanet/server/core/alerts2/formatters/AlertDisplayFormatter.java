package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface for customizing the information displayed for the user when they view the list of
 * alerts.
 *
 * @param <T> class containing base event data for a specific alert type
 */
public interface AlertDisplayFormatter<T extends EventPayload> {

    /**
     * Builds everything shown for one alert. The manager falls back to a default formatter for
     * alert types that have no formatter registered.
     */
    AlertDescription createAlertDescription(final AlertDto<T> alert);

    /**
     * Class encapsulating all the information which is displayed to the user when they view
     * the list of alerts.
     */
    class AlertDescription {

        private final String title;
        private final String summary;
        private final List<AlertDisplayField> fields;
        private final List<AlertDisplaySourceField> sourceFields;
        private final List<AlertDisplaySourceField> linkFields;
        private final AlertTableData alertTableData;

        /**
         * Description without table data; getAlertTableData then returns null.
         */
        public AlertDescription(final String title, final String summary, final List<AlertDisplayField> fields, final List<AlertDisplaySourceField> sourceFields, final List<AlertDisplaySourceField> linkFields) {
            ValidationUtils.checkNull(title);
            ValidationUtils.checkNull(summary);
            ValidationUtils.checkNull(fields);
            ValidationUtils.checkNull(sourceFields);
            ValidationUtils.checkNull(linkFields);

            this.title = title;
            this.summary = summary;
            this.fields = fields;
            this.sourceFields = sourceFields;
            this.linkFields = linkFields;
            this.alertTableData = null;
        }

        /**
         * AlertDescription constructor for an alert that has alertTableData.
         *
         * @param title          the alert title
         * @param summary        the alert summary
         * @param fields         the alert display fields
         * @param sourceFields   the alert table source fields
         * @param linkFields     the alert table link field
         * @param alertTableData the alert table data
         */
        public AlertDescription(final String title, final String summary, final List<AlertDisplayField> fields, final List<AlertDisplaySourceField> sourceFields, final List<AlertDisplaySourceField> linkFields, final AlertTableData alertTableData) {
            ValidationUtils.checkNull(title);
            ValidationUtils.checkNull(summary);
            ValidationUtils.checkNull(fields);
            ValidationUtils.checkNull(sourceFields);
            ValidationUtils.checkNull(linkFields);

            this.title = title;
            this.summary = summary;
            this.fields = fields;
            this.sourceFields = sourceFields;
            this.linkFields = linkFields;
            // alertTableData is not checked, so null is accepted here and gives the same result as
            // the five-argument constructor.
            this.alertTableData = alertTableData;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public List<AlertDisplayField> getFields() {
            return fields;
        }

        public List<AlertDisplaySourceField> getSourceFields() {
            return sourceFields;
        }

        public List<AlertDisplaySourceField> getLinkFields() {
            return linkFields;
        }

        public AlertTableData getAlertTableData() {
            return alertTableData;
        }
    }

    /**
     * Helper class to use when generating an ordered list of alert display fields. Uses an {@link
     * ImmutableListBuilder} to expose a minimal set of simple methods to the developers, and
     * freezes the list when freeze() is called.
     */
    class AlertDisplayFieldListBuilder {

        /**
         * Insertion order is the display order.
         */
        private final ImmutableListBuilder<AlertDisplayField> fields = new ImmutableListBuilder<>();

        public void add(final String label, final String value) {
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(value);
            fields.add(new AlertDisplayField(label, value));
        }

        /**
         * Unlike the two-argument add, notes here must pass the null check; use the shorter form
         * when there are no notes.
         */
        public void add(final String label, final String value, final String notes) {
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(value);
            ValidationUtils.checkNull(notes);
            fields.add(new AlertDisplayField(label, value, notes));
        }

        /**
         * Only the collection itself is checked; its elements are not checked one by one.
         */
        public void addAll(final Collection<AlertDisplayField> fields) {
            ValidationUtils.checkNull(fields);
            this.fields.addAll(fields);
        }

        public List<AlertDisplayField> freeze() {
            return fields.freeze();
        }
    }

    /**
     * Helper class to use when generating a map of named alert display fields. Uses an {@link
     * ImmutableMapBuilder} to expose a minimal set of simple methods to the developers, and
     * freezes the map when freeze() is called.
     */
    class AlertDisplayFieldMapBuilder {

        /**
         * Keyed by caller-chosen names; the key is stored apart from the label that is shown.
         */
        private final ImmutableMapBuilder<String, AlertDisplayField> fields = new ImmutableMapBuilder<>();

        /**
         * The value doubles as the label: add("host", "r1") stores key "host" with label "r1" and
         * value "r1".
         */
        public void add(final String key, final String value) {
            add(key, value, value);
        }

        public void add(final String key, final String label, final String value) {
            ValidationUtils.checkNull(key);
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(value);
            this.fields.put(key, new AlertDisplayField(label, value));
        }

        public void add(final String key, final String label, final String value, final String notes) {
            ValidationUtils.checkNull(key);
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(value);
            ValidationUtils.checkNull(notes);
            this.fields.put(key, new AlertDisplayField(label, value, notes));
        }

        public Map<String, AlertDisplayField> freeze() {
            return this.fields.freeze();
        }
    }

    /**
     * Model class storing a single field to display for an alert.
     */
    class AlertDisplayField {

        private final String label;
        private final String value;

        /* Optional field that will be used to display supplementary notes. */
        private final String notes;

        /**
         * These constructors are package-private, so code outside this package creates fields
         * through the builders.
         */
        AlertDisplayField(final String label, final String value) {
            this(label, value, null);
        }

        /**
         * Label and value are required; notes stays optional and may be null.
         */
        AlertDisplayField(final String label, final String value, final String notes) {
            ValidationUtils.checkNull(label);
            ValidationUtils.checkNull(value);

            this.label = label;
            this.value = value;
            this.notes = notes;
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
     * Model class storing the data of the alert table to display for an alert.
     */
    class AlertTableData {

        private final String label;
        private final ViptelaEventFieldType[] columns;
        private final List<AlertTableDataRow> rows;

        /**
         * No argument is checked. The columns array is stored and returned as the same object, so
         * a change made from either side changes the table.
         */
        public AlertTableData(final String label, final ViptelaEventFieldType[] columns, final List<AlertTableDataRow> rows) {
            this.label = label;
            this.columns = columns;
            this.rows = rows;
        }

        public String getLabel() {
            return label;
        }

        public ViptelaEventFieldType[] getColumns() {
            return columns;
        }

        public List<AlertTableDataRow> getRows() {
            return rows;
        }
    }

    /**
     * Model class storing a single data row of the alert table.
     */
    class AlertTableDataRow {

        private final Map<String, AlertDisplayField> fields;

        /**
         * The map is stored as given, with no null check.
         */
        public AlertTableDataRow(final Map<String, AlertDisplayField> fields) {
            this.fields = fields;
        }

        public Map<String, AlertDisplayField> getFields() {
            return fields;
        }
    }
}
