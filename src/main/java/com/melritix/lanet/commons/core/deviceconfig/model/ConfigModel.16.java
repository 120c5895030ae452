package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigModel implements Serializable {

    private final ImmutableMap<ClassId, String> classIdNameMap;

    private final ImmutableMap<PolicyId, String> policyIdNameMap;

    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

    /**
     * Keyed by (policy, class). A nesting can only be added under a pair that is present here.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;

    /**
     * Each triple is (parent policy, class in that parent, child policy). The set holds no cycles;
     * addNesting enforces that.
     */
    private final ImmutableSet<ImmutableTriple<PolicyId, ClassId, PolicyId>> nestingSet;

    /**
     * Separate types keep class ids and policy ids apart at compile time in the maps and triples.
     */
    private static class ClassId extends Id {}

    private static class PolicyId extends Id {}

    public List<ServicePolicy<?>> getServicePoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<ServicePolicy<?>> servicePolicies = new ImmutableListBuilder<>();
        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            if (entry.getValue().equals(policyId)) {
                // Each result carries the caller's policyName string, not the name stored in
                // policyIdNameMap.
                servicePolicies.add(new ServicePolicy<>(entry.getKey(), policyName));
            }
        }
        return servicePolicies.freeze();
    }

    public List<ServicePolicy<InterfaceServicePort>> getInterfaceServicePoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<ServicePolicy<InterfaceServicePort>> servicePolicies = new ImmutableListBuilder<>();
        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort port = entry.getKey();
            // Ports that are not InterfaceServicePort are skipped even when bound to this policy.
            if (port instanceof InterfaceServicePort && entry.getValue().equals(policyId)) {
                servicePolicies.add(new ServicePolicy<>((InterfaceServicePort) port, policyName));
            }
        }
        return servicePolicies.freeze();
    }

    public boolean isPolicyServicePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        // True when at least one service port is bound to this policy.
        return servicePolicyMap.containsValue(policyId);
    }

    public boolean isPolicyInboundServicePolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            // Only ports with INPUT direction count. A policy attached solely on output ports
            // gives false.
            if (entry.getValue().equals(policyId) && entry.getKey().getInterfaceDirection().equals(InterfaceDirection.INPUT)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNestedAncestor(String policyA, String policyB) throws NoSuchObjectException {
        if (policyA == null) throw new IllegalArgumentException("policyA is null");
        if (policyB == null) throw new IllegalArgumentException("policyB is null");

        PolicyId policyIdA = getPolicyId(policyA);
        PolicyId policyIdB = getPolicyId(policyB);

        return isNestedAncestor(policyIdA, policyIdB);
    }

    // true when A is B itself or B is reachable from A through nestings
    private boolean isNestedAncestor(PolicyId policyIdA, PolicyId policyIdB) {
        if (policyIdA.equals(policyIdB)) return true;

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (nesting.getFirst().equals(policyIdA) && isNestedAncestor(nesting.getThird(), policyIdB)) {
                return true;
            }
        }
        return false;
    }

    public boolean isNestedAncestor(Mapping mapping, String policy) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");
        if (policy == null) throw new IllegalArgumentException("policy is null");

        PolicyId ancestorPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId ancestorClassId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> mappingKey = ImmutablePair.makePair(ancestorPolicyId, ancestorClassId);
        // The mapping is checked before the target policy is resolved, so an unknown mapping is
        // reported first.
        if (!mappingMap.containsKey(mappingKey)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        PolicyId policyId = getPolicyId(policy);

        // Only nestings made under this exact class are followed. The mapping's own policy
        // therefore counts only if reached through such a nesting, unlike the String overload,
        // which returns true for equal policies.
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting: nestingSet) {
            if (nesting.getFirst().equals(ancestorPolicyId) &&
                    nesting.getSecond().equals(ancestorClassId) &&
                    isNestedAncestor(nesting.getThird(), policyId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNestingForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            // A match on either side counts: the policy is a parent or a child in some nesting.
            if (policyId.equals(nesting.getFirst()) || policyId.equals(nesting.getThird())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNestingForParentPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (policyId.equals(nesting.getFirst())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasNestingForChildPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (policyId.equals(nesting.getThird())) return true;
        }
        return false;
    }

    public boolean hasNestingForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");

        PolicyId parentPolicyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // Matches nestings made under this mapping's class only, regardless of the child.
            if (parentPolicyId.equals(nest.getFirst()) && classId.equals(nest.getSecond())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasNestingForClass(String className) throws NoSuchObjectException {
        if (className == null) throw new IllegalArgumentException("className is null");

        ClassId classId = getClassId(className);

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nesting : nestingSet) {
            if (classId.equals(nesting.getSecond())) {
                return true;
            }
        }
        return false;
    }

    /**
     * All three names must resolve, but unlike addNesting the mapping itself is not checked.
     */
    public boolean hasNesting(Nesting nesting) throws NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        return nestingSet.contains(ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId));
    }

    public ConfigModel addNesting(Nesting nesting) throws IllegalModelException, NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        // A nesting hangs off a mapping, so the (parent policy, class) pair must already be in
        // mappingMap. The checks run in this order: missing mapping, then duplicate, then cycle.
        if (!mappingMap.containsKey(ImmutablePair.makePair(parentPolicyId, classId))) {
            throw new IllegalModelException("class not mapped in policy, can't add nesting: " + nesting);
        }

        ImmutableTriple<PolicyId, ClassId, PolicyId> nest = ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId);
        if (nestingSet.contains(nest)) {
            throw new IllegalModelException("nesting already exists: " + nesting);
        }
        // The child is tested as an ancestor of the parent, so this also rejects a policy nested
        // in itself, because isNestedAncestor returns true when both ids are equal. This check
        // keeps nestingSet acyclic, and the recursive and worklist walks below rely on that to
        // finish.
        if (isNestedAncestor(childPolicyId, parentPolicyId)) {
            throw new IllegalModelException("cyclic nesting while adding: " + nesting);
        }

        // nestingSet is final, so the added nesting reaches callers only through the returned
        // model. Callers must keep using that result.
        return replaceNestingSet(CollectionUtils.immutableAdd(nestingSet, nest));
    }

    /**
     * Removing an edge cannot create a cycle, so no cycle check is needed. Nestings below the
     * child are left in place.
     */
    public ConfigModel removeNesting(Nesting nesting) throws NoSuchObjectException {
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        PolicyId parentPolicyId = getPolicyId(nesting.getParentPolicyName());
        ClassId classId = getClassId(nesting.getClassName());
        PolicyId childPolicyId = getPolicyId(nesting.getChildPolicyName());

        ImmutableTriple<PolicyId, ClassId, PolicyId> nest = ImmutableTriple.makeTriple(parentPolicyId, classId, childPolicyId);
        if (!nestingSet.contains(nest)) {
            throw new NoSuchObjectException("no such nesting: " + nesting);
        }

        return replaceNestingSet(CollectionUtils.immutableRemove(nestingSet, nest));
    }

    public List<Nesting> getNestings() {
        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            String parentPolicy = policyIdNameMap.get(nest.getFirst());
            String className = classIdNameMap.get(nest.getSecond());
            String childPolicy = policyIdNameMap.get(nest.getThird());
            nestings.add(new Nesting(parentPolicy, className, childPolicy));
        }
        return nestings.freeze();
    }

    /**
     * Walks upward through parents. Example: with nestings A->B, C->B and B->D, the roots of D are
     * A and C. A policy that is never a child is its own root. Result order follows HashSet
     * iteration and is unspecified.
     */
    public List<String> getNestedRootPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> processed = new HashSet<>();
        Set<PolicyId> roots = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            // processed stops a policy reachable through several children from being expanded or
            // added twice.
            if (!processed.contains(policyId)) {
                processed.add(policyId);
                boolean root = true;
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getThird())) {
                        root = false;
                        remaining.add(nest.getFirst());
                    }
                }
                if (root) {
                    roots.add(policyId);
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(roots.size());
        for (PolicyId policyId : roots) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The start policy is always included. Example: with A->B->C, the ancestors of C are C, B and
     * A. Order is unspecified.
     */
    public List<String> getNestedAncestorPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> ancestors = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!ancestors.contains(policyId)) {
                ancestors.add(policyId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getThird())) {
                        remaining.add(nest.getFirst());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(ancestors.size());
        for (PolicyId policyId : ancestors) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * Returns the (parent, class) mappings on every upward path. The start policy contributes no
     * mapping of its own, so a policy that is never nested gives an empty list.
     */
    public List<Mapping> getNestedAncestorMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        ImmutableSetBuilder<Mapping> ancestors = new ImmutableSetBuilder<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        // Unlike the other walks, this loop keeps no processed set. Duplicate mappings collapse in
        // the set builder, but a policy reached along two paths is walked twice. It ends only
        // because nestings are acyclic.
        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                if (policyId.equals(nest.getThird())) {
                    ancestors.add(new Mapping(policyIdNameMap.get(nest.getFirst()), classIdNameMap.get(nest.getSecond())));
                    remaining.add(nest.getFirst());
                }
            }
        }
        return CollectionUtils.toImmutableList(ancestors.freeze());
    }

    /**
     * Mirror of the root walk, going downward. A policy with no child nestings is returned as its
     * own leaf.
     */
    public List<String> getNestedLeafPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> processed = new HashSet<>();
        Set<PolicyId> leaves = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!processed.contains(policyId)) {
                processed.add(policyId);
                boolean leaf = true;
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getFirst())) {
                        leaf = false;
                        remaining.add(nest.getThird());
                    }
                }
                if (leaf) {
                    leaves.add(policyId);
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(leaves.size());
        for (PolicyId policyId : leaves) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The start policy is always included, so the result is never empty for a known policy.
     */
    public List<String> getNestedDescendantPoliciesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        Set<PolicyId> descendants = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();
        remaining.add(getPolicyId(policyName));

        while (!remaining.isEmpty()) {
            PolicyId policyId = remaining.remove(remaining.size() - 1);
            if (!descendants.contains(policyId)) {
                descendants.add(policyId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (policyId.equals(nest.getFirst())) {
                        remaining.add(nest.getThird());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(descendants.size());
        for (PolicyId policyId : descendants) {
            policies.add(policyIdNameMap.get(policyId));
        }
        return policies.freeze();
    }

    /**
     * The seeds are only the children nested under this mapping's class. The mapping's own policy
     * is not added, and a mapping without nestings gives an empty list.
     */
    public List<String> getNestedDescendantPoliciesForMapping(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) throw new IllegalArgumentException("mapping is null");

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());

        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        if (!mappingMap.containsKey(key)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        Set<PolicyId> descendants = new HashSet<>();
        List<PolicyId> remaining = new ArrayList<>();

        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (nest.getFirst().equals(policyId) && nest.getSecond().equals(classId)) {
                remaining.add(nest.getThird());
            }
        }

        while (!remaining.isEmpty()) {
            PolicyId polId = remaining.remove(remaining.size() - 1);
            if (!descendants.contains(polId)) {
                descendants.add(polId);
                for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
                    if (polId.equals(nest.getFirst())) {
                        remaining.add(nest.getThird());
                    }
                }
            }
        }
        ImmutableListBuilder<String> policies = new ImmutableListBuilder<>(descendants.size());
        for (PolicyId polId : descendants) {
            policies.add(policyIdNameMap.get(polId));
        }
        return policies.freeze();
    }

    public List<String> getNestingParentPolicyNames() {
        // The set builder folds a parent with several nestings into one name.
        ImmutableSetBuilder<String> parents = new ImmutableSetBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            parents.add(policyIdNameMap.get(nest.getFirst()));
        }
        return CollectionUtils.toImmutableList(parents.freeze());
    }

    public List<String> getNestingChildPolicyNames() {
        // The set builder folds a child nested in several places into one name.
        ImmutableSetBuilder<String> children = new ImmutableSetBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            children.add(policyIdNameMap.get(nest.getThird()));
        }

        return CollectionUtils.toImmutableList(children.freeze());
    }

    public List<Nesting> getNestingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) throw new IllegalArgumentException("policyName is null");

        PolicyId policyId = getPolicyId(policyName);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // A nesting matches when the policy is its parent or its child. A self-nesting cannot
            // exist, so no nesting is listed twice.
            if (policyId.equals(nest.getFirst()) || policyId.equals(nest.getThird())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String className = classIdNameMap.get(nest.getSecond());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForParent(String parentPolicy) throws NoSuchObjectException {
        if (parentPolicy == null) throw new IllegalArgumentException("parentPolicy is null");

        PolicyId parentPolicyId = getPolicyId(parentPolicy);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            // The returned nestings reuse the caller's parentPolicy string rather than the name
            // stored in policyIdNameMap.
            if (parentPolicyId.equals(nest.getFirst())) {
                String className = classIdNameMap.get(nest.getSecond());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForClass(String className) throws NoSuchObjectException {
        if (className == null) throw new IllegalArgumentException("className is null");

        ClassId classId = getClassId(className);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (classId.equals(nest.getSecond())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String childPolicy = policyIdNameMap.get(nest.getThird());
                // The caller's className string is used in each returned nesting.
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

    public List<Nesting> getNestingsForChild(String childPolicy) throws NoSuchObjectException {
        if (childPolicy == null) throw new IllegalArgumentException("childPolicy is null");

        PolicyId childPolicyId = getPolicyId(childPolicy);

        ImmutableListBuilder<Nesting> nestings = new ImmutableListBuilder<>(nestingSet.size());
        for (ImmutableTriple<PolicyId, ClassId, PolicyId> nest : nestingSet) {
            if (childPolicyId.equals(nest.getThird())) {
                String parentPolicy = policyIdNameMap.get(nest.getFirst());
                String className = classIdNameMap.get(nest.getSecond());
                // The caller's childPolicy string is used in each returned nesting.
                nestings.add(new Nesting(parentPolicy, className, childPolicy));
            }
        }
        return nestings.freeze();
    }

}
