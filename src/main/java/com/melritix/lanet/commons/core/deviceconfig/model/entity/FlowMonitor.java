/*
 * Holds one flow monitor's settings as an immutable value: a name, a Type, a description, a set of
 * exporter names, a record, a FlowCache with the timeouts, cache type and entry limit, and sets of
 * ingress and egress interface names. Each setter, add, remove and clear method builds a fresh
 * instance through the eight-argument constructor, so the null-to-default rules there apply to
 * every derived copy. Add and remove return the same instance when the set would not change.
 * toPrettyString renders the settings as CLI-style lines, while equals, hashCode and
 * equalsExcludingUninterestingAttributes compare either all fields or a chosen subset.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Instances are never changed after construction; a caller must keep the returned object from each
 * modifier, because the receiver stays as it was.
 */
@Immutable
public class FlowMonitor implements Serializable {

    private final String name;
    /**
     * Not defaulted by the full constructor, so it can be null when a caller passes null there;
     * the name-only constructor uses NORMAL.
     */
    private final Type monitorType;
    private final String description;
    /**
     * Never null after construction: the constructor turns null into an empty immutable set.
     */
    private final ImmutableSet<String> exporters;
    private final String record;
    /**
     * Never null after construction; the active, inactive and update timeouts, the cache type and
     * the maximum entries are all read from and written through this object.
     */
    private final FlowCache cache;
    private final ImmutableSet<String> ingressMonitoredInterfaces;
    private final ImmutableSet<String> egressMonitoredInterfaces;

    public FlowMonitor(String name) {
        // The name is stored as given here, without the null-or-empty check that setName applies.
        this(name, null, null, null, null, null, null, Type.NORMAL);
    }

    /**
     * Copies every field of the source; the already immutable sets go through the normalizing
     * constructor again rather than being assigned directly.
     */
    public FlowMonitor(FlowMonitor monitor) {
        this(monitor.name, monitor.description, monitor.exporters, monitor.record, monitor.cache,
                monitor.ingressMonitoredInterfaces, monitor.egressMonitoredInterfaces, monitor.monitorType);
    }

    public FlowMonitor(String name, String description, Set<String> exporters, String record,
                       FlowCache cache,
                       Set<String> ingressMonitoredInterfaces,
                       Set<String> egressMonitoredInterfaces,
                       Type monitorType) {
        this.name = name;
        this.description = description;
        // Null becomes an empty set, and any other set is passed through toImmutableSet, so a
        // caller's mutable set can be handed in.
        this.exporters = exporters == null ? CollectionUtils.<String>emptyImmutableSet() : CollectionUtils.toImmutableSet(exporters);
        this.record = record;
        // A null cache is replaced by a default FlowCache, so the timeout and entry getters can
        // call into cache without null checks.
        this.cache = cache == null ? new FlowCache() : cache;
        this.ingressMonitoredInterfaces = ingressMonitoredInterfaces == null ? CollectionUtils.<String>emptyImmutableSet() : CollectionUtils.toImmutableSet(ingressMonitoredInterfaces);
        this.egressMonitoredInterfaces = egressMonitoredInterfaces == null ? CollectionUtils.<String>emptyImmutableSet() : CollectionUtils.toImmutableSet(egressMonitoredInterfaces);
        this.monitorType = monitorType;
    }

    public String getName() {
        return name;
    }

