/*
 * JAXB storage bean for a business-hours entry, using field access so JAXB reads and writes the
 * private fields directly and the class needs only getters. The nested TimeSettingsStorage holds
 * the settings, and both classes compare by value over all their fields, so two entries with the
 * same field values are equal and hash alike.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.lanet.server.rest.reports.SerializableDayOfWeek;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * JAXB storage form of a business-hours entry; times and zone are kept as strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BusinessHoursStorageResource {
    /**
     * With field access and no annotations, each of these fields is written as an element named
     * after the field.
     */
    private String id;
    private String site;
    private TimeSettingsStorage timeSettings;

    // JAXB needs this no-argument constructor to unmarshal the element.
    public BusinessHoursStorageResource() {
    }

    /**
     * Stores the given settings object as is; a null one leaves the timeSettings element out when
     * the entry is marshalled.
     */
    public BusinessHoursStorageResource(String id, String site, TimeSettingsStorage timeSettings) {
        this.id = id;
        this.site = site;
        this.timeSettings = timeSettings;
    }

    public String getId() {
        return id;
    }

    public String getSite() {
        return site;
    }

    public TimeSettingsStorage getTimeSettings() {
        return timeSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessHoursStorageResource that = (BusinessHoursStorageResource) o;
        return Objects.equals(id, that.id) && Objects.equals(site, that.site) && Objects.equals(timeSettings, that.timeSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, site, timeSettings);
    }

    /**
     * Field access is declared here too, so JAXB maps this class through its fields as well.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class TimeSettingsStorage {
        /**
         * Writes one days element that holds a day element for each entry, in list order; a null
         * list writes no days element, and reading a file without one leaves the field null.
         */
        @XmlElementWrapper(name = "days")
        @XmlElement(name = "day")
        private List<SerializableDayOfWeek> days;
        private String startTime;
        private String endTime;
        private String timeZone;
        /**
         * A primitive, so a stored entry with no enableDst element reads back as false.
         */
        private boolean enableDst;

        public TimeSettingsStorage() {
        }

        public TimeSettingsStorage(List<SerializableDayOfWeek> days, String startTime, String endTime, String timeZone, boolean enableDst) {
            this.days = days;
            this.startTime = startTime;
            this.endTime = endTime;
            this.timeZone = timeZone;
            this.enableDst = enableDst;
        }

        /**
         * @return the days, or null if the stored entry has none
         */
        public List<SerializableDayOfWeek> getDaysList() {
            return days;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public boolean isEnableDst() {
            return enableDst;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TimeSettingsStorage that = (TimeSettingsStorage) o;
            // Days are compared as lists, so the same days in a different order make two entries
            // unequal, unlike the set comparison in BusinessHoursResource.TimeSettings.
            return enableDst == that.enableDst && Objects.equals(days, that.days) && Objects.equals(startTime, that.startTime)
                    && Objects.equals(endTime, that.endTime) && Objects.equals(timeZone, that.timeZone);
        }

        @Override
        public int hashCode() {
            return Objects.hash(days, startTime, endTime, timeZone, enableDst);
        }
    }
}
