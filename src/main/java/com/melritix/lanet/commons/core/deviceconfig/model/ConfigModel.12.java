package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable-style model: every field is final and every mutator returns a ConfigModel built
 * through a replace call instead of changing this one, so callers must keep the returned instance
 * or the change is lost.
 */
public class ConfigModel implements Serializable {

    private final ImmutableList<String> nbarInterfaces;

    private final ImmutableList<String> netFlowIngressInterfaces;
    private final ImmutableList<String> netFlowEgressInterfaces;

    private final ImmutableList<String> netFlowRouteCacheFlowInterfaces;
    /**
     * Null means no export version is configured; see isNetFlowExportVersionConfigured.
     */
    private final Integer netFlowExportVersion;

    private final IpFlowTopTalkers ipFlowTopTalkers;
    /**
     * May be null. hasFlowTopTalkersMatch returns false and insert starts from empty, while add
     * and remove throw.
     */
    private final ImmutableList<FlowTopTalkersMatch> flowTopTalkersMatches;
    private final IwanDomainEntity iwanDomainEntity;

    /**
     * Keys are (route map name, sequence) pairs. A present key never maps to an empty set when it
     * was written by the add and remove methods here.
     */
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
    private final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
    /**
     * Key is the interface name and value is the route map name, so each interface carries at most
     * one route map.
     */
    private final ImmutableMap<String, String> routeMapInstanceMap;

    public boolean isInterfaceNbarEnabled(String interfaceName) {
        return nbarInterfaces.contains(interfaceName);
    }

    /**
     * Returns the stored immutable list itself, not a copy.
     */
    public List<String> getNbarEnabledInterfaces() {
        return nbarInterfaces;
    }

    /**
     * A null name throws IllegalArgumentException and a name already present throws
     * IllegalModelException, so the list never holds duplicates. The other interface lists follow
     * the same rules.
     */
    public ConfigModel addNbarEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (nbarInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in nbarInterfaces");
        final ImmutableList<String> nbarInterfaces = CollectionUtils.immutableAdd(this.nbarInterfaces, interfaceName);
        return replaceNbarInterfaces(nbarInterfaces);
    }

