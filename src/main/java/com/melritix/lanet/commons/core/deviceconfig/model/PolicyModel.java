package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.ImmutableSortedSet;
import com.melritix.commons.collection.ImmutableSortedSetBuilder;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A deep model of a particular policy. It is an immutable model of the policy with
 * the given name within the given configuration model. A PolicyModel includes in its
 * scope just those subentities that are reachable from the named policy.
 */
@Immutable
public final class PolicyModel implements Serializable {

    /**
     * Names drawn from 26 letters over 12 positions allow 26^12 (about 9.5e16) combinations, so a
     * generated name rarely collides with an existing one.
     */
    private static final String RANDOM_POLICY_NAME_CHARS = "abcdefghijklmnopqrstuvwxyz";
    private static final int RANDOM_POLICY_NAME_LENGTH = 12;

    private final String policyName;
    private final ConfigModel configModel;

    // Calculate these fields once; they remain the same for any particular policy model.
    private final ImmutableSortedSet<String> policyNames;
    private final ImmutableSortedSet<String> classNames;
    private final ImmutableList<Mapping> mappings;
    private final ImmutableSortedSet<Nesting> nestings;
    private final ImmutableSortedSet<String> aclIds;
    private final ImmutableSortedSet<String> nbarProtocolNames;
    private final ImmutableSet<String> associatedTimeRangeNames;

    /**
     * Creates a deep model of the policy with the given name in the given config model.
     * The policy must exist within the config model. The policy model shares structure
     * with the config model.
     *
     * @param policyName A policy name. This must be a policy present in configModel.
     * @param configModel A config model.
     * @throws IllegalArgumentException if policyName is null, if configModel is null,
     *         or if configModel contains no policy named policyName.
     */
    public PolicyModel(final String policyName, final ConfigModel configModel) {
        // All three preconditions are checked before any field is set, so a rejected call builds
        // nothing.
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }
        if (!configModel.hasPolicy(policyName)) {
            throw new IllegalArgumentException("no policy in config model named " + policyName);
        }
        this.policyName = policyName;
        this.configModel = configModel;
        final ImmutableSortedSetBuilder<String> policyNames = new ImmutableSortedSetBuilder<String>();
        final ImmutableSortedSetBuilder<String> classNames = new ImmutableSortedSetBuilder<String>();
        final ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>();
        // Orders nestings by parent policy, then class, then child policy. Two nestings equal on
        // all three names collapse into one entry.
        final ImmutableSortedSetBuilder<Nesting> nestings = new ImmutableSortedSetBuilder<Nesting>(new Comparator<Nesting>() {
            @Override
            public int compare(final Nesting n1, final Nesting n2) {
                int result = n1.getParentPolicyName().compareTo(n2.getParentPolicyName());
                if (result == 0) result = n1.getClassName().compareTo(n2.getClassName());
                if (result == 0) result = n1.getChildPolicyName().compareTo(n2.getChildPolicyName());
                return result;
            }
        });
        final ImmutableSortedSetBuilder<String> aclIds = new ImmutableSortedSetBuilder<>();
        final ImmutableSortedSetBuilder<String> nbarProtocolNames = new ImmutableSortedSetBuilder<String>();

        // Discover the policies, classes, and mappings implicated by this policy model.
        final List<String> policiesToProcess = new ArrayList<String>();
        policiesToProcess.add(policyName);
        // Depth-first walk using the list as a stack. Children pushed last are popped first, so
        // mappings are collected in that order rather than sorted.
        while (!policiesToProcess.isEmpty()) { // Process nested policies.
            final String policy = policiesToProcess.remove(policiesToProcess.size() - 1);
            // Skips a policy that has already been visited. A child nested under several parents
            // is processed once, and cyclic nestings cannot loop forever.
            if (!policyNames.contains(policy)) {
                policyNames.add(policy);
                // Track mappings and all referenced class names.
                for (final Mapping mapping : configModel.getMappingsForPolicy(policy)) {
                    mappings.add(mapping);
                    classNames.add(mapping.getClassName());
                }
                // Find child policies and add them to the policiesToProcess list
                for (final Nesting nesting : configModel.getNestingsForParent(policy)) {
                    // Every nesting from a visited parent is kept even when its child was already
                    // visited, so the nesting set records every edge.
                    nestings.add(nesting);
                    policiesToProcess.add(nesting.getChildPolicyName());
                }
            }
        }

