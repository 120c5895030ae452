package com.melritix.lanet.client.core.topology.netflow.controller.command.helper;

import com.melritix.commons.collection.tuple.MutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.topology.layout.InterfaceLayoutRingResolver;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Picks which interfaces to show: the selected ones plus the busiest non-selected ones found in a
 * list of flows. All methods are static and keep no state between calls.
 */
public class NFActiveInterfaceSelector {

    public enum CriteriaType {
        FLOW_COUNT,
        TOTAL_BYTE_COUNT
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns a Map of Interface statistics mapping an Interface Index to a Pair containing
     * the number of flows and the total out bytes for an Interface within the provided flow list.
     * This method also accumulates the Flow Count and Total Bytes statistics for multiple occurrences
     * of a particular Interface.
     *
     * @param flows A list of NetFlowEntries for which Interface statistics will be accumulated.
     * @return A Map of Interface statistics mapping an Interface Index to a Pair object containing
     * the number of flows and the total number of bytes accumulated for that Interface.
     */
    private static Map<Integer, Pair<Integer, Long>> getActiveInterfaces(List<NetFlowEntry> flows) {
        ValidationUtils.checkNull(flows);
        Map<Integer, Pair<Integer, Long>> result = new HashMap<Integer, Pair<Integer, Long>>();
        // Each flow counts toward both its input and its output interface, and both receive the
        // flow's out bytes. For example, flows 1->2 with 100 bytes and 1->3 with 50 bytes give
        // 1:(2,150), 2:(1,100), 3:(1,50). A flow whose input and output index are equal is counted
        // twice on that one entry.
        for (final NetFlowEntry flow : flows) {
            final int inputInterfaceIndex = NFEntryUtil.getInputInterfaceIndex(flow);
            final int outputInterfaceIndex = NFEntryUtil.getOutputInterfaceIndex(flow);
            MutablePair<Integer, Long> statistics;
            // The cast relies on makePair returning a MutablePair, because existing entries are
            // updated in place.
            statistics = (MutablePair<Integer, Long>) result.get(inputInterfaceIndex);
            if (statistics == null) {
                statistics = MutablePair.makePair(1, flow.getOutBytes().getRawValue().longValue());
            } else {
                statistics.setFirst(statistics.getFirst() + 1);
                statistics.setSecond(statistics.getSecond() + flow.getOutBytes().getRawValue());
            }
            // The put matters only for a newly created pair. An existing pair has already been
            // changed in place.
            result.put(inputInterfaceIndex, statistics);
            statistics = (MutablePair<Integer, Long>) result.get(outputInterfaceIndex);
            if (statistics == null) {
                statistics = MutablePair.makePair(1, flow.getOutBytes().getRawValue().longValue());
            } else {
                statistics.setFirst(statistics.getFirst() + 1);
                statistics.setSecond(statistics.getSecond() + flow.getOutBytes().getRawValue());
            }
            result.put(outputInterfaceIndex, statistics);
        }
        return result;
    }

    /**
     * Returns an InterfaceInfoMap for both non-selected and selected interfaces that represent the
     * most active interfaces based on the provided CriteriaType, a list of flows and the selected
     * interfaces.
     *
     * @param criteria The ordering criteria for the Interface's.
     * @param selectedInterfaces An InterfaceInfoMap of the selected interfaces.
     * @param allInterfaces An InterfaceInfoMap containing all Interface's.
     * @param flows A list of flows for which statistics are accumulated.
     * @param maxNonSelectedInterfaces The maximum number of non-selected interfaces to return.
     * @return An InterfaceInfoMap containing both the selected and the most active non-selected interfaces.
     */
    public static InterfaceInfoMap getActiveInterfacesMap(CriteriaType criteria, InterfaceInfoMap selectedInterfaces, InterfaceInfoMap allInterfaces, List<NetFlowEntry> flows, final int maxNonSelectedInterfaces) {
        HashMap<Integer, InterfaceInfo> result = new HashMap<Integer, InterfaceInfo>();
        result.putAll(selectedInterfaces.getIfIndexToInfoMap());
        // The non-selected lookup skips every selected index, so this putAll never overwrites a
        // selected entry.
        result.putAll(getActiveNonSelectedInterfacesMap(criteria, selectedInterfaces, allInterfaces, flows, maxNonSelectedInterfaces).getIfIndexToInfoMap());
        //Loop through the result keyset and move the first Null0 Interface found to index 0.
        for (Integer integer : result.keySet()) {
            InterfaceInfo ifInfo = result.get(integer);
            if ((ifInfo != null) && ("Null0".equals(ifInfo.getInterfaceName())) && (integer != 0)) {
                // Any entry already at index 0 is replaced. The break has to follow put and remove
                // straight away, because a HashMap changed during iteration of its key set fails
                // on the next step. "First" means first in HashMap order, not input order.
                result.put(0, ifInfo);
                result.remove(integer);
                break;
            }
        }
        return new InterfaceInfoMap(result);
    }

