package com.melritix.lanet.commons.core.deviceconfig.model;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DmvpnServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PerPortVlanRangeServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model of a device's QoS and ACL configuration. Every field is a final ImmutableMap, and each
 * change returns a different ConfigModel, so a caller's reference never sees edits made later.
 * Classes and policies are held by the phantom-typed ClassId and PolicyId keys, and names are
 * resolved through classIdNameMap and policyIdNameMap. policyToClassListMap and mappingMap must
 * describe the same set of (policy, class) pairs. A policy with no classes is absent from
 * policyToClassListMap and is never stored with an empty list.
 */
public class ConfigModel implements Serializable {

    /**
     * The phantom type for class IDs.
     */
    private static class ClassId extends Id {}

    /**
     * The phantom type for policy IDs.
     */
    private static class PolicyId extends Id {}

    /**
     * The cached class ID to class name map.
     */
    private final ImmutableMap<ClassId, String> classIdNameMap;

    /**
     * The map of frame relay map class name to {@link FrameRelayMapClass}.
     */
    private final ImmutableMap<String, FrameRelayMapClass> frameRelayMapClassMap;

    /**
     * The map of interface name to {@link Interface}.
     */
    private final ImmutableMap<String, Interface> interfaceMap;

    /**
     * The map of DMVPN service ports.
     */
    private final ImmutableMap<String, ImmutableList<String>> nhrpInterfaceGroups;

    /**
     * The per-port VLAN range service ports.
     */
    private final ImmutableMap<String, ImmutableList<String>> perPortVlanRanges;

    /**
     * The cached policy ID to policy name map.
     */
    private final ImmutableMap<PolicyId, String> policyIdNameMap;

    /**
     * The service ACL map of interface service ports to ACL names.
     */
    private final ImmutableMap<InterfaceServicePort, String> serviceAclMap;

    /**
     * The service policy map of service ports to policy IDs.
     */
    private final ImmutableMap<ServicePort, PolicyId> servicePolicyMap;

    /**
     * The core data structure: the mapping map. This represents all defined
     * mappings.
     */
    private final ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap;

    /**
     * A denormalized cached representation of the policy-to-class list map.
     */
    private final ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

