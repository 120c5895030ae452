/*
 * Extends the report grab request with top-analysis details: resolved paging filters, interface
 * and direction types, flow technology, display type, window boundary entries, flex search text, a
 * DNS-wait flag and a flow cap. The user filter, device parameters and time window go to
 * NFReportGrabRequest's constructor; the remaining arguments are stored here with no checks and
 * returned by plain getters. getDeviceSystemName reads through the inherited device parameters
 * instead of keeping its own copy.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

public class NFTopAnalysisGrabRequest extends NFReportGrabRequest {
    /**
     * The array reference is kept as passed and returned as is, so any element change made by the
     * caller or a reader is seen by every later reader.
     */
    private final ResolvedNFDisplayFilter[] pagingFilters;
    private final String interfaceType;
    private final String directionType;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
    private final NetFlowEntry startMarker;
    private final NetFlowEntry endMarker;
    /**
     * Not checked, so this may be null.
     */
    private final String flexSearchString;
    private final boolean shouldWaitForDnsResolution;
    /**
     * The flow cap is stored as given. This class defines no meaning for zero or negative values
     * and applies no limit itself.
     */
    private final int maxFlows;

    /**
     * Unlike NFTopAnalysisGrabCachePageRequest, this constructor runs no null or sign checks on
     * the fields it stores itself, so null interface, direction or technology values reach the
     * getters. The argument named flowTechType is stored as flowTechnologyTypeDefinition.
     */
    public NFTopAnalysisGrabRequest(Object source,
                                    NFCommands type,
                                    DeviceInfoRequestParameters deviceInfoRequestParameters,
                                    long startTime,
                                    NetFlowEntry startMarker,
                                    long endTime,
                                    NetFlowEntry endMarker,
                                    NFDisplayFilter userFilter,
                                    ResolvedNFDisplayFilter[] pagingFilters,
                                    String interfaceType,
                                    String directionType,
                                    FlowTechnologyTypeDefinition flowTechType,
                                    NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
                                    String flexSearchString,
                                    boolean shouldWaitForDnsResolution,
                                    int maxFlows) {
        // The times and device parameters are held by the superclass. Only the markers that bound
        // the window are kept in this class.
        super(source, type, userFilter, deviceInfoRequestParameters, startTime, endTime);

        this.pagingFilters = pagingFilters;
        this.interfaceType = interfaceType;
        this.directionType = directionType;
        this.flowTechnologyTypeDefinition = flowTechType;
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
        this.startMarker = startMarker;
        this.endMarker = endMarker;
        this.flexSearchString = flexSearchString;
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
        this.maxFlows = maxFlows;
    }

    /**
     * Reads the name from the inherited device parameters on each call rather than caching it.
     */
    public String getDeviceSystemName() {
        return getDeviceInfoRequestParameters().getDeviceSystemName();
    }

    public ResolvedNFDisplayFilter[] getResolvedPagingFilters() {
        return pagingFilters;
    }

    public String getFlexSearchString() {
        return this.flexSearchString;
    }

    public String getInterfaceType() {
        return interfaceType;
    }

    public String getDirectionType() {
        return directionType;
    }

    public FlowTechnologyTypeDefinition getFlowTechnologyTypeDefinition() {
        return flowTechnologyTypeDefinition;
    }

    public NFTopAnalysisDisplayType getNFTopAnalysisDisplayType() {
        return nfTopAnalysisDisplayType;
    }

    public NetFlowEntry getStartMarker() {
        return startMarker;
    }

    public NetFlowEntry getEndMarker() {
        return endMarker;
    }

    public boolean getShouldWaitForDnsResolution() {
        return shouldWaitForDnsResolution;
    }

    public int getMaxFlows() {
        return maxFlows;
    }
}
