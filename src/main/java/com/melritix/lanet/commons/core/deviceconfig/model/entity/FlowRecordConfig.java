/*
 * An immutable description of a flow record: its name, description, record kind, one set holding
 * both match and collect fields, and the names of the flow monitors that reference it. Every set,
 * add and remove method builds a new instance through the five-argument constructor, so that
 * constructor is the one place where null sets become empty immutable sets. The add and remove
 * methods return the same instance when nothing would change. Match and collect names are filtered
 * by type out of the shared field set and sorted, and those sorted lists feed the comparison
 * methods and toPrettyString, which renders the record as CLI-style lines.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Netflow Record Config object
 */
@Immutable
public class FlowRecordConfig implements Serializable {

    /**
     * Record kinds; getCli gives the keyword toPrettyString prints after "type", and NORMAL has an
     * empty keyword, which is why that method leaves out the type clause for it.
     */
    public static enum Type implements Labeled {

        PERFMON("Perfmon", "performance-monitor", "Config media monitor flow record type"),
        MACE("MACE", "mace", "Measurements Aggregation and Correlation Engine Metrics"),
        NORMAL("Normal", "", "Normal flow record config type");

        private final String displayName;

        private final String cli;

        private final String description;

        private Type(String displayName, String cli, String description) {
            this.displayName = displayName;
            this.cli = cli;
            this.description = description;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }

