/*
 * Holds the parameters of one burstable-rate report query in final fields, built either through
 * the constructor or through the nested builder. The builder collects values through chained
 * setters that return the same builder, and build() hands them to the constructor; an existing
 * query can seed a builder so a variant changes only a few fields. The interface collection and
 * the device-to-time-filter map are stored without copying, so later changes to them show through
 * the getters, equals and hashCode. equals and hashCode cover all eight fields.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.tech.flow.filter.TimeFilter;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.YearMonth;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * Only the four reference fields are passed to ValidationUtils.checkNull; yearMonth is never
 * checked and may be null, and startTime and endTime are not compared with each other.
 */
public final class BurstableRateQuery {
    private final Collection<FlexFilterEntity> interfaceEntities;
    private final long startTime;
    private final YearMonth yearMonth;
    private final long endTime;
    private final BusinessHoursRange businessHoursRange;
    private final String direction;
    private final boolean isWithCapacityOnly;
    private final Map<DeviceSerial, TimeFilter> deviceSerialToTimeFilterMap;

    /**
     * The caller's collection and map are kept as given, so a List passed here stays a List, while
     * the builder always supplies a HashSet.
     */
    public BurstableRateQuery(Collection<FlexFilterEntity> interfaceEntities, long startTime, YearMonth yearMonth, long endTime, BusinessHoursRange businessHoursRange, String direction, boolean isWithCapacityOnly, Map<DeviceSerial, TimeFilter> deviceSerialToTimeFilterMap) {
        ValidationUtils.checkNull(interfaceEntities);
        ValidationUtils.checkNull(businessHoursRange);
        ValidationUtils.checkNull(deviceSerialToTimeFilterMap);
        ValidationUtils.checkNull(direction);

        this.interfaceEntities = interfaceEntities;
        this.startTime = startTime;
        this.yearMonth = yearMonth;
        this.endTime = endTime;
        this.businessHoursRange = businessHoursRange;
        this.direction = direction;
        this.isWithCapacityOnly = isWithCapacityOnly;
        this.deviceSerialToTimeFilterMap = deviceSerialToTimeFilterMap;
    }

    public Collection<FlexFilterEntity> getInterfaceEntities() {
        return interfaceEntities;
    }

    public long getStartTime() {
        return startTime;
    }

    public YearMonth getYearMonth() {
        return yearMonth;
    }

    public long getEndTime() {
        return endTime;
    }

    public BusinessHoursRange getBusinessHoursRange() {
        return businessHoursRange;
    }

    public String getDirection() {
        return direction;
    }

    public boolean isWithCapacityOnly() {
        return isWithCapacityOnly;
    }

    public Map<DeviceSerial, TimeFilter> getDeviceSerialToTimeFilterMap() {
        return deviceSerialToTimeFilterMap;
    }

    /**
     * Two queries built from the same entities can still differ here: a List from the constructor
     * never equals the HashSet that withInterfaceEntities makes, because List and Set equality do
     * not mix.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BurstableRateQuery query = (BurstableRateQuery) o;
        // Primitive fields are compared first and cheaply; businessHoursRange is compared by
        // identity with ==, while the other object fields use Objects.equals, which also treats
        // two null yearMonth values as equal.
        return startTime == query.startTime &&
                endTime == query.endTime &&
                isWithCapacityOnly == query.isWithCapacityOnly &&
                Objects.equals(interfaceEntities, query.interfaceEntities) &&
                businessHoursRange == query.businessHoursRange &&
                Objects.equals(direction, query.direction) &&
                Objects.equals(deviceSerialToTimeFilterMap, query.deviceSerialToTimeFilterMap) &&
                Objects.equals(yearMonth, query.yearMonth);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal queries hash alike; because the
     * collection and map are not copied, changing them after the query is placed in a hashed
     * structure changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(interfaceEntities, startTime, endTime, businessHoursRange, direction, isWithCapacityOnly, deviceSerialToTimeFilterMap, yearMonth);
    }

    @Override
    public String toString() {
        return "BurstableRateQuery{" +
                "interfaceEntities=" + interfaceEntities +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", businessHoursRange=" + businessHoursRange +
                ", direction='" + direction +
                ", isWithCapacityOnly=" + isWithCapacityOnly +
                ", deviceSerialToTimeFilterMap=" + deviceSerialToTimeFilterMap +
                ", yearMonth=" + yearMonth +
                '}';
    }

    /**
     * Unset fields keep Java defaults: times 0, isWithCapacityOnly false and every reference null,
     * so build() fails its checks unless interfaces, range, direction and map have all been set or
     * copied in.
     */
    public final static class BurstableRateQueryBuilder {
        private Collection<FlexFilterEntity> interfaceEntities;
        private long startTime;
        private long endTime;
        private BusinessHoursRange businessHoursRange;
        private String direction;
        private boolean isWithCapacityOnly;
        private Map<DeviceSerial, TimeFilter> deviceSerialToTimeFilterMap;
        private YearMonth yearMonth;