        // Discover acls and nbar protocols used by match statements.
        for (final String className : classNames) {
            for (final MatchStatement match : configModel.getMatchStatements(className)) {
                if (match instanceof ProtocolMatch) {
                    final String protocolName = ((ProtocolMatch)match).getProtocolName();
                    // Only protocol names the config model actually defines are recorded; unknown
                    // names are dropped without error.
                    if (configModel.hasNbarProtocol(protocolName)) { nbarProtocolNames.add(protocolName); }
                } else if (match instanceof Nbar2ProtocolMatch) {
                    final String protocolName = ((Nbar2ProtocolMatch)match).getProtocolName();
                    if (configModel.hasNbarProtocol(protocolName)) { nbarProtocolNames.add(protocolName); }
                } else if (match instanceof AccessGroupNameMatch) {
                    final String aclName = ((AccessGroupNameMatch)match).getAclName();
                    // ACL names not defined in the config model are dropped, just like unknown
                    // protocols.
                    if (configModel.hasAcl(aclName)) { aclIds.add(aclName); }
                } else if (match instanceof AccessGroupNumberMatch) {
                    // ACL ids are strings, so a numbered ACL is looked up by its decimal text. For
                    // example, number 101 becomes "101".
                    final String aclNumber = String.valueOf(((AccessGroupNumberMatch)match).getAclNumber());
                    if (configModel.hasAcl(aclNumber)) { aclIds.add(aclNumber); }
                }
            }
        }
        // The sets are frozen before the time range scan because that loop reads this.aclIds.
        this.policyNames = policyNames.freeze();
        this.classNames = classNames.freeze();
        this.mappings = mappings.freeze();
        this.nestings = nestings.freeze();
        this.aclIds = aclIds.freeze();
        this.nbarProtocolNames = nbarProtocolNames.freeze();

