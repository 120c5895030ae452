/*
 * Mutable REST bean for a business-hours entry, nesting TimeSettingsPojo and its TimeZonePojo in
 * the same shape as BusinessHoursResource, but with plain strings and a list in place of
 * LocalTime, ZoneId and a day set. Every object field stays null until a setter or constructor
 * fills it.
 */
package com.melritix.lanet.server.core.businesshours;

import java.util.List;

/**
 * The REST form of a business-hours entry: day names, "HH:mm" times and the zone as display name
 * and raw zone id.
 */
public class BusinessHoursPojo {
    private String id;
    private String site;
    private TimeSettingsPojo timeSettings;

    public BusinessHoursPojo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public TimeSettingsPojo getTimeSettings() {
        return timeSettings;
    }

    public void setTimeSettings(TimeSettingsPojo timeSettings) {
        this.timeSettings = timeSettings;
    }

    /**
     * Static nested, so it can be created on its own through its no-argument constructor without
     * an enclosing BusinessHoursPojo.
     */
    public static class TimeSettingsPojo {
        /**
         * Held as a plain list of names, so order and duplicates pass through unchanged; the
         * setter stores the given list without copying it.
         */
        private List<String> days;
        private String startTime;
        private String endTime;
        private TimeZonePojo timeZone;
        /**
         * A primitive, so it reads false rather than null when it was never set.
         */
        private boolean enableDst;

        public TimeSettingsPojo() {
        }

        public List<String> getDays() {
            return days;
        }

        public void setDays(List<String> days) {
            this.days = days;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public TimeZonePojo getTimeZone() {
            return timeZone;
        }

        public void setTimeZone(TimeZonePojo timeZone) {
            this.timeZone = timeZone;
        }

        public boolean isEnableDst() {
            return enableDst;
        }

        public void setEnableDst(boolean enableDst) {
            this.enableDst = enableDst;
        }

        public static class TimeZonePojo {
            private String displayName;
            private String rawValue;

            public TimeZonePojo() {
            }

            /**
             * Fills both parts at once; the no-argument constructor leaves both of them null.
             */
            public TimeZonePojo(String displayName, String rawValue) {
                this.displayName = displayName;
                this.rawValue = rawValue;
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            public String getRawValue() {
                return rawValue;
            }

            public void setRawValue(String rawValue) {
                this.rawValue = rawValue;
            }
        }
    }
}
