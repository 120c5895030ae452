/*
 * Carries the options for one flow report as a Serializable object: device and interface, the data
 * type to show, direction, base and display filters, time window, chart and report type, tag and
 * flex search strings, flow technology, bin duration and a wait-for-DNS flag. The constructors
 * that take a serial fill in a 15-minute window ending now, with NETFLOW as the technology; the
 * no-argument one leaves most fields null. copy() and the copy constructor go through copyFields,
 * which clones the dates and both filters and shares the other values. The filter setters and
 * getters copy the filter on each call, so a caller's edits do not reach the stored filter.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NetFlowReportParams implements Serializable {
    private String deviceName;
    private DeviceSerial deviceSerial;
    private String deviceInterface;
    /**
     * Holds the constant whose display string matched in setDataTypeToDisplay; it stays null if no
     * call ever matched.
     */
    private TotalDataSortBy dataTypeToDisplay;
    private String direction;

    private NFDisplayFilter baseFilter;
    private NFDisplayFilter displayFilter;
    private Date startDate;
    private Date endDate;
    private String chartType;
    private ReportRange reportRange;
    private ReportTypeDto netFlowReportType;
    private Object value;

    /**
     * Defaults to an empty string rather than null, and copyFields carries it over; setTagFilters
     * still accepts null.
     */
    private String tagString = "";

    private String flexSearchString = "";

    /**
     * Set to NETFLOW only by the constructors that take a serial; the no-argument constructor
     * leaves it null.
     */
    private FlowTechnologyType flowTechType;
    private FlowBinDuration flowBinDuration;

    private boolean shouldWaitForDnsResolution = false;

    final private SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat( "HH:mm:ss" );//how to format times (HH:MM:SS)

    /**
     * Constructor for all netflow reports
     *
     * @param deviceSerial          Device serial number
     * @param deviceInterface       Device interface
     * @param dataTypeToDisplay     Display string of the data type to show
     * @param direction             Traffic direction
     * @param displayFilter         The display filter for the report
     * @param startDate             Start time for the report
     * @param endDate               End time for the report
     * @param flexSearchString      The flex search string for this report (if any)
     */
    public NetFlowReportParams(DeviceSerial deviceSerial, String deviceInterface,
                               String dataTypeToDisplay, String direction, NFDisplayFilter displayFilter,
                               Date startDate, Date endDate, String flexSearchString) {
        // Runs the serial constructor first for its null check and defaults, then overrides the
        // dates with the given ones; reportRange stays LAST_15_MIN whatever span the dates cover.
        this(deviceSerial);
        this.deviceInterface = deviceInterface;
        // Goes through the setter so the display string is turned into a TotalDataSortBy; an
        // unknown or null string leaves the field null here.
        setDataTypeToDisplay(dataTypeToDisplay);
        this.direction = direction;
        // Stored as given, without the copy that setDisplayFilter makes, so this object and the
        // caller hold the same filter.
        this.displayFilter = displayFilter;
        this.startDate = startDate;
        this.endDate = endDate;
        this.flowTechType = FlowTechnologyType.NETFLOW;
        this.flexSearchString = flexSearchString;
    }

    public NetFlowReportParams(NetFlowReportParams netFlowReportParams) {
        // Delegates to copyFields, which is also public, so an existing instance can be
        // overwritten in place the same way.
        copyFields(netFlowReportParams);

    }

    /**
     * Leaves dates, serial, filters and flow technology null, so dates must be set before this
     * instance can be copied.
     */
    public NetFlowReportParams() {

    }

    public NetFlowReportParams copy() {
        return new NetFlowReportParams(this);
    }

    public void copyFields(NetFlowReportParams netFlowReportParams) {
        // The source is passed to ValidationUtils.checkNull before any field is read.
        ValidationUtils.checkNull(netFlowReportParams);
        this.deviceName = netFlowReportParams.deviceName;
        this.deviceSerial = netFlowReportParams.deviceSerial;
        this.deviceInterface = netFlowReportParams.deviceInterface;
        this.dataTypeToDisplay = netFlowReportParams.dataTypeToDisplay;
        this.direction = netFlowReportParams.direction;
        // Both filters are duplicated through getCopy, so later edits to the source's filters do
        // not reach this object; null stays null.
        if (netFlowReportParams.baseFilter == null) {
            this.baseFilter = null;
        } else {
            this.baseFilter = netFlowReportParams.baseFilter.getCopy();
        }
        if (netFlowReportParams.displayFilter != null) {
            this.displayFilter = netFlowReportParams.displayFilter.getCopy();
        } else {
            this.displayFilter = null;
        }
        // Dates are cloned, so either object's Date can be mutated without touching the other; a
        // null start or end date throws NullPointerException here, as when copying an instance
        // built with the no-argument constructor before its dates are set.
        this.startDate = (Date) netFlowReportParams.startDate.clone();
        this.endDate = (Date) netFlowReportParams.endDate.clone();
        // The remaining fields are assigned by reference, so value and any other object not cloned
        // above is shared with the source.
        this.chartType = netFlowReportParams.chartType;
        this.netFlowReportType = netFlowReportParams.netFlowReportType;
        this.value = netFlowReportParams.value;
        this.reportRange = netFlowReportParams.reportRange;
        this.flowTechType = netFlowReportParams.flowTechType;
        this.flowBinDuration = netFlowReportParams.flowBinDuration;
        this.tagString = netFlowReportParams.tagString;
        this.flexSearchString = netFlowReportParams.flexSearchString;
        this.shouldWaitForDnsResolution = netFlowReportParams.shouldWaitForDnsResolution;
    }

    public NetFlowReportParams(DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
        this.reportRange = ReportRange.LAST_15_MIN;
        this.endDate = new Date();
        // The window is 900000 ms, i.e. 15 × 60 × 1000, ending at construction time, consistent
        // with the LAST_15_MIN range set just above.
        this.startDate = new Date(endDate.getTime() - 900000L);      // 15 minutes
        this.flowTechType = FlowTechnologyType.NETFLOW;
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

    public void setDataTypeToDisplay(String dataTypeToDisplay) {
        // Scans the constants in declaration order and keeps the first whose display string equals
        // the input ignoring case; a null or unmatched input assigns nothing, so any earlier value
        // is kept rather than cleared.
        for (TotalDataSortBy data : TotalDataSortBy.values()) {
            if (data.getDisplayString().equalsIgnoreCase(dataTypeToDisplay)) {
                this.dataTypeToDisplay = data;
                break;
            }
        }
    }

    public TotalDataSortBy getDataTypeToDisplay() {
        return dataTypeToDisplay;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Clears the base filter.
     */
    public void setBaseFilterToNull() {
        this.baseFilter = null;
    }

    /**
     * set the display filter
     *
     * @param displayFilter
     */
    public void setDisplayFilter(NFDisplayFilter displayFilter) {
        // Stores a new instance, so later edits to the caller's filter do not change this object.
        if (displayFilter == null) {
            this.displayFilter = null;
        } else {
            this.displayFilter = NFDisplayFilter.newInstance(displayFilter);
        }
    }

    /**
     * Returns a copy of the display filter, or null if there is none.
     */
    public NFDisplayFilter getDisplayFilter() {
        // Returns a fresh instance on each call; changing it does not alter the stored filter.
        return (displayFilter == null) ? null : NFDisplayFilter.newInstance(displayFilter);
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        // A null start date gives null; otherwise the result is HH:mm:ss in 24-hour form in the
        // JVM's default time zone, e.g. 09:30:00.
        return (startDate != null) ? TIME_FORMATTER.format(startDate) : null;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        // Same rule as getStartTime: a null end date returns null.
        return (endDate != null) ? TIME_FORMATTER.format(endDate) : null;
    }

    public void setNetFlowReportType(ReportTypeDto netFlowReportType) {
        this.netFlowReportType = netFlowReportType;
    }

    public ReportTypeDto getNetFlowReportType() {
        return netFlowReportType;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public String getChartType() {
        return chartType;
    }

    public boolean hasBaseFilter() {
        return (baseFilter != null);
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public void setReportRange(ReportRange reportRange) {
        this.reportRange = reportRange;
    }

    public FlowTechnologyType getFlowTechType() {
        return flowTechType;
    }

    public void setFlowTechType(FlowTechnologyType flowTechType) {
        this.flowTechType = flowTechType;
    }

    public FlowBinDuration getFlowBinDuration() {
        return flowBinDuration;
    }

    public void setFlowBinDuration(FlowBinDuration flowBinDuration) {
        this.flowBinDuration = flowBinDuration;
    }

    /**
     * @return whether to wait for any resolved hostnames in the flows to be received from the server before generating
     * the report
     */
    public boolean shouldWaitForDnsResolution() {
        return shouldWaitForDnsResolution;
    }

    public void setShouldWaitForDnsResolution( boolean shouldWaitForDnsResolution ) {
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public void setFlexSearchString(String flexSearchString) {
        this.flexSearchString = flexSearchString;
    }

    /**
     * Same as set display filter but for Base filters
     *
     * @param baseFilter
     */
    public void setBaseFilter(NFDisplayFilter baseFilter) {
        if (baseFilter == null) {
            this.baseFilter = null;
        } else {
            // Copies through NFDisplayFilter.newInstance like setDisplayFilter does, whereas
            // copyFields duplicates with getCopy.
            this.baseFilter = NFDisplayFilter.newInstance(baseFilter);
        }
    }

    /**
     * Same as getDisplayFilter but for base filters
     */
    public NFDisplayFilter getBaseFilter() {
        // Returns a new instance on each call, or null when no base filter is set; hasBaseFilter
        // tests for one without making a copy.
        return (baseFilter == null) ? null : NFDisplayFilter.newInstance(baseFilter);
    }

    /**
     * For tag filters (separated by comma).
     *
     * @param tagString
     */
    public void setTagFilters(String tagString) {
        // The comma-separated tags are kept as one string and are not split here.
        this.tagString = tagString;
    }

    /**
     * Returns the tag filters string.
     */
    public String getTagFilters() {
        return tagString;
    }
}