    /**
     * A name that is not present throws NoSuchObjectException instead of returning this unchanged.
     */
    public ConfigModel removeNbarEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!nbarInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in nbarInterfaces");
        final ImmutableList<String> nbarInterfaces = CollectionUtils.immutableRemove(this.nbarInterfaces, interfaceName);
        return replaceNbarInterfaces(nbarInterfaces);
    }

    public boolean isInterfaceNetFlowEgressEnabled(String interfaceName) {
        return netFlowEgressInterfaces.contains(interfaceName);
    }

    public List<String> getNetFlowEgressEnabledInterfaces() {
        return netFlowEgressInterfaces;
    }

    public ConfigModel addNetFlowEgressEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowEgressInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowEgressInterfaces");
        final ImmutableList<String> netFlowEgressInterfaces = CollectionUtils.immutableAdd(this.netFlowEgressInterfaces, interfaceName);
        return replaceNetFlowEgressInterfaces(netFlowEgressInterfaces);
    }

    public ConfigModel removeNetFlowEgressEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowEgressInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowEgressInterfaces");
        final ImmutableList<String> netFlowEgressInterfaces = CollectionUtils.immutableRemove(this.netFlowEgressInterfaces, interfaceName);
        return replaceNetFlowEgressInterfaces(netFlowEgressInterfaces);
    }

    public boolean isInterfaceNetFlowIngressEnabled(String interfaceName) {
        return netFlowIngressInterfaces.contains(interfaceName);
    }

    public List<String> getNetFlowIngressEnabledInterfaces() {
        return netFlowIngressInterfaces;
    }

    public ConfigModel addNetFlowIngressEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowIngressInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowIngressInterfaces");
        final ImmutableList<String> netFlowIngressInterfaces = CollectionUtils.immutableAdd(this.netFlowIngressInterfaces, interfaceName);
        return replaceNetFlowIngressInterfaces(netFlowIngressInterfaces);
    }

    public ConfigModel removeNetFlowIngressEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowIngressInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowIngressInterfaces");
        final ImmutableList<String> netFlowIngressInterfaces = CollectionUtils.immutableRemove(this.netFlowIngressInterfaces, interfaceName);
        return replaceNetFlowIngressInterfaces(netFlowIngressInterfaces);
    }

    public boolean isInterfaceRouteCacheFlowEnabled(String interfaceName) {
        return netFlowRouteCacheFlowInterfaces.contains(interfaceName);
    }

    public List<String> getRouteCacheFlowEnabledInterfaces() {
        return netFlowRouteCacheFlowInterfaces;
    }

    public ConfigModel addRouteCacheFlowEnabledInterface(String interfaceName) throws IllegalModelException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (netFlowRouteCacheFlowInterfaces.contains(interfaceName))
            throw new IllegalModelException("interfaceName already in netFlowRouteCacheFlowInterfaces");
        final ImmutableList<String> netFlowRouteCacheFlowInterfaces = CollectionUtils.immutableAdd(this.netFlowRouteCacheFlowInterfaces, interfaceName);
        return replaceNetFlowRouteCacheFlowInterfaces(netFlowRouteCacheFlowInterfaces);
    }

    public ConfigModel removeRouteCacheFlowEnabledInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if (!netFlowRouteCacheFlowInterfaces.contains(interfaceName))
            throw new NoSuchObjectException("interfaceName not in netFlowRouteCacheFlowInterfaces");
        final ImmutableList<String> netFlowRouteCacheFlowInterfaces = CollectionUtils.immutableRemove(this.netFlowRouteCacheFlowInterfaces, interfaceName);
        return replaceNetFlowRouteCacheFlowInterfaces(netFlowRouteCacheFlowInterfaces);
    }

    public boolean isNetFlowExportVersionConfigured() {
        return netFlowExportVersion != null;
    }

    public Integer getNetFlowExportVersion() {
        return netFlowExportVersion;
    }

    public ConfigModel setNetFlowExportVersion(int netFlowExportVersion) {
        // A null field means no export version is set. The int parameter means this setter can
        // change a version but never clear it back to null.
        if (this.netFlowExportVersion != null) {
            // The Integer field is unboxed here, so versions are compared by value, not by
            // reference; an equal version returns this same instance.
            if (this.netFlowExportVersion == netFlowExportVersion) {
                return this;
            }
        }
        return replaceNetFlowExportVersion(netFlowExportVersion);
    }

    public IwanDomainEntity getIwanDomainEntity() {
        return iwanDomainEntity;
    }

    /**
     * No equality shortcut here: every call builds a new model, even for the same entity.
     */
    public ConfigModel setIwanDomainEntity(IwanDomainEntity iwanDomainEntity) {
        return replaceIwanDomainEntity(iwanDomainEntity);
    }

    public boolean hasIwanDomainEntity() {
        return iwanDomainEntity != null;
    }

    public boolean hasIpFlowTopTalkers() {
        return ipFlowTopTalkers != null;
    }

    public ConfigModel setIpFlowTopTalkers(IpFlowTopTalkers ipFlowTopTalkers) {
        // When no top talkers are set, replace is always called, even for a null argument.
        // Otherwise an equal value returns this same instance.
        if (this.ipFlowTopTalkers != null ) {
            if(this.ipFlowTopTalkers.equals(ipFlowTopTalkers)){
                return this;
            }
        }
        return replaceIpFlowTopTalkers(ipFlowTopTalkers);
    }

    public IpFlowTopTalkers getIpFlowTopTalkers() {
        return ipFlowTopTalkers;
    }

    /**
     * Removing when nothing is set returns this unchanged instead of throwing.
     */
    public ConfigModel removeIpFlowTopTalkers() {
        if(ipFlowTopTalkers == null) {
            return this;
        }
        else{
            return replaceIpFlowTopTalkers(null);
        }
    }

    public boolean hasFlowTopTalkersMatch(FlowTopTalkersMatch.Type matchType) {
        if (matchType == null)
            throw new IllegalArgumentException("matchType is null");

        // A null list reads as "no match", while add and remove throw IllegalModelException for
        // the same state.
        if (flowTopTalkersMatches == null) {
            return false;
        }
        for (FlowTopTalkersMatch currentMatch : flowTopTalkersMatches) {
            if (currentMatch.getType().equals(matchType)) {
                return true;
            }
        }
        return false;
    }

    public ConfigModel addFlowTopTalkersMatch(FlowTopTalkersMatch match) {
        if (match == null)
            throw new IllegalArgumentException("match statement is null");

        if (flowTopTalkersMatches == null) {
            // Thrown without being declared, so IllegalModelException must be unchecked; the same
            // holds for NoSuchObjectException in the route map getters.
            throw new IllegalModelException("flowTopTalkers List is null");
        }
        // One match per type: an existing match of the same type is removed and the new one added,
        // so the list keeps one entry for that type and its position may change.
        for (FlowTopTalkersMatch currentMatch : flowTopTalkersMatches) {
            if (currentMatch.getType().equals(match.getType())) {
                List<FlowTopTalkersMatch> tempFlowTopTalkersMatches = CollectionUtils.immutableRemove(flowTopTalkersMatches, currentMatch);
                ImmutableList<FlowTopTalkersMatch> newFlowTopTalkersMatches = CollectionUtils.immutableAdd(tempFlowTopTalkersMatches, match);
                return replaceFlowTopTalkersMatches(newFlowTopTalkersMatches);
            }
        }
        // No match of this type yet, so the new match is added.
        ImmutableList<FlowTopTalkersMatch> newFlowTopTalkersMatches = CollectionUtils.immutableAdd(flowTopTalkersMatches, match);
        return replaceFlowTopTalkersMatches(newFlowTopTalkersMatches);
    }

    public ConfigModel removeFlowTopTalkersMatch(FlowTopTalkersMatch.Type matchType) throws NoSuchObjectException {
        if (matchType == null) {
            throw new IllegalArgumentException("matchType statement is null");
        }
        if (flowTopTalkersMatches == null) {
            throw new IllegalModelException("flowTopTalkers List is null");
        }

        // Only the first match with the given type is removed; any later match of that type stays.
        for (FlowTopTalkersMatch m : flowTopTalkersMatches) {
            if (m.getType() == matchType) {
                final ImmutableList<FlowTopTalkersMatch> fttm = CollectionUtils.immutableRemove(flowTopTalkersMatches, m);
                return replaceFlowTopTalkersMatches(fttm);
            }
        }

        throw new NoSuchObjectException("match not in flowTopTalkersMatches");
    }

    public List<FlowTopTalkersMatch> getFlowTopTalkersMatches() {
        return flowTopTalkersMatches;
    }

    /**
     * The match is found by equals. The target index is only checked for being negative here; the
     * upper bound is left to immutableMove.
     */
    public ConfigModel moveFlowTopTalkersMatch(int index, final FlowTopTalkersMatch match) throws NoSuchObjectException {
        if (index < 0)
            throw new IllegalArgumentException("index is less than zero");
        if (match == null)
            throw new IllegalArgumentException("match is null");
        ImmutableList<FlowTopTalkersMatch> matches = flowTopTalkersMatches;
        int fromIndex;
        // The assignment inside the condition runs only when the list is not null, so fromIndex is
        // set whenever the move branch is taken.
        if ((matches != null) && ((fromIndex = flowTopTalkersMatches.indexOf(match)) != -1)) {
            matches = CollectionUtils.immutableMove(matches, fromIndex, index);
            return replaceFlowTopTalkersMatches(matches);

        } else
            throw new NoSuchObjectException("no such flow-top-talkers match: " + match);
    }

    /**
     * Unlike addFlowTopTalkersMatch, a null list is treated as empty here, and duplicates are
     * checked by equals, not by type, so two matches of the same type can both be inserted.
     */
    public ConfigModel insertFlowTopTalkersMatch(int index, final FlowTopTalkersMatch match) throws IllegalModelException, IndexOutOfBoundsException {
        if (index < 0)
            throw new IllegalArgumentException("index is less than zero");
        if (match == null)
            throw new IllegalArgumentException("match is null");
        ImmutableList<FlowTopTalkersMatch> matches = flowTopTalkersMatches;
        if (matches == null)
            matches = CollectionUtils.emptyImmutableList();

        if (matches.contains(match))
            throw new IllegalModelException("duplicate flow-top-talkers match: " + match);
        matches = CollectionUtils.immutableAdd(matches, index, match);
        return replaceFlowTopTalkersMatches(matches);
    }

    /**
     * The position is found by equals, so a match with equal fields is found even if it is a
     * different instance.
     */
    public int indexOfFlowTopTalkersMatch(final FlowTopTalkersMatch match) throws NoSuchObjectException {
        int index;
        if (match == null)
            throw new IllegalArgumentException("flow-top-talkers match is null");
        if ((match != null) && ((index = flowTopTalkersMatches.indexOf(match)) != -1))
            return index;
        else
            throw new NoSuchObjectException("no such flow-top-talkers match " + match);
    }

    public Map<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> getRouteMapMatches() {
        return routeMapMatchMap;
    }

    public Set<RouteMapMatch> getRouteMapMatches(RouteMapEntry entry) {
        if (entry == null)
            throw new IllegalArgumentException("entry is null");

        // The entry must exist even when it has no matches. An existing entry with no key in the
        // map yields an empty set, not null.
        if (!hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
            throw new NoSuchObjectException("route map entry does not exist");

        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(new ImmutablePair<String, Integer>(entry.getRouteMapName(), entry.getSequence()));
        return routeMapMatches != null ? routeMapMatches : CollectionUtils.<RouteMapMatch>emptyImmutableSet();
    }

    public boolean hasRouteMapMatch(String name, int sequence, RouteMapMatch match) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        // An unknown entry throws instead of returning false; only a known entry without matches
        // gives false.
        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final Set<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(new ImmutablePair<String, Integer>(name, sequence));
        if (routeMapMatches == null)
            return false;

        return routeMapMatches.contains(match);
    }

    public ConfigModel addRouteMapMatch(String name, int sequence, RouteMapMatch match) throws NoSuchObjectException, IllegalModelException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final ImmutablePair<String, Integer> key = new ImmutablePair<String, Integer>(name, sequence);
        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(key);
        if (routeMapMatches == null)
            routeMapMatches = CollectionUtils.emptyImmutableSet();

        if (routeMapMatches.contains(match))
            throw new IllegalModelException("duplicate route map match");
        routeMapMatches = CollectionUtils.immutableAdd(routeMapMatches, match);
        final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap = CollectionUtils.immutablePut(this.routeMapMatchMap, key, routeMapMatches);

        return replaceRouteMapMatchMap(routeMapMatchMap);
    }

    public ConfigModel removeRouteMapMatch(String name, int sequence, RouteMapMatch match) throws NoSuchObjectException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (match == null)
            throw new IllegalArgumentException("match is null");

        final ImmutablePair<String, Integer> id = new ImmutablePair<String, Integer>(name, sequence);
        // hasRouteMapMatch throws NoSuchObjectException itself when the route map entry is
        // unknown, so that message wins over the one below.
        if (!hasRouteMapMatch(name, sequence, match))
            throw new NoSuchObjectException("no route map match with id: " + id);

        ImmutableSet<RouteMapMatch> routeMapMatches = routeMapMatchMap.get(id);
        if (!routeMapMatches.contains(match))
            throw new NoSuchObjectException("match does not exist");
        routeMapMatches = CollectionUtils.immutableRemove(routeMapMatches, match);
        ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapMatch>> routeMapMatchMap;
        // A key whose set becomes empty is dropped, so an absent key is how "no matches" is
        // stored. The getters and hasRouteMapMatch rely on this by treating a missing key as an
        // empty set.
        if (routeMapMatches.size() > 0)
            routeMapMatchMap = CollectionUtils.immutablePut(this.routeMapMatchMap, id, routeMapMatches);
        else
            routeMapMatchMap = CollectionUtils.immutableRemove(this.routeMapMatchMap, id);

        return replaceRouteMapMatchMap(routeMapMatchMap);
    }

    public Map<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> getRouteMapSets() {
        return routeMapSetMap;
    }

    public Set<RouteMapSet> getRouteMapSets(RouteMapEntry entry) {
        if (entry == null)
            throw new IllegalArgumentException("entry is null");

        if (!hasRouteMapEntry(entry.getRouteMapName(), entry.getSequence()))
            throw new NoSuchObjectException("route map entry does not exist");

        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(new ImmutablePair<String, Integer>(entry.getRouteMapName(), entry.getSequence()));
        return routeMapSets != null ? routeMapSets : CollectionUtils.<RouteMapSet>emptyImmutableSet();
    }

    /**
     * Same contract as hasRouteMapMatch: an unknown entry throws, and a missing set gives false.
     */
    public boolean hasRouteMapSet(String name, int sequence, RouteMapSet set) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final Set<RouteMapSet> routeMapSets = routeMapSetMap.get(new ImmutablePair<String, Integer>(name, sequence));
        if (routeMapSets == null)
            return false;

        return routeMapSets.contains(set);
    }

    public ConfigModel addRouteMapSet(String name, int sequence, RouteMapSet set) throws NoSuchObjectException, IllegalModelException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        if (!hasRouteMapEntry(name, sequence))
            throw new NoSuchObjectException("route map entry does not exist");

        final ImmutablePair<String, Integer> key = new ImmutablePair<String, Integer>(name, sequence);
        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(key);
        if (routeMapSets == null)
            routeMapSets = CollectionUtils.<RouteMapSet>emptyImmutableSet();

        if (routeMapSets.contains(set))
            throw new IllegalModelException("duplicate route map set");
        routeMapSets = CollectionUtils.immutableAdd(routeMapSets, set);
        final ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap = CollectionUtils.immutablePut(this.routeMapSetMap, key, routeMapSets);

        return replaceRouteMapSetMap(routeMapSetMap);
    }

    public ConfigModel removeRouteMapSet(String name, int sequence, RouteMapSet set) throws NoSuchObjectException {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        if (set == null)
            throw new IllegalArgumentException("set is null");

        final ImmutablePair<String, Integer> id = new ImmutablePair<String, Integer>(name, sequence);
        if (!hasRouteMapSet(name, sequence, set))
            throw new NoSuchObjectException("no route map set with id: " + id);

        ImmutableSet<RouteMapSet> routeMapSets = routeMapSetMap.get(id);
        routeMapSets = CollectionUtils.immutableRemove(routeMapSets, set);
        ImmutableMap<ImmutablePair<String, Integer>, ImmutableSet<RouteMapSet>> routeMapSetMap;
        // Same rule as for matches: an emptied set removes its key instead of leaving an empty set
        // in the map.
        if (routeMapSets.size() > 0)
            routeMapSetMap = CollectionUtils.immutablePut(this.routeMapSetMap, id, routeMapSets);
        else
            routeMapSetMap = CollectionUtils.immutableRemove(this.routeMapSetMap, id);

        return replaceRouteMapSetMap(routeMapSetMap);
    }

    public Map<String, String> getRouteMapInstances() {
        return routeMapInstanceMap;
    }

    /**
     * Scans every interface and returns a new list. The list is empty when the route map exists
     * but is applied nowhere.
     */
    public List<String> getRouteMapInstances(String routeMapName) {
        if (routeMapName == null)
            throw new IllegalArgumentException("routeMapName is null");

        if (!hasRouteMap(routeMapName))
            throw new NoSuchObjectException("route map does not exist");

        final List<String> interfaces = new ArrayList<String>();
        for (Map.Entry<String, String> entry : routeMapInstanceMap.entrySet())
            if (entry.getValue().equals(routeMapName))
                interfaces.add(entry.getKey());

        return interfaces;
    }

    public List<String> getRouteMapInterfaces() {
        // Copies the interface names into a list, so later models do not change it.
        return CollectionUtils.toImmutableList(routeMapInstanceMap.keySet());
    }

    public boolean hasRouteMapApplied(String interfaceName) {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");

        // "local" and "Other" skip the interface existence check in any letter case, but the
        // containsKey lookup below is exact, so "LOCAL" only finds a key stored as "LOCAL".
        if (!interfaceName.equalsIgnoreCase("local") && !interfaceName.equalsIgnoreCase("Other") && !hasInterface(interfaceName))
            throw new NoSuchObjectException("interface does not exist");

        return routeMapInstanceMap.containsKey(interfaceName);
    }

}
