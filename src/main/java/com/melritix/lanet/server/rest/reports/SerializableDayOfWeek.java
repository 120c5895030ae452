/*
 * Maps each java.time.DayOfWeek to a lowercase name used both as the JAXB XML enum value and as
 * the string returned by getStringValue, so API payloads carry names such as "monday" while code
 * can still get the DayOfWeek.
 */
package com.melritix.lanet.server.rest.reports;

import java.io.Serializable;
import java.time.DayOfWeek;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class used to wrap DayOfWeek in a Serializable and API friendly manner
 */
@XmlRootElement
@XmlEnum
public enum SerializableDayOfWeek implements Serializable {
    /**
     * The annotation value and the constructor string are written separately for each constant;
     * they must be changed together or the serialised and reported names will differ.
     */
    @XmlEnumValue("sunday")
    SUNDAY(DayOfWeek.SUNDAY, "sunday"),
    @XmlEnumValue("monday")
    MONDAY(DayOfWeek.MONDAY, "monday"),
    @XmlEnumValue("tuesday")
    TUESDAY(DayOfWeek.TUESDAY, "tuesday"),
    @XmlEnumValue("wednesday")
    WEDNESDAY(DayOfWeek.WEDNESDAY, "wednesday"),
    @XmlEnumValue("thursday")
    THURSDAY(DayOfWeek.THURSDAY, "thursday"),
    @XmlEnumValue("friday")
    FRIDAY(DayOfWeek.FRIDAY, "friday"),
    @XmlEnumValue("saturday")
    SATURDAY(DayOfWeek.SATURDAY, "saturday");

    private final DayOfWeek day;
    private final String stringValue;

    SerializableDayOfWeek(DayOfWeek day, String stringValue) {
        this.day = day;
        this.stringValue = stringValue;
    }

    public DayOfWeek getDay() {
        return day;
    }

    public String getStringValue() {
        return stringValue;
    }
}
