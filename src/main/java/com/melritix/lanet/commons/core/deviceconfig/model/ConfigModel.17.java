package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Immutable snapshot of a device configuration. No method here assigns to a field. Each change
 * builds a new map, passes it to a replace method and returns that result, or returns this when
 * nothing changes. Callers must keep the returned model.
 */
public class ConfigModel implements Serializable {

    // frame relay map class name --> frame relay map class
    private final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap;
    // interface --> ppp multilink
    private final ImmutableMap<String, PppMultilink> pppMultilinkMap;
    // interface --> mls qos trust
    private final ImmutableMap<String, MlsQosTrust> mlsQosTrustMap;
    // interface --> frame relay
    private final ImmutableMap<String, FrameRelay> frameRelayMap;
    // interface --> list of NHRP groups
    private final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups;
    // interface --> list of per-port VLAN ranges
    private final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges;
    // interface --> switchport configuration
    private final ImmutableMap<String, SwitchportConfig> switchportMap;
    // policy ID --> name
    private final ImmutableMap<PolicyId, String> policyIdNameMap;
    // policy ID + class ID --> mapping detail
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
    // parent policy ID + parent class ID + child policy ID
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;
    // class ID --> list of match statements
    private final ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;

    /**
     * Lists the child policies nested under one policy/class mapping, in the iteration order of
     * nestingSet. The mapping must exist in mappingMap, or NoSuchObjectException is thrown even
     * when matching nestings exist. A mapping with no nestings yields an empty list.
     */
    public List<Nesting> getNestingsForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(parentPolicyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }
        // nestingSet.size() is the upper bound on matches, since the whole set is scanned.
        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                // Child names come from policyIdNameMap; an id without a name there gives a null
                // child policy.
                String childPolicy = policyIdNameMap.get(nest.getThird());
                // Parent policy and class names are copied from the caller's mapping, not looked
                // up by id.
                nestings.add(new Nesting(mapping.getPolicyName(), mapping.getClassName(), childPolicy));
            }
        }
        return nestings.freeze();
    }

    /**
     * Uses the same existence check and match rule as getNestingsForMapping. The two must stay in
     * step so the count equals that list's size.
     */
    public int getNestingCountForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(parentPolicyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }
        int count = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the length of the longest chain of parents above the policy. A policy that is never
     * a child returns 0. For example, if A nests B and B nests C, C returns 2 and B returns 1.
     */
    public int getNestingLevelsAbovePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        return getNestingLevelsAbovePolicy(policyId);
    }

    /**
     * Each level rescans the whole nestingSet and there is no visited set. nestingSet must
     * therefore be acyclic, or this recursion never ends. Cost grows with set size times depth.
     */
    private int getNestingLevelsAbovePolicy(PolicyId policyId) {
        int levels = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (policyId.equals(nest.getThird())) {
                levels = Math.max(levels, 1 + getNestingLevelsAbovePolicy(nest.getFirst()));
            }
        }
        return levels;
    }

    /**
     * Mirror of getNestingLevelsAbovePolicy, following child links downward. With A nesting B and
     * B nesting C, A returns 2 and a policy with no children returns 0.
     */
    public int getNestingLevelsBelowPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        return getNestingLevelsBelowPolicy(policyId);
    }

    private int getNestingLevelsBelowPolicy(PolicyId policyId) {
        int levels = 0;
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (policyId.equals(nest.getFirst())) {
                levels = Math.max(levels, 1 + getNestingLevelsBelowPolicy(nest.getThird()));
            }
        }
        return levels;
    }

    /**
     * A null pppMultilink removes the interface's entry. A value equal to the current one,
     * including null when nothing is set, returns this unchanged.
     */
    public ConfigModel setPppMultilink(String interfaceName, PppMultilink pppMultilink) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        // Called only for its check on the interface name; the result is discarded.
        getInterface(interfaceName);
        if (Objects.equals(this.pppMultilinkMap.get(interfaceName), pppMultilink)) {
            return this;
        }
        ImmutableMap<String, PppMultilink> pppMultilinkMap = pppMultilink == null
                ? CollectionUtils.immutableRemove(this.pppMultilinkMap, interfaceName)
                : CollectionUtils.immutablePut(this.pppMultilinkMap, interfaceName, pppMultilink);
        return replacePppMultilinkMap(pppMultilinkMap);
    }

    public PppMultilink getPppMultilink(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return pppMultilinkMap.get(interfaceName);
    }

    public ConfigModel setMlsQosTrust(String interfaceName, MlsQosTrust mlsQosTrust) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        if (Objects.equals(this.mlsQosTrustMap.get(interfaceName), mlsQosTrust)) {
            return this;
        }
        ImmutableMap<String, MlsQosTrust> mlsQosTrustMap = mlsQosTrust == null
                ? CollectionUtils.immutableRemove(this.mlsQosTrustMap, interfaceName)
                : CollectionUtils.immutablePut(this.mlsQosTrustMap, interfaceName, mlsQosTrust);
        return replaceMlsQosTrustMap(mlsQosTrustMap);
    }

    public MlsQosTrust getMlsQosTrust(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return mlsQosTrustMap.get(interfaceName);
    }

    /**
     * The referenced map class is validated before the no-change shortcut. An equal value that
     * names an unknown map class still throws. A null frameRelay removes the entry and skips the
     * check.
     */
    public ConfigModel setFrameRelay(String interfaceName, FrameRelay frameRelay) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        String mapClassName = null;
        // The assignment inside the condition captures the name for the exception message. A
        // FrameRelay without a map class name passes.
        if (frameRelay != null && (mapClassName = frameRelay.getMapClassName()) != null &&
                !frameRelayMapClassMap.containsKey(frameRelay.getMapClassName())) {
            throw new NoSuchObjectException("no such frame relay map class: " + mapClassName);
        }
        if (Objects.equals(this.frameRelayMap.get(interfaceName), frameRelay)) {
            return this;
        }
        ImmutableMap<String, FrameRelay> frameRelayMap = frameRelay == null
                ? CollectionUtils.immutableRemove(this.frameRelayMap, interfaceName)
                : CollectionUtils.immutablePut(this.frameRelayMap, interfaceName, frameRelay);
        return replaceFrameRelayMap(frameRelayMap);
    }

    public FrameRelay getFrameRelay(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return frameRelayMap.get(interfaceName);
    }

    public List<String> getNhrpInterfaceGroups(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return nhrpInterfaceGroups.get(interfaceName);
    }

    /**
     * Add and remove never store an empty list, because the last removal drops the key. So a
     * non-null list means at least one group.
     */
    public boolean hasNhrpInterfaceGroups(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> groups = nhrpInterfaceGroups.get(interfaceName);
        return groups != null;
    }

    /**
     * groupName is not checked for null, unlike in hasServicePolicyForNhrpGroup.
     */
    public boolean hasNhrpInterfaceGroup(String interfaceName, String groupName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> groups = nhrpInterfaceGroups.get(interfaceName);
        if (groups == null) {
            return false;
        }
        return groups.contains(groupName);
    }

    public boolean hasServicePolicyForNhrpGroup(String interfaceName, String groupName, InterfaceDirection interfaceDirection)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (groupName == null) {
            throw new IllegalArgumentException("groupName is null");
        }
        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }
        getInterface(interfaceName);
        return hasServicePolicyForServicePort(new DmvpnServicePort(interfaceName, groupName, interfaceDirection));
    }

    /**
     * A duplicate name throws IllegalModelException. A new group is appended after the existing
     * ones, keeping their order.
     */
    public ConfigModel addNhrpInterfaceGroup(String interfaceName, String nhrpGroup) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        // hasNhrpInterfaceGroup repeats the interface check. This call is kept to reject
        // duplicates before anything is built.
        if (hasNhrpInterfaceGroup(interfaceName, nhrpGroup)) {
            throw new IllegalModelException("interface already has a group with the name \"" + nhrpGroup + "\"");
        }
        ImmutableList<String> interfaceGroups = nhrpInterfaceGroups.get(interfaceName);
        ImmutableListBuilder<String> interfaceGroupsBuilder;
        if (interfaceGroups == null) {
            interfaceGroupsBuilder = new ImmutableListBuilder<>();
        } else {
            interfaceGroupsBuilder = new ImmutableListBuilder<>(interfaceGroups);
        }
        interfaceGroupsBuilder.add(nhrpGroup);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(nhrpInterfaceGroups);
        mapBuilder.put(interfaceName, interfaceGroupsBuilder.freeze());
        return replaceNhrpInterfaceGroupMap(mapBuilder.freeze());
    }

    /**
     * Throws if the interface has no groups at all or lacks this one, so a missing group is never
     * a silent no-op.
     */
    public ConfigModel removeNhrpInterfaceGroup(String interfaceName, String nhrpGroup) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        ImmutableList<String> interfaceGroups = nhrpInterfaceGroups.get(interfaceName);
        if (interfaceGroups == null) {
            throw new NoSuchObjectException("no NHRP groups deviced for interface " + interfaceName);
        }
        if (!interfaceGroups.contains(nhrpGroup)) {
            throw new NoSuchObjectException("interface " + interfaceName + " does not contain the group " + nhrpGroup);
        }
        ImmutableListBuilder<String> interfaceGroupsBuilder = new ImmutableListBuilder<>(interfaceGroups);
        interfaceGroupsBuilder.remove(nhrpGroup);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(nhrpInterfaceGroups);
        // Removing the last group drops the key rather than storing an empty list.
        // hasNhrpInterfaceGroups depends on this.
        if (interfaceGroupsBuilder.isEmpty()) {
            mapBuilder.remove(interfaceName);
        } else {
            mapBuilder.put(interfaceName, interfaceGroupsBuilder.freeze());
        }
        return replaceNhrpInterfaceGroupMap(mapBuilder.freeze());
    }

    public List<String> getInterfaceVlanRanges(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return perPortVlanRanges.get(interfaceName);
    }

    /**
     * As with NHRP groups, remove drops the key with the last range, so a non-null list is never
     * empty.
     */
    public boolean hasInterfaceVlanRanges(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        List<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        return vlanRanges != null;
    }

    public boolean hasInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        getInterface(interfaceName);
        List<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        if (vlanRanges == null) {
            return false;
        }
        return vlanRanges.contains(vlanRange);
    }

    public boolean hasServicePolicyForInterfaceVlanRange(String interfaceName,
                                                         String vlanRange,
                                                         InterfaceDirection interfaceDirection)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        if (interfaceDirection == null) {
            throw new IllegalArgumentException("interfaceDirection is null");
        }
        getInterface(interfaceName);
        return hasServicePolicyForServicePort(new PerPortVlanRangeServicePort(interfaceName, vlanRange, interfaceDirection));
    }

    /**
     * A duplicate range throws IllegalModelException. New ranges are appended, keeping the
     * existing order.
     */
    public ConfigModel addInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        if (vlanRange == null) {
            throw new IllegalArgumentException("vlanRange is null");
        }
        getInterface(interfaceName);
        if (hasInterfaceVlanRange(interfaceName, vlanRange)) {
            throw new IllegalModelException("interface already has the VLAN range \"" + vlanRange + "\"");
        }
        ImmutableList<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        ImmutableListBuilder<String> vlanRangesBuilder;
        if (vlanRanges == null) {
            vlanRangesBuilder = new ImmutableListBuilder<>();
        } else {
            vlanRangesBuilder = new ImmutableListBuilder<>(vlanRanges);
        }
        vlanRangesBuilder.add(vlanRange);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(perPortVlanRanges);
        mapBuilder.put(interfaceName, vlanRangesBuilder.freeze());
        return replacePerPortVlanRangesMap(mapBuilder.freeze());
    }

    /**
     * vlanRange is not null-checked here. A null value fails the contains test and throws
     * NoSuchObjectException.
     */
    public ConfigModel removeInterfaceVlanRange(String interfaceName, String vlanRange) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        ImmutableList<String> vlanRanges = perPortVlanRanges.get(interfaceName);
        if (vlanRanges == null) {
            throw new NoSuchObjectException("no VLAN ranges defined for interface " + interfaceName);
        }
        if (!vlanRanges.contains(vlanRange)) {
            throw new NoSuchObjectException("interface " + interfaceName + " does not contain the VLAN range " + vlanRange);
        }
        ImmutableListBuilder<String> vlanRangesBuilder = new ImmutableListBuilder<>(vlanRanges);
        vlanRangesBuilder.remove(vlanRange);
        ImmutableMapBuilder<String, ImmutableList<String>> mapBuilder = new ImmutableMapBuilder<>(perPortVlanRanges);
        // Dropping the key on the last removal keeps hasInterfaceVlanRanges consistent with an
        // empty state.
        if (vlanRangesBuilder.isEmpty()) {
            mapBuilder.remove(interfaceName);
        } else {
            mapBuilder.put(interfaceName, vlanRangesBuilder.freeze());
        }
        return replacePerPortVlanRangesMap(mapBuilder.freeze());
    }

    /**
     * Same null-removes and equal-returns-this rules as the other per-interface setters.
     */
    public ConfigModel setSwitchportConfig(String interfaceName, SwitchportConfig switchportConfig)
            throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        if (Objects.equals(this.switchportMap.get(interfaceName), switchportConfig)) {
            return this;
        }
        ImmutableMap<String, SwitchportConfig> switchportMap = switchportConfig == null
                ? CollectionUtils.immutableRemove(this.switchportMap, interfaceName)
                : CollectionUtils.immutablePut(this.switchportMap, interfaceName, switchportConfig);
        return replaceSwitchportMap(switchportMap);
    }

    /**
     * Returns the model's own immutable map. Interface names are not checked and entries cover
     * only interfaces with a switchport config.
     */
    public Map<String, SwitchportConfig> getAllSwitchportConfigs() {
        return switchportMap;
    }

    public SwitchportConfig getSwitchportConfig(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        getInterface(interfaceName);
        return switchportMap.get(interfaceName);
    }

    /**
     * Appends by inserting at index size, or 0 when the class has no statements yet. Null and
     * duplicate checks happen in insertMatchStatement.
     */
    public ConfigModel addMatchStatement(String className, MatchStatement matchStatement) throws IllegalModelException,
            NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        ClassId classId = getClassId(className);
        List<MatchStatement> matchStatements = matchStatementMap.get(classId);
        int index = matchStatements == null ? 0 : matchStatements.size();
        return insertMatchStatement(className, index, matchStatement);
    }

    /**
     * The class name must resolve to a class id. A statement already in the class throws
     * IllegalModelException, so each class holds each statement at most once. An index outside the
     * list throws IndexOutOfBoundsException.
     */
    public ConfigModel insertMatchStatement(String className, int index, MatchStatement matchStatement)
            throws IllegalModelException, NoSuchObjectException, IndexOutOfBoundsException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        // An absent list is treated as empty, so index 0 is valid for a class's first statement.
        if (matchStatements == null) {
            matchStatements = CollectionUtils.emptyImmutableList();
        }
        // The duplicate check runs before the insert, so a rejected call leaves the model
        // unchanged.
        if (matchStatements.contains(matchStatement)) {
            throw new IllegalModelException("duplicate match statement: " + matchStatement);
        }
        matchStatements = CollectionUtils.immutableAdd(matchStatements, index, matchStatement);
        ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap =
                CollectionUtils.immutablePut(this.matchStatementMap, classId, matchStatements);
        return replaceMatchStatementMap(matchStatementMap);
    }

    /**
     * Reorders an existing statement within its class. No list and no matching statement both
     * report NoSuchObjectException. indexOf relies on statements being unique within a class.
     */
    public ConfigModel moveMatchStatement(String className, int index, MatchStatement matchStatement)
            throws IndexOutOfBoundsException, NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        if (matchStatements == null) {
            throw new NoSuchObjectException("no such match statement: " + matchStatement);
        }
        int fromIndex = matchStatements.indexOf(matchStatement);
        if (fromIndex == -1) {
            throw new NoSuchObjectException("no such match statement: " + matchStatement);
        }
        ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap = CollectionUtils.immutablePut(this.matchStatementMap,
                classId, CollectionUtils.immutableMove(matchStatements, fromIndex, index));
        return replaceMatchStatementMap(matchStatementMap);
    }

    /**
     * Unlike the NHRP and VLAN removals, a null list and a missing statement share one message.
     */
    public ConfigModel removeMatchStatement(String className, MatchStatement matchStatement)
            throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        ClassId classId = getClassId(className);
        ImmutableList<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        if (matchStatements != null && matchStatements.contains(matchStatement)) {
            ImmutableMap<ClassId, ImmutableList<MatchStatement>> matchStatementMap;
            // Removing the only statement drops the class key instead of storing an empty list.
            if (matchStatements.size() == 1) {
                matchStatementMap = CollectionUtils.immutableRemove(this.matchStatementMap, classId);
            } else {
                matchStatementMap = CollectionUtils.immutablePut(this.matchStatementMap, classId,
                        CollectionUtils.immutableRemove(matchStatements, matchStatement));
            }
            return replaceMatchStatementMap(matchStatementMap);
        }
        throw new NoSuchObjectException("no such match statement: " + matchStatement);
    }

    /**
     * Also treats an empty list as no statements, though removeMatchStatement never leaves one
     * behind.
     */
    public boolean hasMatchStatements(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        ClassId classId = getClassId(className);
        List<MatchStatement> matchStatements = this.matchStatementMap.get(classId);
        return !(matchStatements == null || matchStatements.isEmpty());
    }

    /**
     * Separate subclasses give policy and class keys distinct types. The compiler rejects a
     * ClassId where a PolicyId key is expected in the maps and tuples above.
     */
    private static class PolicyId extends Id {
    }

    private static class ClassId extends Id {
    }

}