        public String getCli() {
            return cli;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * May be null or empty; hasName treats both as absent.
     */
    private final String name;

    private final String description;

    private final Type recordType;

    /**
     * Match and collect entries share this one set; FnfRecordField equality uses type and name, so
     * one name can appear once as a match and once as a collect.
     */
    private final ImmutableSet<FnfRecordField> fields;

    /**
     * Names of the flow monitors that reference this record; while it is non-empty,
     * isAvailableToEdit returns false.
     */
    private final ImmutableSet<String> flowMonitorsUsingRecord;

    /**
     * Minimal record: no description, NORMAL type, and empty field and monitor sets.
     */
    public FlowRecordConfig(String name) {
        this(name, null, Type.NORMAL, null, null);
    }

    /**
     * Routes every property of cloneMe through the main constructor, so the result equals cloneMe.
     */
    public FlowRecordConfig(FlowRecordConfig cloneMe) {
        this(cloneMe.name, cloneMe.description, cloneMe.recordType,
                cloneMe.fields, cloneMe.flowMonitorsUsingRecord);
    }

    /**
     * Every wither ends here; null sets become empty immutable sets, so the field loops and
     * contains checks never meet null. Name, description and type are stored as given, without
     * checks.
     */
    public FlowRecordConfig(String name, String description, Type recordType,
            Set<FnfRecordField> fields, Set<String> flowMonitorsUsingRecord) {
        this.name = name;
        this.description = description;
        this.recordType = recordType;
        this.fields = fields == null ? CollectionUtils.<FnfRecordField> emptyImmutableSet() :
                CollectionUtils.<FnfRecordField> toImmutableSet(fields);
        this.flowMonitorsUsingRecord = flowMonitorsUsingRecord == null ? CollectionUtils.<String> emptyImmutableSet() :
                CollectionUtils.<String> toImmutableSet(flowMonitorsUsingRecord);
    }

    /**
     * False for both null and "".
     */
    public boolean hasName() {
        return this.name != null && !this.name.isEmpty();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Like every set, add and remove method, this returns a new instance and leaves this one
     * unchanged; setName copies even when the name is the same.
     */
    public FlowRecordConfig setName(String name) {
        return new FlowRecordConfig(name, this.description, this.recordType,
                this.fields, this.flowMonitorsUsingRecord);
    }

    public boolean hasDescription() {
        return this.description != null && !this.description.isEmpty();
    }

    public String getDescription() {
        return this.description;
    }

    public FlowRecordConfig setDescription(String description) {
        return new FlowRecordConfig(this.name, description, this.recordType,
                this.fields, this.flowMonitorsUsingRecord);
    }

    public Type getRecordType() {
        return this.recordType;
    }

    public FlowRecordConfig setRecordType(Type recordType) {
        return new FlowRecordConfig(this.name, this.description, recordType,
                this.fields, this.flowMonitorsUsingRecord);
    }

    public FlowRecordConfig setFields(Set<FnfRecordField> fields) {
        return new FlowRecordConfig(this.name, this.description, this.recordType,
                fields, this.flowMonitorsUsingRecord);
    }

    public ImmutableSet<FnfRecordField> getFields() {
        return this.fields;
    }

    /**
     * Linear scan of the shared set that stops at the first MATCH entry.
     */
    public boolean hasMatchFields() {
        for (FnfRecordField field : this.fields) {
            if (field.isMatchField()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a MATCH entry with exactly this name; a COLLECT entry with the same name does
     * not count.
     */
    public boolean hasMatchField(String matchField) {
        for (FnfRecordField field : this.fields) {
            if (field.isMatchField() && field.getField().equals(matchField)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorting makes the order independent of set iteration; for example "ipv4 source" and
     * "application name" come back as ["application name", "ipv4 source"].
     */
    public ImmutableList<String> getMatchFields() {
        List<String> matchFields = new ArrayList<String>();

        for (FnfRecordField field : this.fields) {
            if (field.isMatchField()) {
                matchFields.add(field.getField());
            }
        }

        Collections.sort(matchFields);
        return CollectionUtils.<String> toImmutableList(matchFields);
    }

    /**
     * A null name is rejected. If a match with that name already exists, this is returned, so
     * callers can detect a no-op with ==. Otherwise a MATCH entry is added, and a COLLECT entry
     * with the same name stays in place.
     */
    public FlowRecordConfig addMatchField(String matchField) {
        ValidationUtils.checkNull(matchField, "match field can't be null!");

        if (hasMatchField(matchField)) {
            return this;
        }

        FnfRecordField newField = new FnfRecordField(FnfRecordField.Type.MATCH, matchField);
        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableAdd(this.fields, newField),
                this.flowMonitorsUsingRecord);
    }

    /**
     * If there is no such match field, this is returned unchanged.
     */
    public FlowRecordConfig removeMatchField(String matchField) {
        ValidationUtils.checkNull(matchField, "match field can't be null!");

        if (!hasMatchField(matchField)) {
            return this;
        }

        // match fields and collect fields are equivalent by name and type.
        // So to remove on of each, it's just the difference in type.
        FnfRecordField field = new FnfRecordField(FnfRecordField.Type.MATCH, matchField);
        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableRemove(this.fields, field),
                this.flowMonitorsUsingRecord);
    }

    /**
     * A record is editable only while no flow monitor references it.
     */
    public boolean isAvailableToEdit() {
        return !hasAnyFlowMonitorsUsingRecord();
    }

    public boolean hasAnyFlowMonitorsUsingRecord() {
        return !this.flowMonitorsUsingRecord.isEmpty();
    }

    /**
     * Membership uses the exact name; a null or empty set gives false.
     */
    public boolean hasFlowMonitorUsingRecord(String flowMonitorName) {
        if (this.flowMonitorsUsingRecord == null || this.flowMonitorsUsingRecord.size() == 0) {
            return false;
        }

        return this.flowMonitorsUsingRecord.contains(flowMonitorName);
    }

    public ImmutableSet<String> getFlowMonitorsUsingRecord() {
        return this.flowMonitorsUsingRecord;
    }

    /**
     * The name goes through checkNull and checkEmptyString before the lookup; adding a monitor
     * that is already listed returns this, so a second add is a no-op.
     */
    public FlowRecordConfig addFlowMonitorUsingRecord(String flowMonitorName) {
        ValidationUtils.checkNull(flowMonitorName, "flow monitor name can't be null");
        ValidationUtils.checkEmptyString(flowMonitorName);

        if (this.flowMonitorsUsingRecord.contains(flowMonitorName)) {
            return this;
        }

        return new FlowRecordConfig(this.name, this.description, this.recordType,
                this.fields, CollectionUtils.<String> immutableAdd(this.flowMonitorsUsingRecord,
                        flowMonitorName));
    }

    /**
     * Same validation as the add method; removing a name that is not listed returns this.
     */
    public FlowRecordConfig removeFlowMonitorUsingRecord(String flowMonitorName) {
        ValidationUtils.checkNull(flowMonitorName, "flow monitor name can't be null");
        ValidationUtils.checkEmptyString(flowMonitorName);

        if (!this.flowMonitorsUsingRecord.contains(flowMonitorName)) {
            return this;
        }

        return new FlowRecordConfig(this.name, this.description, this.recordType,
                this.fields, CollectionUtils.<String> immutableRemove(this.flowMonitorsUsingRecord,
                        flowMonitorName));
    }

    /**
     * Works on whole FnfRecordField values, so both type and name must match for the duplicate
     * check; null is rejected.
     */
    public FlowRecordConfig addRecordField(FnfRecordField recordField) {
        ValidationUtils.checkNull(recordField, "recordField can't be null!");

        if (this.fields.contains(recordField)) {
            return this;
        }

        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableAdd(this.fields, recordField),
                this.flowMonitorsUsingRecord);
    }

    /**
     * Removal also needs both type and name to match; otherwise this is returned.
     */
    public FlowRecordConfig removeRecordField(FnfRecordField recordField) {
        ValidationUtils.checkNull(recordField, "recordField can't be null!");

        if (!this.fields.contains(recordField)) {
            return this;
        }

        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableRemove(this.fields, recordField),
                this.flowMonitorsUsingRecord);
    }

    public boolean hasCollectFields() {
        for (FnfRecordField field : this.fields) {
            if (field.isCollectField()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of hasMatchField for COLLECT entries.
     */
    public boolean hasCollectField(String collectField) {
        for (FnfRecordField field : this.fields) {
            if (field.isCollectField() && field.getField().equals(collectField)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sorted like getMatchFields, so two records with the same collect names give equal lists.
     */
    public ImmutableList<String> getCollectFields() {
        List<String> collectFields = new ArrayList<String>();

        for (FnfRecordField field : this.fields) {
            if (field.isCollectField()) {
                collectFields.add(field.getField());
            }
        }

        Collections.sort(collectFields);
        return CollectionUtils.<String> toImmutableList(collectFields);
    }

    /**
     * Mirror of addMatchField; an existing MATCH entry with the same name does not block adding
     * the COLLECT entry.
     */
    public FlowRecordConfig addCollectField(String collectField) {
        ValidationUtils.checkNull(collectField, "collect field can't be null!");

        if (hasCollectField(collectField)) {
            return this;
        }

        FnfRecordField newField = new FnfRecordField(FnfRecordField.Type.COLLECT, collectField);
        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableAdd(this.fields, newField),
                this.flowMonitorsUsingRecord);
    }

    public FlowRecordConfig removeCollectField(String collectField) {
        ValidationUtils.checkNull(collectField, "collect field can't be null!");

        if (!hasCollectField(collectField)) {
            return this;
        }

        // match fields and collect fields are equivalent by name and type.
        // So to remove on of each, it's just the difference in type.
        FnfRecordField removeField = new FnfRecordField(FnfRecordField.Type.COLLECT, collectField);
        return new FlowRecordConfig(this.name, this.description, this.recordType,
                CollectionUtils.<FnfRecordField> immutableRemove(this.fields, removeField),
                this.flowMonitorsUsingRecord);
    }

    /**
     * Compares collect fields of this object with another.
     *
     * @param other
     * @return 'true' if collect fields are same, 'false' otherwise.
     */
    public boolean collectFieldsSame(FlowRecordConfig other) {
        // other must be non-null. Unequal counts decide the result early. The names in one list
        // are distinct because the field set is keyed by type and name, so with equal counts an
        // empty difference means both records collect the same names.
        if (this.getCollectFields().size() != other.getCollectFields().size()) {
            return false;
        }

        // When both lists are empty, they count as the same.
        if (this.getCollectFields().size() > 0) {
            Set<String> diff = CollectionUtils.setDifference(this.getCollectFields(),
                    other.getCollectFields());

            return diff.size() == 0;
        } else {
            return true;
        }
    }

    /**
     * Compares match fields of this object with another.
     *
     * @param other
     * @return 'true' if match fields are the same, 'false' otherwise.
     */
    public boolean matchFieldsSame(FlowRecordConfig other) {
        // Same logic as collectFieldsSame, applied to match names; for example [a, b] against [a,
        // c] passes the size check, but the difference is non-empty, so the result is false.
        if (this.getMatchFields().size() != other.getMatchFields().size()) {
            return false;
        }

        if (this.getMatchFields().size() > 0) {
            Set<String> diff = CollectionUtils.setDifference(this.getMatchFields(),
                    other.getMatchFields());

            return diff.size() == 0;
        } else {
            return true;
        }
    }

    /**
     * Compares fields of this object with another.
     *
     * @param other
     * @return 'true' if fields are the same, 'false' otherwise.
     */
    public boolean recordFieldsSame(FlowRecordConfig other) {
        // Only match and collect names are compared; name, description, type and monitor names are
        // ignored.
        return (matchFieldsSame(other) && collectFieldsSame(other));
    }

    /**
     * Example: PERFMON record "r1", description "d", match "ipv4 source" and collect "counter
     * bytes" gives "flow record type performance-monitor r1\n description d\n match ipv4 source\n
     * collect counter bytes", with each later line indented by one space.
     */
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();

        sb.append("flow record ");
        // NORMAL's keyword is "", so leaving out the type clause avoids output like "type  r1".
        if (this.getRecordType() != Type.NORMAL) {
            sb.append("type ").append(this.getRecordType().getCli()).append(' ')
                    .append(this.getName()).append("\n ");
        } else {
            sb.append(this.getName()).append("\n ");
        }

        if (this.hasDescription()) {
            sb.append("description ").append(this.getDescription()).append("\n ");
        }
        // All match lines come before all collect lines, each group in the sorted order of its
        // getter.
        for (String matchField : this.getMatchFields()) {
            sb.append("match ").append(matchField).append("\n ");
        }
        for (String collectField : this.getCollectFields()) {
            sb.append("collect ").append(collectField).append("\n ");
        }

        // trim removes the trailing "\n " left after the last line.
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "FlowRecordConfig[name=" + this.name
                + ", description=" + this.description
                + ", type=" + this.recordType.getDisplayName()
                + ", fields=" + this.fields
                + ", flowMonitorsUsingRecord=" + this.flowMonitorsUsingRecord + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FlowRecordConfig)) {
            return false;
        }
        FlowRecordConfig fe = (FlowRecordConfig) o;
        // All five properties take part, including monitor names, so records with equal fields but
        // different referencing monitors are unequal.
        return Objects.equals(this.name, fe.name)
                && Objects.equals(this.description, fe.description)
                && Objects.equals(this.recordType, fe.recordType)
                && Objects.equals(this.fields, fe.fields)
                && Objects.equals(this.flowMonitorsUsingRecord, fe.flowMonitorsUsingRecord);
    }

    @Override
    public int hashCode() {
        // XOR of the same five hashes that equals compares, so equal records hash alike.
        return Objects.hashCode(this.name)
                ^ Objects.hashCode(this.description)
                ^ Objects.hashCode(this.recordType)
                ^ Objects.hashCode(this.fields)
                ^ Objects.hashCode(this.flowMonitorsUsingRecord);
    }
}
