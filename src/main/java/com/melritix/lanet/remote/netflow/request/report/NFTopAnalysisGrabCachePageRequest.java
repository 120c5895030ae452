/*
 * Holds the parameters for fetching one page of a cached top-analysis report: device, a time
 * window with optional boundary entries, a display filter, interface and direction types, the flow
 * technology, the display type, flex search text and whether to wait for DNS resolution. The
 * constructor passes source and command type to NFRequest, runs ValidationUtils checks on the
 * mandatory arguments, then stores every value. The getters return the stored references
 * unchanged, and no shown method assigns a field after construction.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFTopAnalysisGrabCachePageRequest extends NFRequest {
    private final DeviceInfoRequestParameters deviceInfoRequestParameters;

    private final long startTime;
    private final long endTime;
    /**
     * The page number is not passed to any check, so zero, negative or very large values reach
     * getRequestedPage unchanged.
     */
    private final long requestedPage;

    private final NFDisplayFilter displayFilter;
    private final String interfaceType;
    private final String directionType;
    private final FlowTechnologyTypeDefinition flowTechnologyTypeDefinition;
    private final NFTopAnalysisDisplayType nfTopAnalysisDisplayType;
    /**
     * Optional entries at the edges of the window. The constructor does not check them, so null is
     * stored and returned as given.
     */
    private NetFlowEntry startMarker;
    private NetFlowEntry endMarker;
    /**
     * The flex search string is not checked either, so it may be null, unlike interfaceType and
     * directionType.
     */
    private final String flexSearchString;
    private final boolean shouldWaitForDnsResolution;

    /**
     * Each time is followed by its marker (startTime, startMarker, endTime, endMarker), so callers
     * must keep that order. Only the sign of each time is checked, not that startTime is at most
     * endTime.
     */
    public NFTopAnalysisGrabCachePageRequest(Object source,
                                             NFCommands type,
                                             DeviceInfoRequestParameters deviceInfoRequestParameters,
                                             long startTime,
                                             NetFlowEntry startMarker,
                                             long endTime,
                                             NetFlowEntry endMarker,
                                             NFDisplayFilter displayFilter,
                                             String interfaceType,
                                             String directionType,
                                             long requestedPage,
                                             FlowTechnologyTypeDefinition flowTechnologyTypeDefinition,
                                             NFTopAnalysisDisplayType nfTopAnalysisDisplayType,
                                             String flexSearchString,
                                             boolean shouldWaitForDnsResolution) {
        // Java requires the superclass constructor to run first, so source and type are set before
        // any validation here.
        super(source, type);

        // The checks run before any field is assigned. The markers, requestedPage,
        // nfTopAnalysisDisplayType and flexSearchString are never passed to ValidationUtils.
        ValidationUtils.checkNull(deviceInfoRequestParameters);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNegative(startTime);
        ValidationUtils.checkNegative(endTime);

        ValidationUtils.checkNull(interfaceType);
        ValidationUtils.checkNull(directionType);
        ValidationUtils.checkNull(flowTechnologyTypeDefinition);

        this.deviceInfoRequestParameters = deviceInfoRequestParameters;
        this.startTime = startTime;
        this.startMarker = startMarker;
        this.endTime = endTime;
        this.endMarker = endMarker;
        this.displayFilter = displayFilter;
        this.requestedPage = requestedPage;

        this.interfaceType = interfaceType;
        this.directionType = directionType;
        this.flowTechnologyTypeDefinition = flowTechnologyTypeDefinition;
        this.nfTopAnalysisDisplayType = nfTopAnalysisDisplayType;
        this.flexSearchString = flexSearchString;
        this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
    }

    public long getRequestedPage() {
        return requestedPage;
    }

    /**
     * Returns the filter given as displayFilter, which was passed to checkNull in the constructor.
     */
    public NFDisplayFilter getNetflowDisplayFilter() {
        return displayFilter;
    }

    public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
        return deviceInfoRequestParameters;
    }

    public long getStartTime() {
        return startTime;
    }

    public NetFlowEntry getStartMarker() {
        return startMarker;
    }

    public long getEndTime() {
        return endTime;
    }

    public NetFlowEntry getEndMarker() {
        return endMarker;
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

    /**
     * Uses the get prefix rather than is, so callers must use this exact name.
     */
    public boolean getShouldWaitForDnsResolution() {
        return shouldWaitForDnsResolution;
    }
}
