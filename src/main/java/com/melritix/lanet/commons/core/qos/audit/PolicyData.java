/*
 * Describes one QoS policy on a device: its name, the interfaces it is applied to, priority and
 * class counts, and a set of other feature actions. The constructor copies the given list and set
 * into its own collections. Both collections stay mutable through their getters, and
 * addInterfaceApplied appends formatted interface entries.
 */
package com.melritix.lanet.commons.core.qos.audit;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PolicyData implements Serializable {
    private final String policyName;
    private final List<String> interfaceApplied = new ArrayList<>();
    private final int numPriority;
    private final int numClasses;
    private final Set<String> otherFeatureActions = new HashSet<>();

    /**
     * Both collections are copied with addAll, so later changes to the caller's list or set do not
     * affect this policy; a null collection argument throws NullPointerException.
     */
    public PolicyData(String policyName, List<String> interfaceApplied, int numPriority, int numClasses, Set<String> otherFeatureActions) {
        this.policyName = policyName;
        this.interfaceApplied.addAll(interfaceApplied);
        this.numPriority = numPriority;
        this.numClasses = numClasses;
        this.otherFeatureActions.addAll(otherFeatureActions);
    }

    public String getPolicyName() {
        return policyName;
    }

    public List<String> getInterfaceApplied() {
        return interfaceApplied;
    }

    public void addInterfaceApplied(String interfaceName, InterfaceDirection direction) {
        // Stores the name and direction as one string; for example "Gi0/1" with INPUT becomes
        // "Gi0/1-IN". Any other direction, including null, yields "-OUT".
        interfaceApplied.add(interfaceName + "-" + ((direction == InterfaceDirection.INPUT) ? "IN" : "OUT"));
    }

    public int getNumPriority() {
        return numPriority;
    }

    public int getNumClasses() {
        return numClasses;
    }

    public Set<String> getOtherFeatureActions() {
        return otherFeatureActions;
    }
}
