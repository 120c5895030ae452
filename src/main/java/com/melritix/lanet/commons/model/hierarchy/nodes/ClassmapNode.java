/*
 * Wraps a class entity from the device configuration as a node in a QoS hierarchy tree, and reads
 * the node's name, description and match operator from that entity. A node is built with an
 * entity, built empty through HierarchyNodeFactory.getNode and filled by setClass, or made by
 * deepCopy through the private constructor. Equality, hashing and copying cover the inherited name
 * and index fields, the entity and the ordered children, and the children are compared and copied
 * recursively. getName, getDescription, getMatchInfo and toString all dereference the entity, so
 * it must be set before any of them is called.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.Class;
import com.melritix.lanet.commons.domain.MatchInfo;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ClassmapNode extends GenericQosNode {

//------------------------------------------------------------------------------
//    Properties
//------------------------------------------------------------------------------

    private Class clazz;

//------------------------------------------------------------------------------
//    Public methods
//------------------------------------------------------------------------------

    public ClassmapNode(final Class classmap) {
        super();
        // Rejecting null here keeps the getters that read the entity from failing later.
        if (classmap == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        this.clazz = classmap;
    }

    /**
     * Leaves clazz null. HierarchyNodeFactory.getNode uses this constructor for the CLASS code, so
     * setClass must follow before any getter that reads the entity.
     */
    public ClassmapNode() {
        super();
    }

    /**
     * Only deepCopy calls this. It sets the five inherited fields directly and leaves clazz for
     * the caller to assign.
     */
    private ClassmapNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

//------------------------------------------------------------------------------
//    Overriden API
//------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClassmapNode)) {
            return false;
        }
        final ClassmapNode other = (ClassmapNode) obj;

        // Compares the stored name field, not getName(). Children are compared as ordered lists,
        // so two nodes with the same children in a different order are unequal.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(clazz, other.clazz)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // Combines with XOR the same values that equals compares, so equal nodes always get the
        // same hash.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex) ^ Objects.hashCode(clazz)
            ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public ClassmapNode deepCopy() {
        final ClassmapNode result = new ClassmapNode(name, objectIndex, configIndex, policyIndex, parentIndex);
        // The copy shares the same Class instance; only the node tree below it is duplicated.
        result.clazz = clazz;

        // Each child builds its own subtree copy, and the copies are appended in the original
        // order, which equals depends on.
        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

//------------------------------------------------------------------------------
//    Getters / Setters
//------------------------------------------------------------------------------

    public Class getClazz() {
        return clazz;
    }

    public void setClass(final Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        this.clazz = clazz;
    }

    @Override
    public String getName() {
        // Throws NullPointerException when no entity has been set. PolicymapNode.getName falls
        // back to the inherited name in that case, but this method does not.
        return clazz.getName();
    }

    public String getDescription() {
        return clazz.getDescription();
    }

    public MatchInfo getMatchInfo() {
        return clazz.getMatchOperator();
    }

    @Override
    public String toString() {
        String ret;
        ret = super.toString();
        // The match text is appended only when the entity has a match operator, and the entity
        // itself must be set.
        if (getMatchInfo() != null) {
            ret += " " + getMatchInfo().getDisplayName();
        }
        return ret;
    }
}
