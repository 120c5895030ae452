/*
 * Holds one set of alert search criteria: a time window, device serials, device/interface pairs,
 * severity, categories, identifier types, a required and an excluded user status, and a count
 * limit. Queries are created only through the nested builder. Each builder method stores one
 * criterion and returns the builder for chaining. build() passes the values collected so far to
 * the private constructor, which stores each collection as an ImmutableSet. withAlertQuery loads
 * an existing query into a builder so that a changed copy can be built from it.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.Set;

/**
 * Criteria the builder never sets stay null and mean no constraint. Categories and types keep null
 * apart from an empty set, while device serials and interface entities are converted with no null
 * branch.
 */
public class AlertQuery implements Serializable {
    private final Instant startTime;
    private final Instant endTime;
    private final ImmutableSet<DeviceSerial> deviceSerials;
    private final ImmutableSet<FlexFilterEntity> interfaceEntities;
    private final DefaultAlertLabel severity;
    private final ImmutableSet<AlertCategory> categories;
    private final ImmutableSet<AlertIdentifierType> types;
    private final AlertUserStatus userStatus;
    private final AlertUserStatus notUserStatus;
    /**
     * Defaults to 0 when the builder never sets it, and no range check is applied.
     */
    private final int maxCount;

    private AlertQuery(Instant startTime, Instant endTime,
                      Set<DeviceSerial> deviceSerials, Set<FlexFilterEntity> interfaceEntities,
                      DefaultAlertLabel severity, Set<AlertCategory> categories,
                      Set<AlertIdentifierType> types, AlertUserStatus userStatus,
                      AlertUserStatus notUserStatus, int maxCount) {
        // Both sets go through ValidationUtils.checkAllNull before they are copied. The builder
        // starts them as empty sets rather than null.
        ValidationUtils.checkAllNull(deviceSerials, interfaceEntities);

        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerials = CollectionUtils.toImmutableSet(deviceSerials);
        this.interfaceEntities = CollectionUtils.toImmutableSet(interfaceEntities);
        this.severity = severity;
        // Null is kept here, so a query with no categories differs from one with an empty set.
        // AlertQueryConversion treats both cases as no category constraint.
        this.categories = categories != null ? CollectionUtils.toImmutableSet(categories) : null;
        this.types = types != null ? CollectionUtils.toImmutableSet(types) : null;
        this.userStatus = userStatus;
        this.notUserStatus = notUserStatus;
        this.maxCount = maxCount;
    }

    public Instant getStartTime() {
        return startTime;
    }

    public Instant getEndTime() {
        return endTime;
    }

    public Set<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public Set<FlexFilterEntity> getInterfaceEntities() {
        return interfaceEntities;
    }

    public DefaultAlertLabel getSeverity() {
        return severity;
    }

    public Set<AlertCategory> getCategories() {
        return categories;
    }

    public Set<AlertIdentifierType> getTypes() {
        return types;
    }

    public AlertUserStatus getUserStatus() {
        return userStatus;
    }