        // Discover the time range definitions associated with all of the ACLs associated with the policy model.
        ImmutableSetBuilder<String> associatedTimeRanges = new ImmutableSetBuilder<>();
        // Go through the ACLs referenced by this policy.
        for (final String aclId : this.aclIds) {
            // Look at each command within each ACL for a parsed rule with a time range.
            final AclModel aclModel = configModel.getAclModel(aclId);
            // An ACL without a model is skipped rather than failing construction.
            if (aclModel != null) {
                for (AclCommand command : aclModel.getAclCommands()) {
                    if (command instanceof AclRule) {
                        AclRule rule = (AclRule)command;
                        String associatedTimeRangeName = rule.getAssociatedTimeRangeName();
                        // Rules without a time range return null here and contribute nothing.
                        if (associatedTimeRangeName != null) {
                            associatedTimeRanges.add(associatedTimeRangeName);
                        }
                    }
                }
            }
        }
        // Only names are kept. Definitions are resolved on each request, and names with no
        // definition are dropped there.
        associatedTimeRangeNames = associatedTimeRanges.freeze();
    }

    /**
     * Converts this policy model into a configuration model that includes all and only
     * the policies, classes, mappings, nestings, protocols, and acls reachable from this
     * policy model. The generated config model may share structure with this policy model.
     *
     * @return The generated config model.
     */
    public ConfigModel toConfigModel() {
        // ConfigModel additions return a new model each time, so every result must be reassigned;
        // dropping an assignment silently loses that change.
        ConfigModel model = new ConfigModel();
        // Classes and their match statements go in first, then policies with their mappings and
        // mapping features, then nestings, protocols and ACLs with their commands.
        for (final ClassModel classModel : getClassModels()) {
            // Fully qualified because this entity class shares its simple name with
            // java.lang.Class.
            final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classModel.getClazz();
            model = model.addClass(clazz);
            for (final MatchStatement match : classModel.getMatchStatements()) {
                model = model.addMatchStatement(clazz.getName(), match);
            }
        }
        for (final Policy policy : getPolicies()) {
            model = model.addPolicy(policy);
            for (final MappingModel mappingModel : getMappingModelsForPolicy(policy.getName())) {
                final Mapping mapping = mappingModel.getMapping();
                model = model.addMapping(mapping);
                for (final Marking marking : mappingModel.getMarkings()) model = model.addMarking(mapping, marking);
                for (final Queueing queueing : mappingModel.getQueueings()) model = model.addQueueing(mapping, queueing);
                model = model.setPolicing(mapping, mappingModel.getPolicing());
                model = model.setShaping(mapping, mappingModel.getShaping());
                model = model.setRandomDetect(mapping, mappingModel.getRandomDetect());
                model = model.setCompressionHeaderIp(mapping, mappingModel.getCompressionHeaderIp());
                model = model.setDrop(mapping, mappingModel.getDrop());
                for (final UnknownFeature unknownFeature : mappingModel.getUnknownFeatures()) {
                    model = model.addUnknownFeature(mapping, unknownFeature);
                }
            }
        }
        for (final Nesting nesting : getNestings()) model = model.addNesting(nesting);
        for (final NbarProtocol protocol : getNbarProtocols()) model = model.addNbarProtocol(protocol);
        for (final AclModel aclModel : getAclModels()) {
            final Acl acl = aclModel.getAcl();
            final String aclId = acl.getId();
            model = model.addAcl(acl);
            for (final AclCommand command : aclModel.getAclCommands()) model = model.addAclCommand(aclId, command);
        }
        return model;
    }


    // POLICY MODEL

    public String getPolicyName() {
        return policyName;
    }

    /**
     * Sets the name of the named policy in this model's scope. If this model itself
     * represents the named policy, the returned model maintains that association
     * even if the policy name has been changed.
     */
    public PolicyModel setPolicyName(final String newName) throws IllegalModelException {
        // Passing the current root name as the old name keeps the returned model rooted at the
        // renamed policy.
        return setPolicyName(policyName, newName);
    }


    // POLICIES

    public Policy getPolicy() {
        // The root policy always exists because the constructor rejected names the config model
        // lacks.
        return configModel.getPolicy(policyName);
    }

    /**
     * @return A new list of the policies within this model's scope.
     *         The list is not backed by this model.
     */
    public List<Policy> getPolicies() {
        final List<Policy> policies = new ArrayList<>(policyNames.size());
        for (final String name : policyNames) {
            policies.add(configModel.getPolicy(name));
        }
        return Collections.unmodifiableList(policies);
    }

    /**
     * @return A list of the names of the policies within this model's scope.
     *         The list is not backed by this model.
     */
    public List<String> getPolicyNames() {
        // The sorted set is copied, so names come back in natural order and later changes to the
        // returned list are impossible.
        return Collections.unmodifiableList(new ArrayList<String>(policyNames));
    }

    public PolicyModel setPolicyName(final String oldName, final String newName)
    throws NoSuchObjectException, IllegalModelException {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        // Renaming to the same name is a no-op and returns this same instance.
        if (oldName.equals(newName)) return this;
        // Renaming onto a name already in scope would merge two policies of this model, so it is
        // rejected rather than resolved with a spare name.
        if (policyNames.contains(newName)) {
            throw new IllegalModelException("duplicate policy name: " + newName);
        }
        // If the new policy name is already in use outside this model's scope,
        // we must assign a spare name to the existing policy.
        ConfigModel configModel = this.configModel;
        // The new name is free inside this scope but taken by a policy outside it. That outside
        // policy is first renamed to a random unused name so the rename below can proceed. The
        // returned model's config model therefore differs from this one outside the scope as well.
        if (configModel.hasPolicy(newName)) {
            final String spareName = generateUnusedPolicyName(configModel);
            configModel = configModel.setPolicyName(newName, spareName);
        }
        configModel = configModel.setPolicyName(oldName, newName);
        String policyName = this.policyName;
        // The root name follows the rename only when the root itself was renamed. Renaming a
        // nested policy keeps the same root.
        if (policyName.equals(oldName)) policyName = newName;
        // Builds a fresh model so that every derived set is recomputed against the renamed config
        // model.
        return new PolicyModel(policyName, configModel);
    }

    private static String generateUnusedPolicyName(final ConfigModel configModel) {
        final Random rand = new Random();
        // Retries until it finds a name absent from the config model. There is no cap on attempts,
        // but collisions are unlikely given the size of the name space.
        while (true) {
            final char[] chars = new char[RANDOM_POLICY_NAME_LENGTH];
            for (int i = 0; i < chars.length; i++) {
                // The mask clears the sign bit so the remainder is never negative. For example,
                // nextInt() returning -5 gives 2147483643, and 2147483643 % 26 = 19. Without the
                // mask, -5 % 26 = -5 and charAt would throw.
                final int index = (rand.nextInt() & Integer.MAX_VALUE) % RANDOM_POLICY_NAME_CHARS.length();
                chars[i] = RANDOM_POLICY_NAME_CHARS.charAt(index);
            }
            final String policyName = new String(chars);
            if (!configModel.hasPolicy(policyName)) return policyName;
        }
    }


    // CLASSES

    public boolean hasClass(final String className) {
        return classNames.contains(className);
    }

    /**
     * @return A new list of the classes within this model's scope.
     *         The list is not backed by this model.
     */
    public List<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> getClasses() {
        final List<com.melritix.lanet.commons.core.deviceconfig.model.entity.Class> classes = new ArrayList<>(classNames.size());
        for (final String name : classNames) {
            classes.add(configModel.getClass(name));
        }
        return Collections.unmodifiableList(classes);
    }

    /**
     * @return A list of the names of the classes within this model's scope.
     *         The list is not backed by this model.
     */
    public List<String> getClassNames() {
        return Collections.unmodifiableList(new ArrayList<String>(classNames));
    }

    /**
     * @param name A class name.
     * @return A class model for the named class within this model's scope.
     * @throws IllegalArgumentException if name is null
     * @throws NoSuchObjectException if this model does not have a
     *         class with the given name within its scope.
     */
    public ClassModel getClassModel(final String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        for (final String className : classNames) {
            // Delegates to the config model only for names inside this scope. Classes outside the
            // scope are reported as missing even if the config model has them.
            if (className.equals(name)) return configModel.getClassModel(name);
        }
        throw new NoSuchObjectException("no such class: " + name);
    }

    /**
     * @return A new list of class models within this model's scope.
     */
    public List<ClassModel> getClassModels() {
        final List<ClassModel> classModels = new ArrayList<>(classNames.size());
        for (final String name : classNames) {
            classModels.add(configModel.getClassModel(name));
        }
        return Collections.unmodifiableList(classModels);
    }


    // MAPPINGS

    /**
     * @return A list of the mappings within this model's scope.
     */
    public List<Mapping> getMappings() {
        // Returned directly without a copy. The list is in traversal order, not sorted.
        return mappings;
    }

    /**
     * @param policyName A policy name.
     * @return A new list of the mappings of the named policy.
     * @throws IllegalArgumentException if policyName is null
     * @throws NoSuchObjectException if the named policy is not within this model's scope.
     */
    public List<Mapping> getMappingsForPolicy(final String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (!policyNames.contains(policyName)) {
            throw new NoSuchObjectException("no such policy: " + policyName);
        }
        final List<Mapping> mappings = new ArrayList<>();
        for (final Mapping mapping : this.mappings) {
            // Filters the scoped mappings, keeping their traversal order.
            if (mapping.getPolicyName().equals(policyName)) mappings.add(mapping);
        }
        return Collections.unmodifiableList(mappings);
    }

    /**
     * @param policyName A policy name.
     * @return A new list of mapping models that are specific to the named policy.
     * @throws IllegalArgumentException if policyName is null
     * @throws NoSuchObjectException if the named policy is not within this model's scope.
     */
    public List<MappingModel> getMappingModelsForPolicy(final String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (!policyNames.contains(policyName)) {
            throw new NoSuchObjectException("no such policy: " + policyName);
        }
        final List<MappingModel> mappingModels = new ArrayList<>();
        for (final Mapping mapping : mappings) {
            if (mapping.getPolicyName().equals(policyName)) {
                mappingModels.add(configModel.getMappingModel(mapping));
            }
        }
        return Collections.unmodifiableList(mappingModels);
    }

    /**
     * @param mapping A mapping in this model.
     * @return A mapping model for the given mapping in this model.
     * @throws IllegalArgumentException if mapping is null.
     * @throws NoSuchObjectException if the given mapping
     *         is not within this model's scope.
     */
    public MappingModel getMappingModelForMapping(final Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        // Only mappings gathered from policies in this scope are accepted, even if the config
        // model knows others.
        if (!mappings.contains(mapping)) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }
        return configModel.getMappingModel(mapping);
    }

    /**
     * @param className A class name.
     * @return A new list of the mappings for the named class.
     * @throws IllegalArgumentException if className is null
     * @throws NoSuchObjectException if the named class is not within this model's scope.
     */
    public List<Mapping> getMappingsForClass(final String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (!classNames.contains(className)) {
            throw new NoSuchObjectException("no such class: " + className);
        }
        final List<Mapping> mappings = new ArrayList<>();
        for (final Mapping mapping : this.mappings) {
            if (mapping.getClassName().equals(className)) mappings.add(mapping);
        }
        return Collections.unmodifiableList(mappings);
    }

    /**
     * @return A new list of mapping models for mappings within this model's scope.
     */
    public List<MappingModel> getMappingModels() {
        final List<MappingModel> mappingModels = new ArrayList<>(mappings.size());
        for (final Mapping mapping : mappings) {
            mappingModels.add(configModel.getMappingModel(mapping));
        }
        return Collections.unmodifiableList(mappingModels);
    }


    // NESTINGS

    /**
     * @return A list of the nestings within this model's scope.
     *         The list is not backed by this model.
     */
    public List<Nesting> getNestings() {
        return Collections.unmodifiableList(new ArrayList<Nesting>(nestings));
    }

    /**
     * @param mapping A mapping in this model.
     * @return A list of this model's nestings whose mapping equals the given mapping.
     * @throws IllegalArgumentException if mapping is null
     */
    public List<Nesting> getNestingsForMapping(final Mapping mapping) throws NoSuchObjectException {
        // Unlike the other lookups, there is no scope check. A mapping matching no nesting yields
        // an empty list rather than an exception.
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        final List<Nesting> nestings = new ArrayList<Nesting>(this.nestings.size());
        for (final Nesting nesting : this.nestings) {
            if (nesting.getMapping().equals(mapping)) nestings.add(nesting);
        }
        return Collections.unmodifiableList(nestings);
    }


    // NBAR PROTOCOLS

    /**
     * @return A list of the names of the NBAR protocols in this model's scope.
     */
    public List<String> getNbarProtocolNames() {
        return Collections.unmodifiableList(new ArrayList<String>(nbarProtocolNames));
    }

    /**
     * Returns a list of the NBAR protocols in the scope of this model.
     * The list is not backed by this model.
     */
    public List<NbarProtocol> getNbarProtocols() {
        final List<NbarProtocol> protocols = new ArrayList<NbarProtocol>(nbarProtocolNames.size());
        for (final String protocolName : nbarProtocolNames) {
            protocols.add(configModel.getNbarProtocol(protocolName));
        }
        return Collections.unmodifiableList(protocols);
    }

    /**
     * @param name An NBAR protocol name.
     * @return The NBAR protocol with the given name in this model's scope.
     * @throws IllegalArgumentException if name is null
     * @throws NoSuchObjectException if this model has no NBAR protocol
     *         with the given name within its scope.
     */
    public NbarProtocol getNbarProtocol(final String name) throws NoSuchObjectException {
        if (name == null) {
            throw new IllegalArgumentException("name is null");
        }
        if (!nbarProtocolNames.contains(name)) {
            throw new NoSuchObjectException("no such nbar protocol: " + name);
        }
        return configModel.getNbarProtocol(name);
    }


    /**
     * Get all the TimeRangeDefinitions associated with this PolicyModel.
     *
     * Certain ACL rules can be associated with a TimeRangeDefinition. ACLs are
     * associated with policies when an ACL match statement exists within a class
     * map. Therefore, a policy model is associated with some set of time range
     * definitions.
     *
     * The config model might not contain some of these time range definitions;
     * only those that exist in the config model are returned.
     */
    public Set<TimeRangeDefinition> getAllAssociatedTimeRangeDefinitions() {
        // Time range names referenced by rules but not defined in the config model are filtered
        // out rather than returned as null.
        return associatedTimeRangeNames.stream()
            .map(configModel::getTimeRangeDefinitionByName)
            .filter(Objects::nonNull)
            .collect(ImmutableCollectors.toImmutableSet());
    }

    // ACLS

    /**
     * @return A list of the acl ids within this model's scope.
     *         The list is not backed by this model.
     */
    public List<String> getAclIds() {
        return Collections.unmodifiableList(new ArrayList<>(aclIds));
    }

    /**
     * @return A new list of acl models within this model's scope.
     */
    public List<AclModel> getAclModels() {
        final List<AclModel> aclModels = new ArrayList<>(aclIds.size());
        for (final String aclId : aclIds) {
            // Every id here passed hasAcl during construction.
            aclModels.add(configModel.getAclModel(aclId));
        }
        return Collections.unmodifiableList(aclModels);
    }

    // OBJECT

    @Override
    public String toString() {
        // Each call rebuilds every policy, class, mapping, protocol and ACL model, so the cost
        // grows with the scope.
        return "PolicyModel[policyName=" + policyName
            + ",policies=" + getPolicies()
            + ",classModels=" + getClassModels()
            + ",mappingModels=" + getMappingModels()
            + ",nestings=" + nestings
            + ",nbarProtocols=" + getNbarProtocols()
            + ",aclModels=" + getAclModels() + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof PolicyModel)) return false;
        final PolicyModel pm = (PolicyModel)o;
        // Compares resolved content within scope, not the config models themselves. Two models
        // over different config models are equal when their scoped entities match. Time range
        // names are not compared because they derive from the same ACL models.
        return Objects.equals(policyName, pm.policyName)
            && Objects.equals(getPolicies(), pm.getPolicies())
            && Objects.equals(getClassModels(), pm.getClassModels())
            && Objects.equals(getMappingModels(), pm.getMappingModels())
            && Objects.equals(nestings, pm.nestings)
            && Objects.equals(getNbarProtocols(), pm.getNbarProtocols())
            && Objects.equals(getAclModels(), pm.getAclModels());
    }

    @Override
    public int hashCode() {
        // Combines the same components equals compares, keeping the two consistent. Like equals,
        // it rebuilds the derived lists on every call.
        return Objects.hashCode(policyName)
            ^ Objects.hashCode(getPolicies())
            ^ Objects.hashCode(getClassModels())
            ^ Objects.hashCode(getMappingModels())
            ^ Objects.hashCode(nestings)
            ^ Objects.hashCode(getNbarProtocols())
            ^ Objects.hashCode(getAclModels());
    }
}