        public BurstableRateQueryBuilder() {
        }

        /**
         * Copies the query's field references rather than their contents, so the builder and the
         * source query share the same collection and map until a with method replaces one.
         */
        public BurstableRateQueryBuilder(BurstableRateQuery burstableRateQuery) {
            ValidationUtils.checkNull(burstableRateQuery);
            this.interfaceEntities = burstableRateQuery.getInterfaceEntities();
            this.yearMonth = burstableRateQuery.getYearMonth();
            this.startTime = burstableRateQuery.getStartTime();
            this.endTime = burstableRateQuery.getEndTime();
            this.businessHoursRange = burstableRateQuery.getBusinessHoursRange();
            this.direction = burstableRateQuery.getDirection();
            this.isWithCapacityOnly = burstableRateQuery.isWithCapacityOnly();
            this.deviceSerialToTimeFilterMap = burstableRateQuery.getDeviceSerialToTimeFilterMap();
        }

        /**
         * Each with method overwrites the previous value, so only the last call for a field
         * counts.
         */
        public BurstableRateQueryBuilder withInterfaceEntities(Collection<FlexFilterEntity> interfaceEntities) {
            ValidationUtils.checkNull(interfaceEntities);
            // Copying into a HashSet drops duplicate entities and any order, and detaches the
            // builder from later changes to the caller's collection.
            this.interfaceEntities = new HashSet<>(interfaceEntities);
            return this;
        }

        public BurstableRateQueryBuilder withStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public BurstableRateQueryBuilder withYearMonth(YearMonth yearMonth) {
            this.yearMonth = yearMonth;
            return this;
        }

        public BurstableRateQueryBuilder withEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public BurstableRateQueryBuilder withBusinessHoursRange(BusinessHoursRange businessHoursRange) {
            ValidationUtils.checkNull(businessHoursRange);
            this.businessHoursRange = businessHoursRange;
            return this;
        }

        public BurstableRateQueryBuilder withDirection(String direction) {
            ValidationUtils.checkNull(direction);
            this.direction = direction;
            return this;
        }

        public BurstableRateQueryBuilder attachIsWithCapacityOnly(boolean isWithCapacityOnly) {
            this.isWithCapacityOnly = isWithCapacityOnly;
            return this;
        }

        /**
         * Unlike the other reference setters, this one accepts null; the null is only rejected
         * when build() runs its checks.
         */
        public BurstableRateQueryBuilder withDeviceSerialToTimeFilterMap(Map<DeviceSerial, TimeFilter> deviceSerialToTimeFilterMap) {
            this.deviceSerialToTimeFilterMap = deviceSerialToTimeFilterMap;
            return this;
        }

        /**
         * Checks the same four references the constructor checks, so a missing value is reported
         * here before construction; yearMonth may still be null.
         */
        public BurstableRateQuery build() {
            ValidationUtils.checkNull(interfaceEntities);
            ValidationUtils.checkNull(businessHoursRange);
            ValidationUtils.checkNull(direction);
            ValidationUtils.checkNull(deviceSerialToTimeFilterMap);

            return new BurstableRateQuery(
                    interfaceEntities,
                    startTime,
                    yearMonth,
                    endTime,
                    businessHoursRange,
                    direction,
                    isWithCapacityOnly,
                    deviceSerialToTimeFilterMap
            );
        }
    }
}
