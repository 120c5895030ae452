/*
 * Holds the settings for one flow report in a mutable object: device, interface, sort and
 * direction choices, filters, chart and display types, flow technologies, time window and extra
 * options. Callers create it with a constructor, adjust it through setters and read it back
 * through getters. The copy constructor rebuilds another instance field by field. The device info
 * and serial are kept in step by their setters, display filters are copied on the way in and out,
 * and the start and end dates can be rendered as HH:mm:ss strings.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.google.common.base.Strings;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Common Parameter Representation For All netflow Reports
 */
public class NetFlowReportParameters {
    /** How to format times (HH:MM:SS) */
    private final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat( "HH:mm:ss" );

    /**
     * deviceInfo and deviceSerial are kept in step by their setters: setDeviceInfo takes the
     * serial out of the info, and setDeviceSerial clears the info, so the setters do not leave
     * them describing different devices.
     */
    private HistoricalDeviceInfo2 deviceInfo;
    private DeviceSerial deviceSerial;
    private String interfaceName;
    private TotalDataSortBy sortBy;
    private DataDirection direction;
    private NFDisplayFilter displayFilter;
    private FlexFilterEntry baseFilter2;

    /**
     * These defaults hold until a setter replaces them: a time-series chart, NETFLOW alone as a
     * read-only one-element set, and the RAW display type.
     */
    private ChartType chartType = ChartType.TIME_SERIES;
    private Set<FlowTechnologyType> flowTechnologyTypes = Collections.singleton( FlowTechnologyType.NETFLOW );
    private NFTopAnalysisDisplayType nfTopAnalysisDisplayType = NFTopAnalysisDisplayType.RAW;

    private Date startDate;
    private Date endDate;
    /**
     * Starts at LAST_15_MIN, and the three-argument constructor keeps this default even when its
     * dates cover a different span, so the range does not follow the dates by itself.
     */
    private ReportRange reportRange = ReportRange.LAST_15_MIN;
    private boolean ignoreTimeRangeThresholdForLongTermStore;

    /**
     * Starts as an empty list, so getDevices returns a list rather than null until setDevices
     * replaces it; setDevices and the copy constructor store the given list itself, so changes
     * through either holder show in the other.
     */
    private List<HistoricalDeviceInfo2> devices = new ArrayList<>();

    private String savedReportName;

    /**
     * Defaults to an empty string rather than null, but the setter stores whatever it is given,
     * including null.
     */
    private String flexSearchString = "";

    private boolean shouldWaitForDnsResolution = false;

