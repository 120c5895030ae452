/*
 * Builds a request for topology flow segments that carries a timestamp id, a selected and a full
 * interface map, the selected and selectable VLAN indexes, and the NetFlow entries to draw. The
 * static factory is the only way to create one. It derives the command, endpoint type, color
 * mapping and flow direction from the view type and view settings, then passes them to the private
 * constructor, which null-checks the maps, sets, list and settings values and stores them. The
 * getters return the stored references unchanged, so callers share the same sets, list and maps
 * that were passed in.
 */
package com.melritix.lanet.client.core.topology.netflow.controller.request;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.netflow.util.NFResources.EndPointType;
import com.melritix.lanet.commons.core.netflow.util.NFResources.FlowDirectionalType;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.util.List;
import java.util.Set;

public class NetflowTopologyFlowSegmentRequest extends NFRequest {

    private final long timestampId;
    private final InterfaceInfoMap selectedInterfaceInfoMap;
    private final InterfaceInfoMap allInterfaceInfoMap;
    private final Set<Integer> selectedVlanIndexes;
    private final Set<Integer> allSelectableVlanIndexes;
    private final List<NetFlowEntry> netflowEntries;
    private final EndPointType endPointType;
    private final ColorMappingType colorMappingType;
    /**
     * Derived in the factory from the bidirectional merging flag, not passed in by callers.
     */
    private final FlowDirectionalType flowDirectionalType;


    /**
     * Private so that the command and the three display settings can only come from newInstance.
     * Source and type go to NFRequest without checks here; the factory checks source.
     */
    private NetflowTopologyFlowSegmentRequest(
            final Object source,
            final NFCommands type,
            final long timestampId,
            final InterfaceInfoMap selectedInterfaceInfoMap,
            final InterfaceInfoMap allInterfaceInfoMap,
            final Set<Integer> selectedVlanIndexes,
            final Set<Integer> allSelectableVlanIndexes,
            final List<NetFlowEntry> netflowEntries,
            final EndPointType endPointType,
            final ColorMappingType colorMappingType,
            final FlowDirectionalType flowDirectionalType) {
        super(source, type);
        ValidationUtils.checkNull(selectedInterfaceInfoMap);
        ValidationUtils.checkNull(allInterfaceInfoMap);
        ValidationUtils.checkNull(selectedVlanIndexes);
        ValidationUtils.checkNull(allSelectableVlanIndexes);
        ValidationUtils.checkNull(netflowEntries);
        ValidationUtils.checkNull(endPointType);
        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(flowDirectionalType);
        this.timestampId = timestampId;
        this.selectedInterfaceInfoMap = selectedInterfaceInfoMap;
        this.allInterfaceInfoMap = allInterfaceInfoMap;
        this.selectedVlanIndexes = selectedVlanIndexes;
        this.allSelectableVlanIndexes = allSelectableVlanIndexes;
        this.netflowEntries = netflowEntries;
        this.endPointType = endPointType;
        this.colorMappingType = colorMappingType;
        this.flowDirectionalType = flowDirectionalType;
    }


    /**
     * Picks the command from the view type combined with the merged-flows flag. For example, a
     * DEVICE view with merged flows on yields GET_DEVICE_MERGED_FLOW_SEGMENTS, and with the flag
     * off it yields GET_DEVICE_UNMERGED_FLOW_SEGMENTS. Any other view type throws
     * IllegalArgumentException.
     */
    public static NetflowTopologyFlowSegmentRequest newInstance(
            final Object source,
            final NFViewId viewId,
            final NFViewSettings nfViewSettings,
            final long timestampId,
            final InterfaceInfoMap selectedInterfaceInfoMap,
            final InterfaceInfoMap allInterfaceInfoMap,
            final Set<Integer> selectedVlanIndexes,
            final Set<Integer> allSelectableVlanIndexes,
            final List<NetFlowEntry> netflowEntryList) {
        NetflowTopologyFlowSegmentRequest segmentRequest = null;

        // Source, view id and settings are checked here because the constructor does not check
        // them; the remaining checks repeat the constructor's.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(nfViewSettings);
        ValidationUtils.checkNull(selectedInterfaceInfoMap);
        ValidationUtils.checkNull(allInterfaceInfoMap);
        ValidationUtils.checkNull(selectedVlanIndexes);
        ValidationUtils.checkNull(allSelectableVlanIndexes);
        ValidationUtils.checkNull(netflowEntryList);


        if(nfViewSettings != null) {
            EndPointType endPointType = nfViewSettings.getEndPointType();
            ColorMappingType colorMappingType = nfViewSettings.getColorMappingType();
            // Bidirectional merging on gives BIDIRECTIONAL and off gives UNIDIRECTIONAL; no third
            // value is produced.
            FlowDirectionalType flowDirectionalType = nfViewSettings.shouldUseBidirectionalMerging() ? FlowDirectionalType.BIDIRECTIONAL : FlowDirectionalType.UNIDIRECTIONAL;
            NFCommands netflowCommand;

            // Each case must either assign netflowCommand or throw, because Java requires the
            // variable to be definitely assigned before the constructor call below uses it.
            switch(viewId.getType()) {
            // System
            case SYSTEM:
                netflowCommand = nfViewSettings.shouldUseMergedFlows() ? NFCommands.GET_SYSTEM_MERGED_FLOW_SEGMENTS : NFCommands.GET_SYSTEM_UNMERGED_FLOW_SEGMENTS;
                break;
            // Device
            case DEVICE:
                netflowCommand = nfViewSettings.shouldUseMergedFlows() ? NFCommands.GET_DEVICE_MERGED_FLOW_SEGMENTS : NFCommands.GET_DEVICE_UNMERGED_FLOW_SEGMENTS;
                break;
            // HP
            case HISTORICAL_PLAYBACK:
                netflowCommand = nfViewSettings.shouldUseMergedFlows() ? NFCommands.GET_PLAYBACK_MERGED_FLOW_SEGMENTS : NFCommands.GET_PLAYBACK_UNMERGED_FLOW_SEGMENTS;
                break;
            // A view type with no case here, such as a new one added to the enum, makes the
            // factory throw instead of building a request.
            default:
                throw new IllegalArgumentException("The view source is not an expected value");

            }

        segmentRequest = new NetflowTopologyFlowSegmentRequest(
                source,
                netflowCommand,
                timestampId,
                selectedInterfaceInfoMap,
                allInterfaceInfoMap,
                selectedVlanIndexes,
                allSelectableVlanIndexes,
                netflowEntryList,
                endPointType,
                colorMappingType,
                flowDirectionalType);
        }
        else {
            throw new IllegalArgumentException("The view source is not supported");
        }

        return segmentRequest;

    }


    public long getTimestampId() {
        return timestampId;
    }


    public InterfaceInfoMap getSelectedInterfaceInfoMap() {
        return selectedInterfaceInfoMap;
    }


    public InterfaceInfoMap getAllInterfaceInfoMap() {
        return allInterfaceInfoMap;
    }


    public Set<Integer> getSelectedVlanIndexes() {
        return selectedVlanIndexes;
    }


    public Set<Integer> getAllSelectableVlanIndexes() {
        return allSelectableVlanIndexes;
    }


    /**
     * Returns the same list that was given to the factory as netflowEntryList.
     */
    public List<NetFlowEntry> getNeflowEntries() {
        return netflowEntries;
    }


    public EndPointType getEndPointType() {
        return endPointType;
    }


    public ColorMappingType getColorMappingType() {
        return colorMappingType;
    }


    public NFResources.FlowDirectionalType getFlowDirectionalType() {
        return flowDirectionalType;
    }



}
