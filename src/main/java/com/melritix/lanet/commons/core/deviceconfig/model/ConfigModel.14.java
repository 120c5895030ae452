package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * Immutable model: every mutator returns a new ConfigModel and leaves this one untouched, so an
 * exception partway through a multi-step edit never leaves a half-changed model. Mappings are
 * keyed by ClassId and PolicyId, not by name, so a rename only rewrites the name maps and every
 * mapping still points at the same entry.
 */
public class ConfigModel implements Serializable {

    /**
     * Name maps and id maps must stay inverse to each other and share their keys with policyMap or
     * classMap. Every add, remove and rename below updates all three together.
     */
    private final ImmutableMap<String, Interface> interfaceMap;
    private final ImmutableSet<InterfaceRelation> interfaceRelationSet;

    private final ImmutableMap<String, ClassId> classNameIdMap;
    private final ImmutableMap<ClassId, String> classIdNameMap;
    private final ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap;

    private final ImmutableMap<String, PolicyId> policyNameIdMap;
    private final ImmutableMap<PolicyId, String> policyIdNameMap;
    private final ImmutableMap<PolicyId, Policy> policyMap;

    /**
     * Holds one entry per (policy, class) pair, and policyToClassListMap holds the same pairs in
     * order. insertMapping updates both maps, while moveMapping changes only the order, so the key
     * sets stay in step.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;
    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

    // Utility classes

    private static class ClassId extends Id { }
    private static class PolicyId extends Id { }

    // Interface methods

    public ConfigModel addInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException, IllegalModelException {
        if (relation == null) {
            throw new IllegalArgumentException("relation is null");
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName1())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName1());
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName2())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName2());
        }
        // An existing relation is rejected explicitly, because adding it to the set again would
        // otherwise pass silently as a no-op.
        if (interfaceRelationSet.contains(relation)) {
            throw new IllegalModelException("duplicate interface relation: " + relation);
        }
        // The local variable shadows the field, so the field is read through this.
        ImmutableSet<InterfaceRelation> interfaceRelationSet = CollectionUtils.immutableAdd(this.interfaceRelationSet, relation);
        return replaceInterfaceRelationSet(interfaceRelationSet);
    }

    public ConfigModel removeInterfaceRelation(InterfaceRelation relation) throws NoSuchObjectException {
        if (relation == null) {
            throw new IllegalArgumentException("relation is null");
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName1())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName1());
        }
        if (!interfaceMap.containsKey(relation.getInterfaceName2())) {
            throw new NoSuchObjectException("no such interface: " + relation.getInterfaceName2());
        }
        if (!interfaceRelationSet.contains(relation)) {
            throw new NoSuchObjectException("no such interface relation: " + relation);
        }
        ImmutableSet<InterfaceRelation> interfaceRelationSet = CollectionUtils.immutableRemove(this.interfaceRelationSet, relation);
        return replaceInterfaceRelationSet(interfaceRelationSet);
    }

    // Accessors for policies

    public List<String> getPolicyNames() {
        return CollectionUtils.toImmutableList(policyNameIdMap.keySet());
    }

    public List<Policy> getPolicies() {
        return CollectionUtils.toImmutableList(policyMap.values());
    }

    public boolean hasPolicy(String name) {
        // A null name throws instead of returning false.
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return policyNameIdMap.containsKey(name);
    }

    public Policy getPolicy(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return policyMap.get(getPolicyId(name));
    }

    public PolicyModel getPolicyModel(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // Throws NoSuchObjectException if the policy does not exist
        getPolicyId(name);
        return new PolicyModel(name, this);
    }

    // Mutators for policies

    public ConfigModel addPolicy(Policy policy) throws IllegalModelException {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        String name = policy.getName();
        if (policyNameIdMap.containsKey(name)) {
            throw new IllegalModelException("duplicate policy: " + name);
        }
        // Each add creates a new id, so a name that was removed and added again gets a different
        // id than before.
        PolicyId policyId = new PolicyId();
        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutablePut(this.policyNameIdMap, name, policyId);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutablePut(this.policyIdNameMap, policyId, name);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel replacePolicy(Policy policy) throws NoSuchObjectException {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }

        // Note: you cannot rename a policy with this method

        PolicyId policyId = getPolicyId(policy.getName());
        // Only the Policy object is swapped. The id and both name maps stay the same, so mappings
        // keep pointing at it.
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel removePolicy(String name) throws NoSuchObjectException, IllegalModelException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // The lookup comes first so that an unknown name throws NoSuchObjectException before any
        // of the dependency checks run.
        PolicyId policyId = getPolicyId(name);

        // Removal is refused while anything still refers to the policy, so no mapping or nesting
        // is left pointing at a missing id. The checks run in this order, so a policy failing
        // several of them reports the service-policy error.
        if (isPolicyServicePolicy(name)) {
            throw new IllegalModelException("can't remove policy which is a service policy");
        }

        if (hasNestingForPolicy(name)) {
            throw new IllegalModelException("can't remove policy which is in a nested relation");
        }

        if (hasMappingForPolicy(name)) {
            throw new IllegalModelException("can't remove policy which contains classes");
        }

        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutableRemove(this.policyNameIdMap, name);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutableRemove(this.policyIdNameMap, policyId);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutableRemove(this.policyMap, policyId);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel setPolicyName(String oldName, String newName) throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }

        // The lookup runs before the equality check, so renaming a missing policy to its own name
        // still throws.
        PolicyId policyId = getPolicyId(oldName);

        if (oldName.equals(newName)) {
            return this;
        }

        if (policyNameIdMap.containsKey(newName)) {
            throw new IllegalModelException("duplicate policy name: " + newName);
        }

        // Keeps the stored policy's own name equal to its key in policyNameIdMap.
        // getPolicy(newName) would otherwise return a policy reporting the old name.
        Policy policy = policyMap.get(policyId).setName(newName);

        // Moves the entry from oldName to newName and keeps the same PolicyId, so mappings and
        // nestings keyed by that id need no change.
        ImmutableMap<String, PolicyId> policyNameIdMap = CollectionUtils.immutableMove(this.policyNameIdMap, oldName, newName);
        ImmutableMap<PolicyId, String> policyIdNameMap = CollectionUtils.immutablePut(this.policyIdNameMap, policyId, newName);
        ImmutableMap<PolicyId, Policy> policyMap = CollectionUtils.immutablePut(this.policyMap, policyId, policy);
        return replacePolicyMaps(policyNameIdMap, policyIdNameMap, policyMap);
    }

    public ConfigModel copyPolicyShallow(String sourcePolicyName, String destPolicyName) throws IllegalModelException, NoSuchObjectException {
        if (sourcePolicyName == null) {
            throw new IllegalArgumentException("sourcePolicyName is null");
        }
        if (destPolicyName == null) {
            throw new IllegalArgumentException("destPolicyName is null");
        }

        // An unknown source name raises IllegalArgumentException here, not the
        // NoSuchObjectException the lookup methods throw.
        if (!hasPolicy(sourcePolicyName)) {
            throw new IllegalArgumentException("no such policy: " + sourcePolicyName);
        }
        Policy oldPolicy = getPolicy(sourcePolicyName);

        Policy newPolicy = oldPolicy.setName(destPolicyName);
        newPolicy = newPolicy.setPolicyType(oldPolicy.getType());

        ConfigModel model = this;
        // The destination policy is added first because addMapping resolves the mapping's policy
        // name to an id. If destPolicyName is already taken, this throws before anything is
        // copied.
        model = model.addPolicy(newPolicy);

        // Mappings are read from this source model. addMapping appends, so the copy keeps the
        // order returned here.
        List<Mapping> oldMappings = getMappingsForPolicy(sourcePolicyName);
        for (Mapping oldMapping : oldMappings) {
            Mapping newMapping = oldMapping.setPolicyName(destPolicyName);
            model = model.addMapping(newMapping);

            for (Marking marking : model.getMarkings(oldMapping)) {
                model = model.addMarking(newMapping, marking);
            }
            for (Queueing q : getQueueings(oldMapping)) {
                model = model.addQueueing(newMapping, q);
            }

            model = model.setPolicing(newMapping, getPolicing(oldMapping));
            model = model.setShaping(newMapping, getShaping(oldMapping));
            model = model.setRandomDetect(newMapping, getRandomDetect(oldMapping));
            model = model.setCompressionHeaderIp(newMapping, getCompressionHeaderIp(oldMapping));
            model = model.setDrop(newMapping, getDrop(oldMapping));
            // Dbl is constructed from its mapping, so a new one is built for newMapping instead of
            // reusing the old instance.
            if (model.getDbl(oldMapping) != null) {
                model = model.setDbl(newMapping, new Dbl(newMapping));
            }

            for (UnknownFeature feature : getUnknownFeatures(oldMapping)) {
                model = model.addUnknownFeature(newMapping, feature);
            }
        }

        // Only nestings where the source is the parent are copied, with the child names unchanged.
        // Source and copy therefore nest the same child policies, and no child policy is
        // duplicated.
        List<Nesting> oldNestings = getNestingsForParent(sourcePolicyName);
        for (Nesting oldNesting : oldNestings) {
            Nesting newNesting = oldNesting.setParentPolicyName(destPolicyName);
            model = model.addNesting(newNesting);
        }

        return model;
    }

    // Accessors for classes

    public List<String> getClassNames() {
        return CollectionUtils.toImmutableList(classNameIdMap.keySet());
    }

    public List<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> getClasses() {
        return CollectionUtils.toImmutableList(classMap.values());
    }

    public boolean hasClass(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return classNameIdMap.containsKey(name);
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClass(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        return classMap.get(getClassId(name));
    }

    public ClassModel getClassModel(String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classMap.get(getClassId(name));
        List<MatchStatement> matchStatements = getMatchStatements(name);
        return new ClassModel(clazz, matchStatements);
    }

    // Mutators for classes

    public ConfigModel addClass(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) throws IllegalModelException {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        String name = clazz.getName();
        if (classNameIdMap.containsKey(name)) {
            throw new IllegalModelException("duplicate class: " + name);
        }
        ClassId classId = new ClassId();
        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutablePut(this.classNameIdMap, name, classId);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutablePut(this.classIdNameMap, classId, name);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel replaceClass(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) throws NoSuchObjectException {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }

        // Note: you cannot rename a class with this method

        ClassId classId = getClassId(clazz.getName());
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel removeClass(String name) throws NoSuchObjectException, IllegalModelException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        // The lookup comes first so an unknown class throws NoSuchObjectException. After that, the
        // class must have no nesting, mapping or match statements before it is dropped.
        ClassId classId = getClassId(name);

        if (hasNestingForClass(name)) {
            throw new IllegalModelException("can't remove class while it is nested");
        }
        if (hasMappingForClass(name)) {
            throw new IllegalModelException("can't remove class while it is mapped to a policy");
        }
        if (hasMatchStatements(name)) {
            throw new IllegalModelException("can't remove class while it has match statements");
        }

        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutableRemove(this.classNameIdMap, name);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutableRemove(this.classIdNameMap, classId);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutableRemove(this.classMap, classId);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel setClassName(String oldName, String newName) throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        ClassId classId = getClassId(oldName);

        if (oldName.equals(newName)) {
            return this;
        }

        if (classNameIdMap.containsKey(newName)) {
            throw new IllegalModelException("duplicate class name: " + newName);
        }
        // Same reason as for policies: the stored class's name must match its new key in
        // classNameIdMap.
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classMap.get(classId).setName(newName);

        ImmutableMap<String, ClassId> classNameIdMap = CollectionUtils.immutableMove(this.classNameIdMap, oldName, newName);
        ImmutableMap<ClassId, String> classIdNameMap = CollectionUtils.immutablePut(this.classIdNameMap, classId, newName);
        ImmutableMap<ClassId, com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classMap = CollectionUtils.immutablePut(this.classMap, classId, clazz);
        return replaceClassMaps(classNameIdMap, classIdNameMap, classMap);
    }

    public ConfigModel copyClass(String sourceClassName, String destClassName) throws IllegalModelException, NoSuchObjectException {
        if (sourceClassName == null) {
            throw new IllegalArgumentException("sourceClassName is null");
        }
        if (destClassName == null) {
            throw new IllegalArgumentException("destClassName is null");
        }

        if (!hasClass(sourceClassName)) {
            throw new IllegalArgumentException("no such class: " + sourceClassName);
        }
        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class oldClass = getClass(sourceClassName);

        com.melritix.lanet.commons.core.deviceconfig.model.entity.Class newClass = oldClass.setName(destClassName);
        newClass = newClass.setClassType(oldClass.getType());

        ConfigModel model = this;
        // Copies the class and its match statements only. Mappings and nestings that use the
        // source class are not copied.
        model = model.addClass(newClass);

        List<MatchStatement> oldMatches = getMatchStatements(sourceClassName);
        for (MatchStatement match : oldMatches) {
            model = model.addMatchStatement(destClassName, match);
        }

        return model;
    }

    // Accessors for class models

    public List<ClassModel> getClassModels() {
        Collection<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classes = classMap.values();
        // Returns a shared empty list instead of building one when there are no classes.
        if (classes.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        // The builder is presized to the class count, since exactly one ClassModel is built for
        // each class.
        ImmutableListBuilder<ClassModel> models = new ImmutableListBuilder<ClassModel>(classes.size());
        for (com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz : classes) {
            models.add(new ClassModel(clazz, getMatchStatements(clazz.getName())));
        }
        return models.freeze();
    }

    // Mutators for mappings

    public ConfigModel addMapping(Mapping mapping) throws IllegalModelException, NoSuchObjectException {
        // Appending means inserting at the current list size, which is 0 for a policy that has no
        // mappings yet.
        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        List<ClassId> classIds = policyToClassListMap.get(policyId);
        int index = ((classIds == null) ? 0 : classIds.size());
        return insertMapping(index, mapping);
    }

    public ConfigModel insertMapping(int index, Mapping mapping) throws IndexOutOfBoundsException, IllegalModelException, NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        // Both names must already exist, or NoSuchObjectException is thrown before anything is
        // changed.
        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        // Create new mapping for policyToClassListMap, MappingDetailMap maps

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        // Allows at most one mapping per (policy, class) pair, so a class appears at most once in
        // a policy's list. moveMapping's indexOf relies on that.
        if (mappingMap.containsKey(key)) {
            throw new IllegalModelException("duplicate mapping: " + mapping);
        }

        ImmutableList<ClassId> classList = policyToClassListMap.get(policyId);
        // The first mapping for a policy has no list yet, so an empty one is used. Only index 0 is
        // then valid.
        if (classList == null) {
            classList = CollectionUtils.emptyImmutableList();
        }
        // Throws IndexOutOfBoundsException if index is invalid
        classList = CollectionUtils.immutableAdd(classList, index, classId);

        // Update maps
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        // Each new mapping starts with a new MappingDetail. Markings, queueing and other features
        // are added to it afterwards.
        ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap = CollectionUtils.immutablePut(this.mappingMap, key, new MappingDetail());
        // Chained so the second replace runs on the model returned by the first. Calling both on
        // this would drop one of the two updates.
        return replacePolicyToClassListMap(policyToClassListMap)
            .replaceMappingMap(mappingMap);
    }

    public ConfigModel moveMapping(int index, Mapping mapping) throws IndexOutOfBoundsException, NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        ImmutableList<ClassId> classList = policyToClassListMap.get(policyId);
        // Cannot be -1 here, because the mappingMap check above implies classId is in this
        // policy's list, as long as both maps are updated together.
        int fromIndex = classList.indexOf(classId);
        // Throws IndexOutOfBoundsException if index is invalid
        classList = CollectionUtils.immutableMove(classList, fromIndex, index);

        // Update maps
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        // mappingMap is left as is because moving changes only the order, not which (policy,
        // class) pairs exist.
        return replacePolicyToClassListMap(policyToClassListMap);
    }

    // Accessors for mappings

    public boolean hasMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        return mappingMap.containsKey(key);
    }

    public int indexOfMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        List<ClassId> classIds = policyToClassListMap.get(policyId);
        if (classIds != null) {
            for (int i = 0; i < classIds.size(); i++) {
                if (classIds.get(i).equals(classId)) {
                    return i;
                }
            }
        }
        // Throws instead of returning -1, so callers never get a negative index. This covers a
        // policy with no list and a class that is not in it.
        throw new NoSuchObjectException("no such mapping: " + mapping);
    }

    public boolean hasMappingForClass(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }

        ClassId classId = getClassId(className);
        // Scans every mapping key, so the cost grows with the total number of mappings, not with
        // the mappings of this class.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getSecond().equals(classId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasMappingForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        // Scans every mapping key, the same as hasMappingForClass.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getFirst().equals(policyId)) {
                return true;
            }
        }
        return false;
    }

    public List<Mapping> getMappings() {
        // The result is grouped by policy, and each group is in that policy's mapping order.
        List<String> policyNames = getPolicyNamesWithMappings();
        if (policyNames.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>();
        for (String policyName : policyNames) {
            mappings.addAll(getMappingsForPolicy(policyName));
        }
        return mappings.freeze();
    }

    public int getMappingCountForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classes = policyToClassListMap.get(policyId);
        // A policy that exists but has no mappings yet has no list, so it counts as 0.
        return (classes == null ? 0 : classes.size());
    }

}