    public AlertUserStatus getNotUserStatus() {
        return notUserStatus;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public static final class AlertQueryBuilder {
        private Instant startTime;
        private Instant endTime;
        /**
         * These start empty so the add methods have a set to combine with, and build() still
         * passes a set when no add call was made.
         */
        private ImmutableSet<DeviceSerial> deviceSerials = CollectionUtils.emptyImmutableSet();
        private ImmutableSet<FlexFilterEntity> interfaces = CollectionUtils.emptyImmutableSet();
        private DefaultAlertLabel severity;
        /**
         * Stays null until withCategories or withAlertQuery sets it, which the query keeps as no
         * category constraint.
         */
        private ImmutableSet<AlertCategory> categories;
        private ImmutableSet<AlertIdentifierType> types;
        private AlertUserStatus userStatus;
        private AlertUserStatus notUserStatus;
        private int maxCount;

        private AlertQueryBuilder() {
        }

        public static AlertQueryBuilder builder() {
            return new AlertQueryBuilder();
        }

        public AlertQueryBuilder withStartTime(Instant startTime) {
            ValidationUtils.checkNull(startTime);
            this.startTime = startTime;
            return this;
        }

        public AlertQueryBuilder withEndTime(Instant endTime) {
            ValidationUtils.checkNull(endTime);
            this.endTime = endTime;
            return this;
        }

        /**
         * Combines the serials collected so far with the new ones through
         * CollectionUtils.immutableAddAll. Each call therefore builds on earlier calls instead of
         * replacing them, e.g. adding {S1} and then {S2} leaves both.
         */
        public AlertQueryBuilder addDeviceSerials(Set<DeviceSerial> deviceSerials) {
            ValidationUtils.checkNull(deviceSerials);
            this.deviceSerials = CollectionUtils.immutableAddAll(this.deviceSerials, deviceSerials);
            return this;
        }

        /**
         * Accepts any Collection, unlike addDeviceSerials, and combines it with the interfaces
         * already collected in the same way.
         */
        public AlertQueryBuilder addInterfaces(Collection<FlexFilterEntity> interfaces) {
            ValidationUtils.checkNull(interfaces);
            this.interfaces = CollectionUtils.immutableAddAll(this.interfaces, interfaces);
            return this;
        }

        public AlertQueryBuilder withSeverity(DefaultAlertLabel severity) {
            ValidationUtils.checkNull(severity);
            this.severity = severity;
            return this;
        }

        /**
         * Replaces any earlier categories rather than adding to them, unlike addDeviceSerials and
         * addInterfaces.
         */
        public AlertQueryBuilder withCategories(Set<AlertCategory> categories) {
            ValidationUtils.checkNull(categories);
            this.categories = CollectionUtils.toImmutableSet(categories);
            return this;
        }

        public AlertQueryBuilder withTypes(Set<AlertIdentifierType> types) {
            ValidationUtils.checkNull(types);
            this.types = CollectionUtils.toImmutableSet(types);
            return this;
        }

        public AlertQueryBuilder withUserStatus(AlertUserStatus userStatus) {
            ValidationUtils.checkNull(userStatus);
            this.userStatus = userStatus;
            return this;
        }

        /**
         * Stores a status to exclude. It can be combined with withUserStatus, and each becomes its
         * own condition in the generated filter.
         */
        public AlertQueryBuilder withoutUserStatus(AlertUserStatus notUserStatus) {
            ValidationUtils.checkNull(notUserStatus);
            this.notUserStatus = notUserStatus;
            return this;
        }

        /**
         * No validation is done, so zero or negative values are stored as given.
         */
        public AlertQueryBuilder withMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        /**
         * Times, severity, both statuses and maxCount overwrite the current values, even when the
         * source holds null. Serials and interfaces are combined with those already added.
         * Categories and types are replaced only when the source has them, so values set earlier
         * survive a null in the source.
         */
        public AlertQueryBuilder withAlertQuery(AlertQuery alertQuery) {
            ValidationUtils.checkNull(alertQuery);
            this.startTime = alertQuery.getStartTime();
            this.endTime = alertQuery.getEndTime();
            if (alertQuery.getDeviceSerials() != null) {
                this.deviceSerials = CollectionUtils.immutableAddAll(deviceSerials, alertQuery.getDeviceSerials());
            }
            if (alertQuery.getInterfaceEntities() != null) {
                this.interfaces = CollectionUtils.immutableAddAll(interfaces, alertQuery.getInterfaceEntities());
            }
            if (alertQuery.getCategories() != null) {
                this.categories = CollectionUtils.toImmutableSet(alertQuery.getCategories());
            }
            if (alertQuery.getTypes() != null) {
                this.types = CollectionUtils.toImmutableSet(alertQuery.getTypes());
            }
            this.severity = alertQuery.getSeverity();
            this.userStatus = alertQuery.getUserStatus();
            this.notUserStatus = alertQuery.getNotUserStatus();
            this.maxCount = alertQuery.getMaxCount();
            return this;
        }

        /**
         * Each call creates a new query from the current state, so one builder can produce several
         * variants.
         */
        public AlertQuery build() {
            return new AlertQuery(startTime, endTime, deviceSerials, interfaces, severity, categories, types,
                                  userStatus, notUserStatus, maxCount);
        }
    }
}
