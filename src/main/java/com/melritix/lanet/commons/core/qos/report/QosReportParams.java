/*
 * Holds the settings of one QoS report: target device, interface and direction, a main time window
 * with a comparison window, chart and class options, a result limit, tags and filters. The no-arg
 * and serial constructors seed a one-hour window ending at construction time, with the hour before
 * it as the comparison window; the longer constructors take explicit dates. copyFields and the
 * copy constructor give each copy fresh Date objects for the four window dates, while every other
 * copied reference, the tag set included, stays shared with the source. equals covers every copied
 * field, and hashCode hashes a subset of them.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public class QosReportParams implements Serializable {

    /**
     * Per-instance formatter that gives 24-hour clock times with no date part, in the JVM default
     * time zone; the four get...Time methods use it.
     */
    private final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");

    public static final String START_TAG = "startDate";
    public static final String END_TAG = "endDate";

    private static final long serialVersionUID = -3912965877347727647L;
    /**
     * Every constructor except the copy constructor ends up setting numResults to this value; a
     * copy takes the source's count instead.
     */
    private static final int NUM_RESULTS = 200;

    private String deviceName;
    private DeviceSerial deviceSerial;
    private String deviceInterface;
    /**
     * Starts as INPUT; the five- and six-argument constructors overwrite it with whatever they are
     * given, null included.
     */
    private InterfaceDirection direction = InterfaceDirection.INPUT;
    private String directionExpanded;
    private Date startDate;
    private Date endDate;
    /**
     * The no-arg, serial-only and five-argument constructors set the comparison window so that it
     * ends where the main window starts.
     */
    private Date startDateComp;
    private Date endDateComp;
    private String chartType;
    private ReportRange reportRange;
    private Object value;
    private String destination;
    private QosClassQueryType classQueryType;
    /**
     * Starts as BIT_RATE, and setClassDataType rejects null.
     */
    private QosClassDataType classDataType = QosClassDataType.BIT_RATE;
    private int numResults;
    private boolean excludeDefaultClass;
    private boolean isViewBandwidth = true;
    private ManualBinDuration binDuration;
    private Set<EntityTag> tags;
    private String flexSearchString = "";
    /**
     * Read and written through getDate and setDate; only the six-argument constructor sets it at
     * construction.
     */
    private Date relativeTime;
    private Short vlanIndex;

    /**
     * End is now and start is one hour earlier (3600 * 1000 ms), and the comparison window is the
     * hour before that: built at 12:00, this gives 11:00-12:00 and 10:00-11:00. deviceSerial stays
     * null.
     */
    public QosReportParams() {
        reportRange = ReportRange.LAST_HOUR;
        endDate = new Date();
        startDate = new Date(endDate.getTime() - 3600 * 1000L);
        endDateComp = new Date(startDate.getTime());
        startDateComp = new Date(endDateComp.getTime() - 3600 * 1000L);
        numResults = NUM_RESULTS;
    }

    /**
     * Same defaults as the no-arg constructor, but a null serial is rejected by
     * ValidationUtils.checkNull first.
     */
    public QosReportParams(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);

        this.deviceSerial = deviceSerial;

        reportRange = ReportRange.LAST_HOUR;
        endDate = new Date();
        startDate = new Date(endDate.getTime() - 3600 * 1000L);
        endDateComp = new Date(startDate.getTime());
        startDateComp = new Date(endDateComp.getTime() - 3600 * 1000L);
        numResults = NUM_RESULTS;
    }

    /**
     * The comparison window is the same span placed directly before the main one: start 10:00 and
     * end 12:00 give a two-hour span, so endDateComp is 10:00 and startDateComp is 08:00.
     * endDateComp is assigned the startDate object itself, so the two fields share one Date. Both
     * dates must be non-null or getTime throws.
     */
    public QosReportParams(DeviceSerial deviceSerial, String deviceInterface, InterfaceDirection direction, Date startDate, Date endDate) {
        this(deviceSerial);

        this.deviceInterface = deviceInterface;
        this.direction = direction;
        this.startDate = startDate;
        this.endDate = endDate;

        endDateComp = startDate;
        startDateComp = new Date(startDate.getTime() - (endDate.getTime() - startDate.getTime()));
    }

    /**
     * Unlike the five-argument form, this keeps the comparison window that this(deviceSerial)
     * computed from the clock (two hours ago to one hour ago), so it does not follow the dates
     * passed in.
     */
    public QosReportParams(DeviceSerial deviceSerial, String deviceInterface, InterfaceDirection direction, Date startDate, Date endDate, Date relativeTime) {
        this(deviceSerial);

        this.deviceInterface = deviceInterface;
        this.direction = direction;
        this.startDate = startDate;
        this.endDate = endDate;
        this.relativeTime = relativeTime;
    }

    public QosReportParams(QosReportParams qosReportParams) {
        // Field initializers run first, then copyFields overwrites every state field, so none of
        // the defaults survive.
        copyFields(qosReportParams);
    }

    public QosReportParams copy() {
        return new QosReportParams(this);
    }

    /**
     * The source's four window dates must be non-null, since each one is cloned. Every other field
     * is copied by reference, so tags, value and deviceSerial are shared with the source.
     */
    public void copyFields(QosReportParams qosReportParams) {
        ValidationUtils.checkNull(qosReportParams);

        deviceName = qosReportParams.deviceName;
        deviceSerial = qosReportParams.deviceSerial;
        deviceInterface = qosReportParams.deviceInterface;
        direction = qosReportParams.direction;
        directionExpanded = qosReportParams.directionExpanded;
        startDate = (Date) qosReportParams.startDate.clone();
        endDate = (Date) qosReportParams.endDate.clone();
        startDateComp = (Date) qosReportParams.startDateComp.clone();
        endDateComp = (Date) qosReportParams.endDateComp.clone();
        chartType = qosReportParams.chartType;
        value = qosReportParams.value;
        reportRange = qosReportParams.reportRange;
        numResults = qosReportParams.numResults;
        destination = qosReportParams.destination;
        classQueryType = qosReportParams.classQueryType;
        classDataType = qosReportParams.classDataType;
        excludeDefaultClass = qosReportParams.excludeDefaultClass;
        isViewBandwidth = qosReportParams.isViewBandwidth;
        binDuration = qosReportParams.binDuration;
        tags = qosReportParams.tags;
        flexSearchString = qosReportParams.flexSearchString;
        relativeTime = qosReportParams.relativeTime;
        vlanIndex = qosReportParams.vlanIndex;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceInterface(String deviceInterface) {
        this.deviceInterface = deviceInterface;
    }

    public String getDeviceInterface() {
        return deviceInterface;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getDestination() {
        return destination;
    }

    public Set<EntityTag> getTags() {
        return tags;
    }

    public void setTags(Set<EntityTag> tags) {
        this.tags = tags;
    }

    /**
     * No check against endDate is made, and the comparison window is not recomputed when the main
     * dates change through setters.
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Returns null when no start date is set. The day is dropped, so a window from 23:30 to 00:30
     * the next day formats as 23:30:00 and 00:30:00.
     */
    public String getStartTime() {
        String time = null;
        if (startDate != null) {
            time = TIME_FORMATTER.format(startDate);
        }

        return time;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        String time = null;
        if (endDate != null) {
            time = TIME_FORMATTER.format(endDate);
        }

        return time;
    }

    public void setStartDateCOmp(Date startDateComp) {
        this.startDateComp = startDateComp;
    }

    public Date getStartDateComp() {
        return startDateComp;
    }

    public String getStartTimeComp() {
        String time = null;
        if (startDateComp != null) {
            time = TIME_FORMATTER.format(startDateComp);
        }

        return time;
    }

    public void setEndDateComp(Date endDateComp) {
        this.endDateComp = endDateComp;
    }

    public Date getEndDateComp() {
        return endDateComp;
    }

    public String getEndTimeComp() {
        String time = null;
        if (endDateComp != null) {
            time = TIME_FORMATTER.format(endDateComp);
        }

        return time;
    }

    public Object getValue() {
        return value;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getChartType() {
        return chartType;
    }

    public void setDirection(InterfaceDirection direction) {
        this.direction = direction;
    }

    public InterfaceDirection getDirection() {
        return direction;
    }

    public void setDirectionExpanded(String directionExpanded) {
        this.directionExpanded = directionExpanded;
    }

    public String getDirectionExpaneded() {
        return directionExpanded;
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public void setReportRange(ReportRange reportRange) {
        this.reportRange = reportRange;
    }

    public QosClassQueryType getClassQueryType() {
        return classQueryType;
    }

    public void setClassQueryType(QosClassQueryType classQueryType) {
        this.classQueryType = classQueryType;
    }

    public QosClassDataType getClassDataType() {
        return classDataType;
    }

    public void setClassDataType(QosClassDataType classDataType) {
        // Rejects null, so the BIT_RATE default can only be replaced by a real value.
        ValidationUtils.checkNull(classDataType);
        this.classDataType = classDataType;
    }

    public void setNumResults(int numResults) {
        this.numResults = numResults;
    }

    public int getNumResults() {
        return numResults;
    }

    public boolean isExcludeDefaultClass() {
        return excludeDefaultClass;
    }

    /**
     * Stores the argument directly: passing true makes isExcludeDefaultClass return true.
     */
    public void setExcludeDefaultClass(boolean showDefaultClass) {
        excludeDefaultClass = showDefaultClass;
    }

    public boolean isViewBandwidth() {
        return isViewBandwidth;
    }

    public void setIsViewBandwidth(boolean isViewBandwidth) {
        this.isViewBandwidth = isViewBandwidth;
    }

    public ManualBinDuration getBinDuration() {
        return binDuration;
    }

    public void setBinDuration(ManualBinDuration binDuration) {
        this.binDuration = binDuration;
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public void setFlexSearchString(String flexSearchString) {
        this.flexSearchString = flexSearchString;
    }

    /**
     * Returns relativeTime; getDate and setDate are its only accessors.
     */
    public Date getDate() {
        return relativeTime;
    }

    public void setDate(Date relativeTime) {
        this.relativeTime = relativeTime;
    }

    public Short getVlanIndex() {
        return vlanIndex;
    }

    public void setVlanIndex(Short vlanIndex) {
        this.vlanIndex = vlanIndex;
    }

    /**
     * Compares the fields that copyFields copies, so a copy equals its source.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        QosReportParams other = (QosReportParams) obj;
        // Enum fields are compared with ==, and Dates are compared by timestamp through
        // Objects.equals, so a copy with cloned dates still compares equal.
        return Objects.equals(deviceName, other.deviceName) &&
                Objects.equals(deviceSerial, other.deviceSerial) &&
                Objects.equals(deviceInterface, other.deviceInterface) &&
                direction == other.direction &&
                Objects.equals(directionExpanded, other.directionExpanded) &&
                Objects.equals(startDate, other.startDate) &&
                Objects.equals(endDate, other.endDate) &&
                Objects.equals(startDateComp, other.startDateComp) &&
                Objects.equals(endDateComp, other.endDateComp) &&
                Objects.equals(chartType, other.chartType) &&
                reportRange == other.reportRange &&
                Objects.equals(value, other.value) &&
                Objects.equals(destination, other.destination) &&
                classQueryType == other.classQueryType &&
                classDataType == other.classDataType &&
                numResults == other.numResults &&
                excludeDefaultClass == other.excludeDefaultClass &&
                isViewBandwidth == other.isViewBandwidth &&
                Objects.equals(binDuration, other.binDuration) &&
                Objects.equals(tags, other.tags) &&
                Objects.equals(flexSearchString, other.flexSearchString) &&
                Objects.equals(relativeTime, other.relativeTime) &&
                Objects.equals(vlanIndex, other.vlanIndex);
    }

    /**
     * Takes a few of the fields that equals compares, so equal params hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, deviceInterface, direction, startDate, endDate, reportRange);
    }
}
