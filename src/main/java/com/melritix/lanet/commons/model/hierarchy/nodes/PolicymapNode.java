/*
 * Represents a policy map in the QoS hierarchy tree. It is tied to an interface by index,
 * direction, QoS interface type and an optional tunnel destination, and carries a status that
 * starts as NORMAL. A node is built from a Policy entity, built empty through
 * HierarchyNodeFactory.getNode, built as a placeholder with no policy for an interface direction,
 * or made as a deep copy. getName returns the policy's name when a policy is set and otherwise the
 * inherited name, which is how the placeholder shows the no-policy text. Equality, hashing and
 * deepCopy cover the five inherited fields, the six fields of this class and the ordered children.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class PolicymapNode extends GenericQosNode {

//------------------------------------------------------------------------------
//    Properties
//------------------------------------------------------------------------------

    private Policy policy;
    private InterfaceDirection direction;
    private String ifIndex;
    private String qosIfType;
    private String tunnelDstAddr;

    /**
     * Every new node starts as NORMAL, including nodes from the factory and from the placeholder
     * constructor. deepCopy carries the current status over to the copy.
     */
    private QosNodeStatus status = QosNodeStatus.NORMAL;

//------------------------------------------------------------------------------
//    Public methods
//------------------------------------------------------------------------------

    public PolicymapNode(final Policy policy) {
        super();
        // Null is refused here and in setPolicy. The other public constructors leave policy null,
        // which getName handles but getDescription does not.
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        this.policy = policy;
    }

    public PolicymapNode() {
        super();
    }

    /**
     * Builds the placeholder used by HierarchyNodeFactory.createDefaultInterfaceDirectionNode. It
     * has no Policy, uses the no-policy text as its inherited name, and stores the given interface
     * index and direction.
     */
    public PolicymapNode(final String ifIndex, final InterfaceDirection ifDirection) {
        super();
        // Check arguments
        ValidationUtils.checkEmptyString(QosStrings.NO_POLICY);
        ValidationUtils.checkNull(ifIndex);
        ValidationUtils.checkNull(ifDirection);

        // Set properties
        this.setName(QosStrings.NO_POLICY);
        this.ifIndex = ifIndex;
        this.direction = ifDirection;
    }

    /**
     * Only deepCopy calls this.
     */
    private PolicymapNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

//------------------------------------------------------------------------------
//    Overridden API
//------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PolicymapNode)) {
            return false;
        }
        final PolicymapNode other = (PolicymapNode) obj;

        // Children are compared in order. Status is part of equality, so the same policy map in
        // two different statuses is unequal.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(policy, other.policy)
            && Objects.equals(direction, other.direction)
            && Objects.equals(ifIndex, other.ifIndex)
            && Objects.equals(qosIfType, other.qosIfType)
            && Objects.equals(tunnelDstAddr, other.tunnelDstAddr)
            && Objects.equals(status, other.status)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // Combines with XOR every value that equals compares, children included.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex) ^ Objects.hashCode(policy)
            ^ Objects.hashCode(direction) ^ Objects.hashCode(ifIndex) ^ Objects.hashCode(qosIfType)
            ^ Objects.hashCode(tunnelDstAddr) ^ Objects.hashCode(status) ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public PolicymapNode deepCopy() {
        // Copies all six fields of this class; the policy is the same shared instance, not a
        // clone.
        final PolicymapNode result = new PolicymapNode(name, objectIndex, configIndex, policyIndex, parentIndex);
        result.policy = policy;
        result.direction = direction;
        result.ifIndex = ifIndex;
        result.qosIfType = qosIfType;
        result.tunnelDstAddr = tunnelDstAddr;
        result.status = status;

        // Duplicates the subtree recursively, keeping the child order.
        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

//------------------------------------------------------------------------------
//    Getters / Setters
//------------------------------------------------------------------------------

    public Policy getPolicy() {
        return policy;
    }

    public void setPolicy(final Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        this.policy = policy;
    }

    public String getTunnelDstAddr() {
        return tunnelDstAddr;
    }

    public void setTunnelDstAddr(final String tunnelDstAddr) {
        // Null is refused for the tunnel address, while setDirection, setIfIndex, setQosIfType and
        // setStatus accept null.
        if (tunnelDstAddr == null) {
            throw new IllegalArgumentException("tunnelDstAddr is null");
        }
        this.tunnelDstAddr = tunnelDstAddr;
    }

    @Override
    public String getName() {
        // Example: a placeholder built for interface 3 has no policy, so this returns the name
        // that was set from the no-policy text.
        return policy != null ? policy.getName() : super.getName();
    }

    public String getDescription() {
        // Throws NullPointerException when no policy is set, as on the placeholder.
        return policy.getDescription();
    }

    public InterfaceDirection getDirection() {
        return direction;
    }

    public void setDirection(final InterfaceDirection direction) {
        this.direction = direction;
    }

    public String getIfIndex() {
        return ifIndex;
    }

    public void setIfIndex(final String ifIndex) {
        this.ifIndex = ifIndex;
    }

    public String getQosIfType() {
        return qosIfType;
    }

    public void setQosIfType(final String qosIfType) {
        this.qosIfType = qosIfType;
    }

    public QosNodeStatus getStatus() {
        return status;
    }

    public void setStatus(final QosNodeStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        String ret = super.toString();

        // Each attribute is appended only when it is non-null, so a policy map without a tunnel
        // leaves out the tunnel part.
        if (this.getDirection() != null) {
            ret += " Direction: " + this.getDirection().getDisplayName();
        }
        if (this.getIfIndex() != null) {
            ret += " IfIndex: " + this.getIfIndex();
        }
        if (this.getQosIfType() != null) {
            ret += " QosIfType: " + this.getQosIfType();
        }
        if (this.getTunnelDstAddr() != null) {
            ret += " TunnelDstAddr: " + this.getTunnelDstAddr();
        }

        return ret;
    }
}