    /**
     * Gets all mappings for the specified class name, regardless of policy.
     * <p>
     * This answers the question: "In which policies is this class used?".
     *
     * @param className the class name; must not be <code>null</code>
     * @return the corresponding immutable list of mappings
     * @throws NoSuchObjectException if the class does not exist
     * @throws IllegalArgumentException if the class name is <code>null</code>
     */
    public List<Mapping> getMappingsForClass(String className) throws NoSuchObjectException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }

        ClassId classId = getClassId(className);
        // mappingMap.size() is only an upper bound on the result size, because only pairs with
        // this class are added.
        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>(mappingMap.size());

        // This is a full scan of every mapping, so the cost grows with the total mapping count,
        // not the number of policies. The order of the result follows mappingMap iteration rather
        // than any policy order.
        for (ImmutablePair<PolicyId, ClassId> key : mappingMap.keySet()) {
            if (key.getSecond().equals(classId)) {
                String policyName = policyIdNameMap.get(key.getFirst());
                mappings.add(new Mapping(policyName, className));
            }
        }

        return mappings.freeze();
    }

    /**
     * Gets all mappings for the specified policy name, regardless of class.
     * <p>
     * This answers the question: "What classes are in this policy?".
     *
     * @param policyName the policy name; must not be <code>null</code>
     * @return the corresponding immutable list of mappings
     * @throws IllegalArgumentException if the policy name is <code>null</code>
     * @throws NoSuchObjectException if the policy does not exist
     */
    public List<Mapping> getMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        // getPolicyId has already confirmed that the policy exists. A null list here means the
        // policy is known but has no mappings, so the result is an empty list and no
        // NoSuchObjectException is thrown.
        List<ClassId> classes = policyToClassListMap.get(policyId);

        if (classes == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<Mapping> mappings = new ImmutableListBuilder<Mapping>(classes.size());

        for (ClassId classId : classes) {
            String className = classIdNameMap.get(classId);
            mappings.add(new Mapping(policyName, className));
        }

        return mappings.freeze();
    }

    /**
     * Gets the {@link MappingModel} for the specified mapping.
     *
     * @param mapping the mapping; must not be <code>null</code>
     * @return the corresponding {@link MappingModel}
     * @throws IllegalArgumentException if the provided mapping is <code>null</code>
     * @throws NoSuchObjectException if no such mapping exists
     */
    public MappingModel getMappingModel(Mapping mapping) throws NoSuchObjectException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        MappingDetail detail = mappingMap.get(key);

        // Both names resolved, but this policy does not use this class.
        if (detail == null) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        // The caller's mapping is reused as the key, and the remaining arguments are read from the
        // stored detail.
        return new MappingModel(
            mapping,
            detail.getMarkings(),
            detail.getQueueings(),
            detail.getPolicing(),
            detail.getShaping(),
            detail.getDrop(),
            detail.getCompressionHeaderIp(),
            detail.getRandomDetect(),
            detail.getDynamicBufferLimiting(),
            detail.getUnknownFeatures());
    }

    /**
     * Gets an unspecified list of mappings represented in this model of a network
     * device's configuration.
     *
     * @return The mappings.
     */
    public List<MappingModel> getMappingModels() {
        // Policies come out in no set order, but within each policy the models follow that
        // policy's class order.
        List<String> policyNames = getPolicyNamesWithMappings();

        if (policyNames.isEmpty()) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<MappingModel> mappings = new ImmutableListBuilder<MappingModel>();

        for (String policyName : policyNames) {
            // Each name comes from policyToClassListMap, so the NoSuchObjectException declared by
            // this call cannot occur here.
            mappings.addAll(getMappingModelsForPolicy(policyName));
        }

        return mappings.freeze();
    }

    /**
     * Gets the list of {@link MappingModel}s for a specified policy, in the policy's class order.
     *
     * @param policyName The policy name.
     * @return The {@link MappingModel}s.
     * @throws NoSuchObjectException if the policy does not exist.
     */
    public List<MappingModel> getMappingModelsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classes = policyToClassListMap.get(policyId);

        if (classes == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<MappingModel> mappings = new ImmutableListBuilder<MappingModel>(classes.size());

        for (ClassId classId : classes) {
            String className = classIdNameMap.get(classId);
            // No null check is needed here because policyToClassListMap and mappingMap are kept in
            // step. Every class listed for a policy has a detail under the (policyId, classId)
            // pair.
            MappingDetail detail = mappingMap.get(ImmutablePair.makePair(policyId, classId));
            mappings.add(new MappingModel(
            		new Mapping(policyName, className),
            		detail.getMarkings(),
            		detail.getQueueings(),
            		detail.getPolicing(),
            		detail.getShaping(),
            		detail.getDrop(),
            		detail.getCompressionHeaderIp(),
            		detail.getRandomDetect(),
            		detail.getDynamicBufferLimiting(),
            		detail.getUnknownFeatures()));
        }

        return mappings.freeze();
    }

    /**
     * Removes the specified mapping from this object.
     * <p>
     * A new object is created any time this method is called.
     * </p>
     *
     * @param mapping the mapping; must not be <code>null</code>
     * @return the modified model; never <code>null</code>
     * @throws IllegalArgumentException if the provided mapping is <code>null</code>
     * @throws NoSuchObjectException if no such mapping exists
     */
    public ConfigModel removeMapping(Mapping mapping) throws NoSuchObjectException, IllegalModelException {
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }

        PolicyId policyId = getPolicyId(mapping.getPolicyName());
        ClassId classId = getClassId(mapping.getClassName());
        ImmutablePair<PolicyId, ClassId> key = ImmutablePair.makePair(policyId, classId);
        MappingDetail detail = mappingMap.get(key);

        if (detail == null) {
            throw new NoSuchObjectException("no such mapping: " + mapping);
        }

        // a mapping with feature actions cannot be removed
        if (detail.hasFeatureActions()) {
            throw new IllegalModelException("can't remove mapping which has feature actions: " + detail.toString());
        }

        // a mapping with nested policies cannot be removed
        List<Nesting> nestings = getNestingsForMapping(mapping);
        if (!nestings.isEmpty()) {
            throw new IllegalModelException("can't remove mapping which has a nested policy");
        }

        // The mapping was found in mappingMap, so by the class invariant this policy has a class
        // list that contains classId. Removing it keeps the policy's remaining classes in their
        // original order. For example, the list [a, b, c] with b removed becomes [a, c].
        ImmutableList<ClassId> classList = CollectionUtils.immutableRemove(policyToClassListMap.get(policyId), classId);
        ImmutableMap<PolicyId, ImmutableList<ClassId>> policyToClassListMap;

        // A policy whose last class was removed is dropped rather than kept with an empty list.
        // This is why readers treat a missing entry as "no mappings" and return an empty list.
        if (classList.isEmpty()) {
            // no more classes in this policy; remove the policy from the main data structure
            policyToClassListMap = CollectionUtils.immutableRemove(this.policyToClassListMap, policyId);
        }
        else {
            policyToClassListMap = CollectionUtils.immutablePut(this.policyToClassListMap, policyId, classList);
        }

        ImmutableMap<ImmutablePair<PolicyId, ClassId>, MappingDetail> mappingMap = CollectionUtils.immutableRemove(this.mappingMap, key);

        // Both maps are replaced in the same step so the returned model still pairs every
        // mappingMap key with an entry in the policy's class list. Replacing only one of them
        // would leave getMappingModelsForPolicy reading a null detail.
        return replacePolicyToClassListMap(policyToClassListMap).replaceMappingMap(mappingMap);
    }

    /**
     * Gets an unordered collection of names of all policies that have mappings.
     *
     * @return an unordered collection of names of all policies that have mappings
     */
    public List<String> getPolicyNamesWithMappings() {
        ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>();

        for (PolicyId policyId : policyToClassListMap.keySet()) {
            policyNames.add(policyIdNameMap.get(policyId));
        }

        return policyNames.freeze();
    }

    /**
     * Gets an unordered collection of names of all classes that have mappings
     * for the specified policy.
     *
     * @param policyName the policy name; must not be <code>null</code>
     *
     * @return an unordered collection of names of all classes that have mappings
     *      for the specified policy
     *
     * @throws NoSuchObjectException if the policy does not exist
     * @throws IllegalArgumentException if the policy name is <code>null</code>
     */
    public List<String> getClassNamesWithMappingsForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        List<ClassId> classIds = policyToClassListMap.get(policyId);

        if (classIds == null) {
            return CollectionUtils.emptyImmutableList();
        }

        ImmutableListBuilder<String> classNames = new ImmutableListBuilder<String>();

        for (ClassId classId : classIds) {
            classNames.add(classIdNameMap.get(classId));
        }

        return classNames.freeze();
    }

    /**
     * Checks to determine if the specified service port exists.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if the service port exists;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     */
    public boolean hasServicePort(ServicePort servicePort) {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // Each port type is checked against its own map. INTERFACE and FRAME_RELAY ports need only
        // their name as a key. DMVPN and VLAN_RANGE ports need the interface to be present and the
        // group or range to appear in that interface's list.
        switch (servicePort.getType()) {
        case INTERFACE:
            String interfaceName = ((InterfaceServicePort)servicePort).getName();
            return interfaceMap.containsKey(interfaceName);
        case FRAME_RELAY:
            String mapClassName = ((FrameRelayServicePort)servicePort).getMapClassName();
            return frameRelayMapClassMap.containsKey(mapClassName);
        case DMVPN:
            String interfaceName2 = ((DmvpnServicePort)servicePort).getInterfaceName();
            String groupName = ((DmvpnServicePort)servicePort).getGroupName();
            List<String> groups = nhrpInterfaceGroups.get(interfaceName2);
            // An interface with no NHRP groups has no entry, hence the null check.
            return (groups != null && groups.contains(groupName));
        case VLAN_RANGE:
            String interfaceName3 = ((PerPortVlanRangeServicePort)servicePort).getInterfaceName();
            String vlanRange = ((PerPortVlanRangeServicePort)servicePort).getVlanRange();
            List<String> vlanRanges = perPortVlanRanges.get(interfaceName3);
            // An interface with no per-port VLAN ranges has no entry, hence the null check.
            return (vlanRanges != null && vlanRanges.contains(vlanRange));
        default:
            // Any port type not handled above fails loudly instead of being reported as absent.
            throw new RuntimeException("unhandled service port type: " + servicePort.getType());
        }
    }

    /**
     * Checks to determine if the specified service port exists.
     *
     * If the service port does not exist,
     * An exception is thrown.
     *
     * @param servicePort The service port.
     * @throws NoSuchObjectException if the underlying object does not exist.
     */
    private void assertHasServicePort(ServicePort servicePort) throws NoSuchObjectException {
        if (!hasServicePort(servicePort)) {
            throw new NoSuchObjectException("no such service port: " + servicePort);
        }
    }

    /**
     * Checks to determine if a service ACL with the specified name exists for the
     * specified service port.
     *
     * @param serviceAcl The service ACL.
     * @return <code>true</code> if a service ACL with the specified name exists for the
     *      specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>serviceAcl</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>serviceAcl</code>'s <code>servicePort</code>
     *      does not exist.
     */
    public boolean hasServiceAcl(ServiceAcl serviceAcl) throws NoSuchObjectException {
        if (serviceAcl == null) {
            throw new IllegalArgumentException("serviceAcl is null");
        }

        String aclId = serviceAcl.getAclId();
        InterfaceServicePort servicePort = serviceAcl.getServicePort();
        assertHasServicePort(servicePort);
        // get returns null for a port without an ACL. The result is therefore false both when the
        // port has no ACL and when it has a different one.
        return aclId.equals(serviceAclMap.get(servicePort));
    }

    /**
     * Checks to determine if there exist any service ACLs with the specified ACL.
     *
     * @param aclId The ACL ID.
     * @return <code>true</code> if there exist any service ACLs with the specified ACL;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>aclId</code> is <code>null</code>.
     */
    public boolean hasServiceAclForAcl(String aclId) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if there exist any service ACLs for the specificed interface.
     *
     * @param interfaceName The interface name.
     * @return <code>true</code> if there exist any service ACLs for the specificed interface;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>interfaceName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an interface with the specified name does not exist.
     */
    public boolean hasServiceAclForInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // retrieve the interface to assert that it exists
        getInterface(interfaceName);

        // Ports are matched by interface name alone, so any InterfaceServicePort key on this
        // interface counts as a match.
        for (InterfaceServicePort port : serviceAclMap.keySet()) {
            if (port.getName().equals(interfaceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if a service ACL exists for the specified service port.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if a service ACL exists for the specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>servicePort</code> does not exist.
     */
    public boolean hasServiceAclForServicePort(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);
        return serviceAclMap.containsKey(servicePort);
    }

    /**
     * Adds a new service ACL.
     *
     * @param serviceAcl The service ACL to add.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>serviceAcl</code> is <code>null</code>.
     * @throws IllegalModelException if a service ACL already exists for the specified service port.
     * @throws NoSuchObjectException if <code>serviceAcl</code>'s <code>servicePort</code>
     *      does not exist.
     */
    public ConfigModel addServiceAcl(ServiceAcl serviceAcl) throws IllegalModelException, NoSuchObjectException {
        if (serviceAcl == null) {
            throw new IllegalArgumentException("serviceAcl is null");
        }

        assertHasServicePort(serviceAcl.getServicePort());
        String aclId = serviceAcl.getAclId();

        // An existing ACL on the port is never replaced here. It must be removed with
        // removeServiceAcl first.
        if (serviceAclMap.containsKey(serviceAcl.getServicePort())) {
            throw new IllegalModelException("service acl already exists for this service port");
        }

        // This model is left as it is, and the added ACL appears only in the returned one.
        return replaceServiceAclMap(CollectionUtils.immutablePut(serviceAclMap, serviceAcl.getServicePort(), aclId));
    }

    /**
     * Removes the specified service ACL.
     *
     * @param servicePort The service port.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service ACL does not exist for the specified service port;
     *      if <code>servicePort</code> does not exist.
     */
    public ConfigModel removeServiceAcl(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);

        // The port exists but carries no ACL, which is reported with the same exception type as an
        // unknown port.
        if (!serviceAclMap.containsKey(servicePort)) {
            throw new NoSuchObjectException("no service acl exists for: " + servicePort);
        }

        return replaceServiceAclMap(CollectionUtils.immutableRemove(serviceAclMap, servicePort));
    }

    /**
     * Gets an unordered list of <code>ServiceAcl</code> objects represented in this model
     * of a network device's configuration.
     *
     * @return The service ACLs.
     */
    public List<ServiceAcl> getServiceAcls() {
        ImmutableListBuilder<ServiceAcl> serviceAcls = new ImmutableListBuilder<ServiceAcl>(serviceAclMap.size());

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            serviceAcls.add(new ServiceAcl(entry.getKey(), entry.getValue()));
        }

        return serviceAcls.freeze();
    }

    /**
     * Gets the unordered list of ACL IDs used by service ACLs applied to interfaces.
     *
     * @return The ACL IDs.
     */
    public List<String> getServiceAclAclIds() {
        // A set is built first because many ports can share one ACL ID. Each ID then appears once
        // in the list.
        return CollectionUtils.toImmutableList(CollectionUtils.toImmutableSet(serviceAclMap.values()));
    }

    /**
     * Gets the unordered list of interface names for service ACLs on all ACLs.
     *
     * @return The interface names.
     */
    public List<String> getServiceAclInterfaceNames() {
        // Several port keys can share an interface name, and the set keeps each name once.
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>(serviceAclMap.size());

        for (InterfaceServicePort servicePort : serviceAclMap.keySet()) {
            interfaces.add(servicePort.getName());
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the unordered list of interface names for service ACLs for the specified ACL.
     *
     * @param aclId The ACL ID.
     * @return The interface names.
     * @throws IllegalArgumentException if <code>aclId</code> is <code>null</code>.
     */
    public List<String> getServiceAclInterfaceNamesForAcl(String aclId) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }

        // The set keeps each interface name once, even when several of its ports use this ACL.
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>();

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                interfaces.add(entry.getKey().getName());
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the service ACL for the specified service port.
     *
     * @param servicePort The service port.
     * @return The service ACL.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service ACL does not exist for the specified service port.
     */
    public ServiceAcl getServiceAclForServicePort(InterfaceServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // The port's existence is not checked here. An unknown port and a port without an ACL both
        // end in NoSuchObjectException.
        String aclId = serviceAclMap.get(servicePort);

        if (aclId == null) {
            throw new NoSuchObjectException("no service acl exists for: " + servicePort);
        }

        return new ServiceAcl(servicePort, aclId);
    }

    /**
     * Gets an unordered list of service ACLs for all the service ports
     * using the specifiec ACL.
     *
     * @param aclId The ACL ID.
     * @return The service ACLs.
     */
    public List<ServiceAcl> getServiceAclsForAcl(String aclId) {
        // There is no null check. A null aclId matches no entry, because equals(null) is false, so
        // the result is an empty list.
        ImmutableListBuilder<ServiceAcl> serviceAcls = new ImmutableListBuilder<ServiceAcl>();

        for (Map.Entry<InterfaceServicePort, String> entry : serviceAclMap.entrySet()) {
            if (entry.getValue().equals(aclId)) {
                serviceAcls.add(new ServiceAcl(entry.getKey(), aclId));
            }
        }

        return serviceAcls.freeze();
    }

    /**
     * Checks to determine if the specified ACL is used by a service ACL.
     *
     * @param aclId The ACL ID.
     * @return <code>true</code> if the specified ACL is used by a service ACL;
     *      <code>false</code> otherwise.
     */
    public boolean isAclServiceAcl(String aclId) throws NoSuchObjectException {
        // This is a linear scan over all service ACL values.
        return serviceAclMap.containsValue(aclId);
    }

    /**
     * Checks to determine if the specified service policy exists.
     *
     * @param servicePolicy The service policy.
     * @return <code>true</code> if the service policy exists;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePolicy</code> is <code>null</code>.
     * @throws NoSuchObjectException if a policy with the specified name does not exist;
     *      if <code>servicePolicy</code>'s <code>servicePort</code> does not exist.
     */
    public boolean hasServicePolicy(ServicePolicy<?> servicePolicy) throws NoSuchObjectException {
        if (servicePolicy == null) {
            throw new IllegalArgumentException("servicePolicy is null");
        }

        // The port is checked before the policy name, so an unknown port is reported even when the
        // policy name is also unknown.
        assertHasServicePort(servicePolicy.getServicePort());
        PolicyId policyId = getPolicyId(servicePolicy.getPolicyName());
        // This is false when the port has no policy or has a different one.
        return policyId.equals(servicePolicyMap.get(servicePolicy.getServicePort()));
    }

    /**
     * Checks to determine if there exist any service policies for the specificed interface.
     *
     * @param interfaceName The interface name.
     * @return <code>true</code> if there exist any service policies for the specificed interface;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>interfaceName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an interface with the specified name does not exist.
     */
    public boolean hasServicePolicyForInterface(String interfaceName) throws NoSuchObjectException {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }

        // retrieve the interface to assert that it exists
        getInterface(interfaceName);

        for (ServicePort port : servicePolicyMap.keySet()) {
            // Only interface ports can match. Frame relay, DMVPN and VLAN range ports are skipped.
            if (port instanceof InterfaceServicePort && ((InterfaceServicePort)port).getName().equals(interfaceName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if there exist any service policies for the specificed frame relay map class.
     *
     * @param mapClassName The frame relay map class name.
     * @return <code>true</code> if there exist any service policies for the specificed frame relay map class;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>mapClassName</code> is <code>null</code>.
     * @throws NoSuchObjectException if an frame relay map class with the specified name does not exist.
     */
    public boolean hasServicePolicyForFrameRelayMapClass(String mapClassName) throws NoSuchObjectException {
        if (mapClassName == null) {
            throw new IllegalArgumentException("mapClassName is null");
        }

        // assert that it exists
        if (!frameRelayMapClassMap.containsKey(mapClassName)) {
            throw new NoSuchObjectException("no such frame relay map class: " + mapClassName);
        }

        for (ServicePort port : servicePolicyMap.keySet()) {
            // Only frame relay ports can match, and they are compared by map class name.
            if (port instanceof FrameRelayServicePort && ((FrameRelayServicePort)port).getMapClassName().equals(mapClassName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks to determine if a service policy exists for the specified service port.
     *
     * @param servicePort The service port.
     * @return <code>true</code> if a service policy exists for the specified service port;
     *      <code>false</code> otherwise.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if <code>servicePort</code> does not exist.
     */
    public boolean hasServicePolicyForServicePort(ServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);
        return servicePolicyMap.containsKey(servicePort);
    }

    /**
     * Adds a new service policy.
     *
     * @param servicePolicy The service policy to add.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePolicy</code> is <code>null</code>.
     * @throws IllegalModelException if a service policy already exists for the specified service port.
     * @throws NoSuchObjectException if a policy with the specified name does not exist;
     *      if <code>servicePolicy</code>'s <code>servicePort</code> does not exist.
     */
    public ConfigModel addServicePolicy(ServicePolicy<?> servicePolicy) throws IllegalModelException, NoSuchObjectException {
        if (servicePolicy == null) {
            throw new IllegalArgumentException("servicePolicy is null");
        }

        assertHasServicePort(servicePolicy.getServicePort());
        // An unknown policy name fails here, before the duplicate check below.
        PolicyId policyId = getPolicyId(servicePolicy.getPolicyName());

        // A port that already has a service policy is rejected, with one exception: an
        // InterfaceServicePort whose policy type is PERFMON may be given a policy again. The map
        // holds one policy ID per service port key, so the put below keeps only the new policy ID
        // for that port. For every other port, the existing policy must be removed with
        // removeServicePolicy before a different one can be added.
        if (servicePolicyMap.containsKey(servicePolicy.getServicePort()) && !(servicePolicy.getServicePort() instanceof InterfaceServicePort
        		 && ((InterfaceServicePort)servicePolicy.getServicePort()).getPolicyType().equals(PolicyMapType.PERFMON))) {
            throw new IllegalModelException("service policy already exists for this service port");
        }

        return replaceServicePolicyMap(CollectionUtils.immutablePut(servicePolicyMap, servicePolicy.getServicePort(), policyId));
    }

    /**
     * Removes the specified service policy.
     *
     * @param servicePort The service port.
     * @return The modified model.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service policy does not exist for the specified service port;
     *      if <code>servicePort</code> does not exist.
     */
    public ConfigModel removeServicePolicy(ServicePort servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        assertHasServicePort(servicePort);

        // The port exists but has no policy applied.
        if (!servicePolicyMap.containsKey(servicePort)) {
            throw new NoSuchObjectException("no service policy exists for: " + servicePort);
        }

        return replaceServicePolicyMap(CollectionUtils.immutableRemove(servicePolicyMap, servicePort));
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects represented in this model
     * of a network device's configuration.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<?>> getServicePolicies() {
        ImmutableListBuilder<ServicePolicy<?>> servicePolicies = new ImmutableListBuilder<ServicePolicy<?>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();
            // Every policy ID stored against a port is expected to have a name in policyIdNameMap.
            String policyName = policyIdNameMap.get(entry.getValue());
            servicePolicies.add(new ServicePolicy<ServicePort>(servicePort, policyName));
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects applied to an interface.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<InterfaceServicePort>> getInterfaceServicePolicies() {
        ImmutableListBuilder<ServicePolicy<InterfaceServicePort>> servicePolicies = new ImmutableListBuilder<ServicePolicy<InterfaceServicePort>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();

            // Ports of other types are left out, so the result can be shorter than the capacity
            // given to the builder.
            if (servicePort instanceof InterfaceServicePort) {
                String policyName = policyIdNameMap.get(entry.getValue());
                servicePolicies.add(new ServicePolicy<InterfaceServicePort>((InterfaceServicePort)servicePort, policyName));
            }
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of <code>ServicePolicy</code> objects applied to an frame relay map class.
     *
     * @return The service policies.
     */
    public List<ServicePolicy<FrameRelayServicePort>> getFrameRelayServicePolicies() {
        ImmutableListBuilder<ServicePolicy<FrameRelayServicePort>> servicePolicies = new ImmutableListBuilder<ServicePolicy<FrameRelayServicePort>>(servicePolicyMap.size());

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort servicePort = entry.getKey();

            // Ports of other types are left out, so the result can be shorter than the capacity
            // given to the builder.
            if (servicePort instanceof FrameRelayServicePort) {
                String policyName = policyIdNameMap.get(entry.getValue());
                servicePolicies.add(new ServicePolicy<FrameRelayServicePort>((FrameRelayServicePort)servicePort, policyName));
            }
        }

        return servicePolicies.freeze();
    }

    /**
     * Gets an unordered list of all the policy names used by service policies in this model.
     *
     * @return an unordered list of all the policy names used by service policies in this model
     */
    public List<String> getServicePolicyPolicyNames() {
        // Many ports can share one policy, and the HashSet keeps each PolicyId once before names
        // are resolved.
        Set<PolicyId> policies = new HashSet<PolicyId>(servicePolicyMap.size());
        policies.addAll(servicePolicyMap.values());

        ImmutableListBuilder<String> policyNames = new ImmutableListBuilder<String>(policies.size());

        for (PolicyId policyId : policies) {
            policyNames.add(policyIdNameMap.get(policyId));
        }

        return policyNames.freeze();
    }

    /**
     * Gets the unordered list of interface names for service policies on all interface service ports.
     *
     * @return The interface names.
     */
    public List<String> getServicePolicyInterfaceNames() {
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>(servicePolicyMap.size());

        // Several ports on one interface give one name, and only interface ports are counted.
        for (ServicePort servicePort : servicePolicyMap.keySet()) {
            if (servicePort instanceof InterfaceServicePort) {
                interfaces.add(((InterfaceServicePort)servicePort).getName());
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the unordered list of interface names for service policies
     * for the specified policy.
     *
     * @param policyName The policy name.
     * @return The interface names.
     * @throws IllegalArgumentException if <code>policyName</code> is <code>null</code>.
     * @throws NoSuchObjectException if the policy does not exist.
     */
    public List<String> getServicePolicyInterfaceNamesForPolicy(String policyName) throws NoSuchObjectException {
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }

        PolicyId policyId = getPolicyId(policyName);
        ImmutableSetBuilder<String> interfaces = new ImmutableSetBuilder<String>();

        for (Map.Entry<ServicePort, PolicyId> entry : servicePolicyMap.entrySet()) {
            ServicePort port = entry.getKey();

            // Only interface ports contribute names. Other port types can use the same policy
            // without being listed.
            if (!(port instanceof InterfaceServicePort)) {
                continue;
            }

            if (entry.getValue().equals(policyId)) {
                String interfaceName = ((InterfaceServicePort)port).getName();
                interfaces.add(interfaceName);
            }
        }

        return CollectionUtils.toImmutableList(interfaces.freeze());
    }

    /**
     * Gets the service policy for the specified service port.
     *
     * @param <T> The service port type.
     * @param servicePort The service port.
     * @return The service policy.
     * @throws IllegalArgumentException if <code>servicePort</code> is <code>null</code>.
     * @throws NoSuchObjectException if a service policy does not exist for the specified service port.
     */
    @SuppressWarnings("unchecked")
    public <T extends ServicePort> ServicePolicy<T> getServicePolicyForServicePort(T servicePort) throws NoSuchObjectException {
        if (servicePort == null) {
            throw new IllegalArgumentException("servicePort is null");
        }

        // As with service ACLs, the port's existence is not checked. A port without a policy
        // throws NoSuchObjectException.
        PolicyId policyId = servicePolicyMap.get(servicePort);

        if (policyId == null) {
            throw new NoSuchObjectException("no service policy exists for: " + servicePort);
        }

        // The returned policy wraps the caller's port object, which keeps its type T, rather than
        // the key stored in the map.
        return new ServicePolicy<T>(servicePort, policyIdNameMap.get(policyId));
    }

}