    public FlowMonitor setName(String name) {
        // Only this modifier rejects a null or empty name; the constructors accept any value.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("flow monitor name cannot be null or empty!");
        }
        return new FlowMonitor(name, description, exporters, record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public Type getMonitorType() {
        return this.monitorType;
    }

    public FlowMonitor setMonitorType(Type monitorType) {
        return new FlowMonitor(this.name, description, exporters, record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasDescription() {
        // An empty description counts as absent, so toPrettyString prints no description line for
        // it.
        return description != null && !description.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public FlowMonitor setDescription(String description) {
        return new FlowMonitor(name, description, exporters, record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasExporters() {
        return !exporters.isEmpty();
    }

    public boolean hasExporter(String exporter) {
        return exporters.contains(exporter);
    }

    public ImmutableSet<String> getExporters() {
        return exporters;
    }

    public FlowMonitor addExporter(String exporter) {
        // A duplicate leaves the monitor untouched and returns this rather than a copy; unlike the
        // interface methods, the exporter name is not checked for null or emptiness.
        if (exporters.contains(exporter)) {
            return this;
        }
        return new FlowMonitor(name, description, CollectionUtils.immutableAdd(exporters, exporter), record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public FlowMonitor removeExporter(String exporter) {
        // Removing an exporter that is not present returns this unchanged.
        if (!exporters.contains(exporter)) {
            return this;
        }
        return new FlowMonitor(name, description, CollectionUtils.immutableRemove(exporters, exporter), record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasRecord() {
        // As with the description, an empty record counts as absent.
        return record != null && !record.isEmpty();
    }

    public String getRecord() {
        return record;
    }

    public FlowMonitor setRecord(String record) {
        return new FlowMonitor(name, description, exporters, record, cache, ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasActiveTimeout() {
        // Presence means non-null only, so a timeout of 0 still counts as set and is printed.
        return cache.getActiveTimeout() != null;
    }

    public Integer getActiveTimeout() {
        return cache.getActiveTimeout();
    }

    public FlowMonitor setActiveTimeout(Integer activeTimeout) {
        // The value passed to FlowCache's setter goes into the new monitor's cache; the other
        // seven fields are passed through unchanged.
        return new FlowMonitor(name, description, exporters, record, cache.setActiveTimeout(activeTimeout), ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasInactiveTimeout() {
        return cache.getInactiveTimeout() != null;
    }

    public Integer getInactiveTimeout() {
        return cache.getInactiveTimeout();
    }

    public FlowMonitor setInactiveTimeout(Integer inactiveTimeout) {
        return new FlowMonitor(name, description, exporters, record, cache.setInactiveTimeout(inactiveTimeout), ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasUpdateTimeout() {
        return cache.getUpdateTimeout() != null;
    }

    public Integer getUpdateTimeout() {
        return cache.getUpdateTimeout();
    }

    public FlowMonitor setUpdateTimeout(Integer updateTimeout) {
        return new FlowMonitor(name, description, exporters, record, cache.setUpdateTimeout(updateTimeout), ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public FlowCache.Type getFlowCacheType() {
        return cache.getType();
    }

    public FlowMonitor setFlowCacheType(FlowCache.Type type) {
        return new FlowMonitor(name, description, exporters, record, cache.setType(type), ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    public boolean hasMaxEntries() {
        // Like the timeouts, a null limit means unset.
        return cache.getMaxEntries() != null;
    }

    public Integer getMaxEntries() {
        return cache.getMaxEntries();
    }

    public FlowMonitor setMaxEntries(Integer maxEntries) {
        return new FlowMonitor(name, description, exporters, record, cache.setMaxEntries(maxEntries), ingressMonitoredInterfaces, egressMonitoredInterfaces, monitorType);
    }

    /**
     * True when either direction has at least one interface.
     */
    public boolean isMonitoringAnyInterfaces() {
        return hasIngressMonitoredInterfaces() || hasEgressMonitoredInterfaces();
    }

    public boolean hasIngressMonitoredInterfaces() {
        return !ingressMonitoredInterfaces.isEmpty();
    }

    public boolean isIngressMonitoredInterface(String anInterface) {
        return ingressMonitoredInterfaces.contains(anInterface);
    }

    public ImmutableSet<String> getIngressMonitoredInterfaces() {
        return ingressMonitoredInterfaces;
    }

    public FlowMonitor addIngressMonitoredInterface(String anInterface) {
        // Both checks run before the membership test, so a null or empty name is rejected even
        // when it would be a no-op.
        ValidationUtils.checkNull(anInterface);
        ValidationUtils.checkEmptyString(anInterface);

        // An interface already monitored on ingress returns this; the egress set is not consulted,
        // so the same name can appear in both directions.
        if (ingressMonitoredInterfaces.contains(anInterface)) {
            return this;
        }
        return new FlowMonitor(
                name, description, exporters, record, cache,
                CollectionUtils.immutableAdd(ingressMonitoredInterfaces, anInterface),
                egressMonitoredInterfaces, monitorType);
    }

    public FlowMonitor removeIngressMonitoredInterface(String anInterface) {
        ValidationUtils.checkNull(anInterface);
        ValidationUtils.checkEmptyString(anInterface);
        // Removing a name that is not in the set returns this after the same validation.
        if (!ingressMonitoredInterfaces.contains(anInterface)) {
            return this;
        }
        return new FlowMonitor(
                name, description, exporters, record, cache,
                CollectionUtils.immutableRemove(ingressMonitoredInterfaces, anInterface),
                egressMonitoredInterfaces, monitorType);
    }
    /**
     * Passing null makes the constructor install an empty set, leaving the egress side and all
     * other fields as they were.
     */
    public FlowMonitor clearIngressMonitoredInterfaces() {
        return new FlowMonitor(
                name, description, exporters, record, cache,
                null,
                egressMonitoredInterfaces, monitorType);
    }

    /**
     * Mirror of clearIngressMonitoredInterfaces: null becomes an empty egress set.
     */
    public FlowMonitor clearEgressMonitoredInterfaces() {
        return new FlowMonitor(
                name, description, exporters, record, cache,
                ingressMonitoredInterfaces,
                null, monitorType);
    }

    public boolean hasEgressMonitoredInterfaces() {
        return !egressMonitoredInterfaces.isEmpty();
    }

    public boolean isEgressMonitoredInterface(String anInterface) {
        return egressMonitoredInterfaces.contains(anInterface);
    }

    public ImmutableSet<String> getEgressMonitoredInterfaces() {
        return egressMonitoredInterfaces;
    }

    /**
     * Same rules as the ingress add, applied only to the egress set.
     */
    public FlowMonitor addEgressMonitoredInterface(String anInterface) {
        ValidationUtils.checkNull(anInterface);
        ValidationUtils.checkEmptyString(anInterface);
        if (egressMonitoredInterfaces.contains(anInterface)) {
            return this;
        }
        return new FlowMonitor(
                name, description, exporters, record, cache,
                ingressMonitoredInterfaces,
                CollectionUtils.immutableAdd(egressMonitoredInterfaces, anInterface),
                monitorType);
    }

    public FlowMonitor removeEgressMonitoredInterface(String anInterface) {
        ValidationUtils.checkNull(anInterface);
        ValidationUtils.checkEmptyString(anInterface);
        if (!egressMonitoredInterfaces.contains(anInterface)) {
            return this;
        }
        return new FlowMonitor(
                name, description, exporters, record, cache,
                ingressMonitoredInterfaces,
                CollectionUtils.immutableRemove(egressMonitoredInterfaces, anInterface),
                monitorType);
    }

    /**
     * Builds CLI-style text: a header, then description, exporters, inactive, active and update
     * timeouts, cache entries and record, each on its own line with one leading space. Interfaces
     * and the cache type are not printed. Example: name FM1, type MACE, exporter E1 and inactive
     * timeout 15 give "flow monitor type mace FM1", " exporter E1" and " cache timeout inactive
     * 15" joined by newlines.
     */
    public String toPrettyString() {
        StringBuilder sb = new StringBuilder();
        sb.append("flow monitor ");
        // NORMAL has an empty CLI keyword, so its "type" clause is skipped and the header reads
        // just "flow monitor " plus the name.
        if (getMonitorType() != Type.NORMAL) {
            sb.append("type ")
                    .append(getMonitorType().getCli())
                    .append(" ");
        }
        sb.append(getName())
                .append("\n ");
        if (hasDescription()) {
            sb.append("description ").append(getDescription()).append("\n ");
        }
        // Exporter lines come out in the set's iteration order.
        for (String exporter : exporters) {
            sb.append("exporter ").append(exporter).append("\n ");
        }
        if (hasInactiveTimeout()) {
            sb.append("cache timeout inactive ").append(getInactiveTimeout()).append("\n ");
        }
        if (hasActiveTimeout()) {
            sb.append("cache timeout active ").append(getActiveTimeout()).append("\n ");
        }
        if (hasUpdateTimeout()) {
            sb.append("cache timeout update ").append(getUpdateTimeout()).append("\n ");
        }
        if (hasMaxEntries()) {
            sb.append("cache entries ").append(getMaxEntries()).append("\n ");
        }
        if (hasRecord()) {
            sb.append("record ").append(getRecord());
        }
        // Each line ends in a newline plus a space; trim strips the trailing pair left by the last
        // printed line.
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "FlowMonitor[" +
                "name=" + name +
                ", monitorType=" + monitorType +
                ", description=" + description +
                ", exporters=" + exporters +
                ", cache=" + cache +
                ", record=" + record +
                ", ingressMonitoredInterfaces=" + ingressMonitoredInterfaces +
                ", egressMonitoredInterfaces=" + egressMonitoredInterfaces +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so an instance of a subclass can compare equal to a FlowMonitor with
        // the same field values.
        if (!(o instanceof FlowMonitor)) return false;
        FlowMonitor fm = (FlowMonitor) o;
        return Objects.equals(name, fm.name) &&
                Objects.equals(monitorType, fm.monitorType) &&
                Objects.equals(description, fm.description) &&
                Objects.equals(exporters, fm.exporters) &&
                Objects.equals(cache, fm.cache) &&
                Objects.equals(record, fm.record) &&
                Objects.equals(ingressMonitoredInterfaces, fm.ingressMonitoredInterfaces) &&
                Objects.equals(egressMonitoredInterfaces, fm.egressMonitoredInterfaces);
    }

    /**
     * Compares only the name, type, description, exporters, record, active and inactive timeouts,
     * and cache type; the update timeout, maximum entries and both interface sets are ignored. The
     * argument must be non-null because its fields are read directly.
     */
    public boolean equalsExcludingUninterestingAttributes(FlowMonitor fm) {
        return Objects.equals(name, fm.name) &&
                Objects.equals(monitorType, fm.monitorType) &&
                Objects.equals(description, fm.description) &&
                Objects.equals(exporters, fm.exporters) &&
                Objects.equals(getActiveTimeout(), fm.getActiveTimeout()) &&
                Objects.equals(getInactiveTimeout(), fm.getInactiveTimeout()) &&
                Objects.equals(getFlowCacheType(), fm.getFlowCacheType()) &&
                Objects.equals(record, fm.record);
    }

    @Override
    public int hashCode() {
        // XOR of the same eight fields that equals compares, so equal monitors always get equal
        // hash codes.
        return  Objects.hashCode(name) ^
                Objects.hashCode(monitorType) ^
                Objects.hashCode(description) ^
                Objects.hashCode(exporters) ^
                Objects.hashCode(cache) ^
                Objects.hashCode(record) ^
                Objects.hashCode(ingressMonitoredInterfaces) ^
                Objects.hashCode(egressMonitoredInterfaces);
    }

    /**
     * Each constant carries a display name, a CLI keyword used in toPrettyString's header, and a
     * description.
     */
    public enum Type implements Labeled {
        PERFMON("Perfmon", "performance-monitor", "Config media monitor flow monitor type"),
        MACE("MACE", "mace", "Measurements Aggregation and Correlation Engine Metrics flow monitor type"),
        /**
         * Its empty CLI keyword is never printed, because toPrettyString only emits the type
         * clause for types other than NORMAL.
         */
        NORMAL("Normal", "", "Normal flow monitor type");

        private final String displayName;
        private final String cli;
        private final String description;

        Type(String displayName, String cli, String description) {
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
            return description;
        }
    }
}