    /**
     * Returns an InterfaceInfoMap containing the most active non-selected interfaces based on the
     * provided CriteriaType, a list of flows and the selected interfaces.
     *
     * @param criteria The ordering criteria for the Interface's.
     * @param selectedInterfaces An InterfaceInfoMap of the selected interfaces, which are skipped.
     * @param allInterfaces An InterfaceInfoMap containing all Interface's.
     * @param flows A list of flows for which statistics are accumulated.
     * @param maxNonSelectedInterfaces The maximum number of non-selected interfaces to return.
     *
     * @return An InterfaceInfoMap containing the most active non-selected interfaces.
     */
    public static InterfaceInfoMap getActiveNonSelectedInterfacesMap(
        CriteriaType criteria,
        InterfaceInfoMap selectedInterfaces,
        InterfaceInfoMap allInterfaces,
        List<NetFlowEntry> flows,
        int maxNonSelectedInterfaces) {

        final Map<Integer, Pair<Integer, Long>> activeInterfaces = getActiveInterfaces(flows);
        final List<Integer> activeInterfaceIndexList = new ArrayList<Integer>();
        activeInterfaceIndexList.addAll(activeInterfaces.keySet());

        //So this is creating an ordered key IfIndex list from the highest to lowest
        //by either FlowCount or ByteCount from the activeInterfaces Map
        if (criteria.equals(CriteriaType.FLOW_COUNT)) {
            // Any criterion other than FLOW_COUNT sorts by total bytes. Ties keep the HashMap
            // key-set order, which is not defined, so equal interfaces may come out in any order.
            Collections.sort(activeInterfaceIndexList, Collections.reverseOrder(
                new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return activeInterfaces.get(o1).getFirst().compareTo(activeInterfaces.get(o2).getFirst());
                    }
                })
            );
        } else {
            Collections.sort(activeInterfaceIndexList, Collections.reverseOrder(
                new Comparator<Integer>() {
                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return activeInterfaces.get(o1).getSecond().compareTo(activeInterfaces.get(o2).getSecond());
                    }
                })
            );
        }
        final Map<Integer, InterfaceInfo> result = new HashMap<Integer, InterfaceInfo>();
        // Only non-negative indexes use up this budget, so negative ones are added without limit.
        // An index without interface info is not added but still uses budget. For example, budget
        // 2 and order 5, 7 (no info), 3 give only {5}. The check runs after an index is handled,
        // so a budget of zero or less still lets the first eligible index through.
        int nonSelectedCount = maxNonSelectedInterfaces;
        for (int interfaceIndex : activeInterfaceIndexList) {
            //Ignore the "MAX_VALUE" Interface index
            if (interfaceIndex == Integer.MAX_VALUE) {
                continue;
            }
            if (selectedInterfaces.containsKey(interfaceIndex)) {
                continue;
            }
            InterfaceInfo interfaceInfo = allInterfaces.get(interfaceIndex);
            //Virtual Interface with Index = 0 does not have a InterfaceInfo, it will simply
            //fallback to the InterfaceName 'Null0'.
            if (interfaceInfo == null && interfaceIndex != 0) {
                LOGGER.debug("Interface {} does not have interface info", interfaceIndex);
            } else {
                if (interfaceInfo == null) {
                    // The name Null0 matters because getActiveInterfacesMap searches for it when
                    // moving that entry to index 0.
                    interfaceInfo = new InterfaceInfo("Null0", null, null);
                }
                result.put(interfaceIndex, interfaceInfo);
            }
            if (interfaceIndex >= 0) {
                --nonSelectedCount;
            }
            if (nonSelectedCount <= 0) {
                break;
            }
        }
        return new InterfaceInfoMap(result);
    }

    /**
     * Returns a new InterfaceInfoMap containing the original selected Interfaces together with
     * the most active non-selected interfaces by flow count, limited to the number of unselected
     * interfaces the ring layout allows for the given selected interface count.
     *
     * @param selectedInterfaceCount The number of original selected Interface's.
     * @param selectedInterfaces An InterfaceInfoMap of the original selected Interface's.
     * @param allInterfaces An InterfaceInfoMap containing all available Interface's.
     * @param flows A List of NetFlowEntry objects for which interface statistics will be accumulated.
     *
     * @return An InterfaceInfoMap containing the selected Interfaces and the top active
     * non-selected Interfaces by flow count.
     */
    public static InterfaceInfoMap getModifiedSelectedInterfaceInfoMap(int selectedInterfaceCount, InterfaceInfoMap selectedInterfaces, InterfaceInfoMap allInterfaces, List<NetFlowEntry> flows) {
        // The cap follows selectedInterfaceCount, not the size of selectedInterfaces, so the two
        // must describe the same selection.
        int maxNonSelectedInterfaceCount = InterfaceLayoutRingResolver.getMaxUnselectedInterfaceCount(selectedInterfaceCount);
        return getActiveInterfacesMap(CriteriaType.FLOW_COUNT, selectedInterfaces, allInterfaces, flows, maxNonSelectedInterfaceCount);
    }
}