    public NetFlowReportParameters( DeviceSerial deviceSerial, Date startDate, Date endDate ) {
        this.deviceSerial = deviceSerial;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Builds a window that ends now and starts 900000 ms (15 × 60 × 1000) earlier, matching the
     * LAST_15_MIN range it also sets.
     */
    public NetFlowReportParameters( DeviceSerial deviceSerial ) {
        this.deviceSerial = deviceSerial;
        reportRange = ReportRange.LAST_15_MIN;
        endDate = new Date();
        startDate = new Date( endDate.getTime() - 900000L );      // 15 minutes
    }

    // Copy constructor
    public NetFlowReportParameters( NetFlowReportParameters params ) {
        // Passes the other instance's Date objects themselves, so both instances share the same
        // start and end Dates and mutating one Date shows in both.
        this( params.getDeviceSerial(), params.getStartDate(), params.getEndDate() );

        interfaceName = params.getInterfaceName();
        sortBy = params.getSortBy();
        direction = params.getDirection();
        // getDisplayFilter hands back a fresh instance, so the copy gets its own display filter,
        // while baseFilter2, the flow technology set and the devices list are shared references.
        displayFilter = params.getDisplayFilter();
        baseFilter2 = params.getBaseFilter2();
        chartType = params.getChartType();
        flowTechnologyTypes = params.getFlowTechnologyTypes();
        reportRange = params.getReportRange();
        deviceInfo = params.getDeviceInfo();
        deviceSerial = params.getDeviceSerial();
        savedReportName = params.getSavedReportName();
        nfTopAnalysisDisplayType = params.getNFTopAnalysisDisplayType();
        devices = params.getDevices();
        flexSearchString = params.getFlexSearchString();
        shouldWaitForDnsResolution = params.shouldWaitForDnsResolution();
        ignoreTimeRangeThresholdForLongTermStore = params.isIgnoreTimeRangeThresholdForLongTermStore();
    }

    /**
     * Use this setter to ensure all device info is synced correctly
     */
    public void setDeviceInfo( HistoricalDeviceInfo2 deviceInfo ) {
        this.deviceInfo = deviceInfo;
        // A null argument throws NullPointerException here, because the serial is read from it.
        deviceSerial = deviceInfo.getDeviceSerial();
    }

    public HistoricalDeviceInfo2 getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceSerial( DeviceSerial deviceSerial ) {
        this.deviceSerial = deviceSerial;
        this.deviceInfo = null;  // Caller should either reset DeviceInfo
        // or get it and re-set it
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName( String interfaceName ) {
        this.interfaceName = interfaceName;
    }

    public TotalDataSortBy getSortBy() {
        return sortBy;
    }

    public void setSortBy( TotalDataSortBy sortBy ) {
        this.sortBy = sortBy;
    }

    public DataDirection getDirection() {
        return direction;
    }

    public void setDirection( DataDirection direction ) {
        this.direction = direction;
    }

    public void setBaseFilter2( FlexFilterEntry baseFilter2 ) {
        this.baseFilter2 = baseFilter2;
    }

    // This can be null
    public FlexFilterEntry getBaseFilter2() {
        return baseFilter2;
    }

    public boolean hasBaseFilter2() {
        return (baseFilter2 != null);
    }

    public void setDisplayFilter( NFDisplayFilter displayFilter ) {
        // Ensure we have a copy, so we can change the filter safely without
        // affecting the original
        this.displayFilter = (displayFilter == null) ? null //
                : NFDisplayFilter.newInstance( displayFilter );
    }

    // This can also be null
    public NFDisplayFilter getDisplayFilter() {
        // Returns a new instance rather than the stored one, so callers can change what they get
        // without altering this object's filter; null stays null.
        return (displayFilter == null) ? null : NFDisplayFilter.newInstance( displayFilter );
    }

    public ChartType getChartType() {
        return chartType;
    }

    public void setChartType( ChartType chartType ) {
        this.chartType = chartType;
    }

    public Set<FlowTechnologyType> getFlowTechnologyTypes() {
        return flowTechnologyTypes;
    }

    public void setFlowTechnologyType( FlowTechnologyType flowTechnologyType ) {
        // Replaces any earlier set with an immutable one-element set.
        flowTechnologyTypes = Collections.singleton( flowTechnologyType );
    }

    /** Sets the supported flow technologies for the selected device. */
    public void setFlowTechnologyTypes( Collection<FlowTechnologyType> flowTechnologyTypes ) {
        ValidationUtils.checkEmptyCollection( flowTechnologyTypes );
        // Copying into a LinkedHashSet drops duplicates but keeps first-seen order, e.g. [A, B, A]
        // becomes {A, B}; because the input is copied and wrapped read-only, later changes to the
        // caller's collection do not reach it and attempts to modify the returned set throw
        // UnsupportedOperationException.
        this.flowTechnologyTypes = Collections.unmodifiableSet( new LinkedHashSet<>( flowTechnologyTypes ) );
    }

    public void setNFTopAnalysisDisplayType( NFTopAnalysisDisplayType nfTopAnalysisDisplayType ) {
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
    }

    public NFTopAnalysisDisplayType getNFTopAnalysisDisplayType() {
        return nfTopAnalysisDisplayType;
    }

    // Start Date
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate( Date start ) {
        startDate = start;
    }

    public String getStartTime() {
        // A null start date gives null rather than an exception; otherwise the result is 24-hour
        // time in the JVM's default time zone with the date dropped, e.g. 2:05:09 PM prints as
        // 14:05:09.
        return (startDate != null) ? TIME_FORMATTER.format( startDate ) : null;
    }

    // End Date
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate( Date end ) {
        endDate = end;
    }

    public String getEndTime() {
        // Same rule as getStartTime: a null end date returns null.
        return (endDate != null) ? TIME_FORMATTER.format( endDate ) : null;
    }

    public boolean isIgnoreTimeRangeThresholdForLongTermStore() {
        return ignoreTimeRangeThresholdForLongTermStore;
    }

    /**
     * Sets the flag that isIgnoreTimeRangeThresholdForLongTermStore reads, although the two names
     * differ.
     */
    public void setIsIgnoreLongTermStoreThreshold( boolean ignoreTimeRangeThresholdForLongTermStore ) {
        this.ignoreTimeRangeThresholdForLongTermStore = ignoreTimeRangeThresholdForLongTermStore;
    }

    public ReportRange getReportRange() {
        return reportRange;
    }

    public void setReportRange( ReportRange reportRange ) {
        this.reportRange = reportRange;
    }

    /**
     * This may be set but may not be used -- See isCustomReport
     */
    public String getSavedReportName() {
        return savedReportName;
    }

    public void setSavedReportName( String savedReportName ) {
        this.savedReportName = savedReportName;
    }

    public boolean isCustomReport() {
        // True only when savedReportName is non-null and non-empty; null and "" both give false.
        return !Strings.isNullOrEmpty( savedReportName );
    }

    public List<HistoricalDeviceInfo2> getDevices() {
        return devices;
    }

    public void setDevices( List<HistoricalDeviceInfo2> devices ) {
        // After the ValidationUtils.checkNull call, the list is stored as is and not copied.
        ValidationUtils.checkNull( devices );
        this.devices = devices;
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public void setFlexSearchString( String flexSearchString ) {
        this.flexSearchString = flexSearchString;
    }

    /**
     * Whether to wait for any resolved hostnames in the flows to be received from the server before generating the
     * report.
     */
    public boolean shouldWaitForDnsResolution() {
        return shouldWaitForDnsResolution;
    }

    public void setShouldWaitForDnsResolution( boolean shouldWaitForDnsResolution ) {
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
    }
}
