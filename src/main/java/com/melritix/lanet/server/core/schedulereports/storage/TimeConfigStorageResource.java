/*
 * Holds a scheduled report's time window as a JAXB-mapped bean: a time zone, a custom-time flag, a
 * relative query time, and start and end instants in milliseconds. JAXB builds instances through
 * the no-argument constructor and setters. equals and hashCode both cover all five fields, and a
 * null time zone equals only another null one.
 */
package com.melritix.lanet.server.core.schedulereports.storage;

import com.melritix.lanet.server.core.reporting.storage.TimeZoneConfigStorageResource;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"timeZone", "relativeQueryTime", "customTime", "startTimeInMillis", "endTimeInMillis"})
public class TimeConfigStorageResource {
    private TimeZoneConfigStorageResource timeZone;
    private long relativeQueryTime;
    private boolean isCustomTime;
    private long startTimeInMillis;
    private long endTimeInMillis;
    
    public TimeConfigStorageResource() {
    }

    // The arguments come in a different order from both the fields and the XML elements: the
    // custom flag is second and the relative time third.
    public TimeConfigStorageResource(TimeZoneConfigStorageResource timeZone, boolean isCustomTime, long relativeQueryTime, long startTimeInMillis, long endTimeInMillis) {
        this.timeZone = timeZone;
        this.isCustomTime = isCustomTime;
        this.relativeQueryTime = relativeQueryTime;
        this.startTimeInMillis = startTimeInMillis;
        this.endTimeInMillis = endTimeInMillis;
    }

    public TimeZoneConfigStorageResource getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZoneConfigStorageResource timeZone) {
        this.timeZone = timeZone;
    }

    public long getRelativeQueryTime() {
        return relativeQueryTime;
    }

    public void setRelativeQueryTime(long relativeQueryTime) {
        this.relativeQueryTime = relativeQueryTime;
    }

    public boolean isCustomTime() {
        return isCustomTime;
    }

    public void setCustomTime(boolean isCustomTime) {
        this.isCustomTime = isCustomTime;
    }

    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    public void setStartTimeInMillis(long startTimeInMillis) {
        this.startTimeInMillis = startTimeInMillis;
    }

    public long getEndTimeInMillis() {
        return endTimeInMillis;
    }

    public void setEndTimeInMillis(long endTimeInMillis) {
        this.endTimeInMillis = endTimeInMillis;
    }

    @Override
    public int hashCode() {
        // Sums the field hashes without a multiplier. Each long is added in long arithmetic and
        // then narrowed to int, keeping the low 32 bits. For example, a null zone (0), a false
        // flag (Boolean hash 1237), relative 0, start 1000 and end 2000 give 7 + 0 + 1237 + 0 +
        // 1000 + 2000 = 4244.
        int result = 7;
        result = result + (timeZone == null ? 0 : timeZone.hashCode());
        result = result + (new Boolean(isCustomTime)).hashCode();
        result = (int) (result + relativeQueryTime);
        result = (int) (result + startTimeInMillis);
        result = (int) (result + endTimeInMillis);
        
        return result;
    }
    
    // True exactly when one argument is null and the other is not. equals calls it only after
    // ruling out both being non-null, so false here means both are null.
    private boolean isOnlyOneNull(Object obj1, Object obj2) {
        if(obj1 == null && obj2 != null) { 
            return true;
        }
        if(obj2 == null && obj1 != null) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TimeConfigStorageResource other = (TimeConfigStorageResource) obj;
        
        // Time zones are compared with equals only when both are present. Two nulls pass on to the
        // other fields, and a single null fails.
        if(timeZone != null && other.timeZone != null) {
            if(!timeZone.equals(other.timeZone)) {
                return false;
            }
        } else {
            if(isOnlyOneNull(timeZone, other.timeZone)) {
                return false;
            }
        }
        
        if (isCustomTime != other.isCustomTime) {
            return false;
        }
        if (relativeQueryTime != other.relativeQueryTime) {
            return false;
        }
        if (startTimeInMillis != other.startTimeInMillis) {
            return false;
        }
        if (endTimeInMillis != other.endTimeInMillis) {
            return false;
        }
        
        return true;
    }
}
