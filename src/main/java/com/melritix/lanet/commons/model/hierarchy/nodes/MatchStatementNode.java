/*
 * Holds a match statement from the device configuration as a node in the QoS hierarchy tree. A
 * node is built with the statement, built empty through HierarchyNodeFactory.getNode, or made as a
 * deep copy through the private constructor. Equality and hashing use the inherited name and index
 * fields, the statement and the ordered children. deepCopy shares the statement and duplicates the
 * child subtree.
 */
package com.melritix.lanet.commons.model.hierarchy.nodes;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.monitormodel.GenericQosNode;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MatchStatementNode extends GenericQosNode {

    private MatchStatement matchStatement;

    public MatchStatementNode(final MatchStatement matchStatement) {
        super();
        // A null statement is refused here. However, the no-argument constructor leaves the field
        // null and the class has no setter, so getMatchStatement returns null for nodes made by
        // the factory.
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        this.matchStatement = matchStatement;
    }

    public MatchStatementNode() {
        super();
    }

    /**
     * Only deepCopy calls this.
     */
    private MatchStatementNode(final String name, final String objectIndex, final String configIndex, final String policyIndex, final String parentIndex) {
        super(name, objectIndex, configIndex, policyIndex, parentIndex);
    }

//------------------------------------------------------------------------------
//    Public methods
//------------------------------------------------------------------------------

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MatchStatementNode)) {
            return false;
        }
        final MatchStatementNode other = (MatchStatementNode) obj;

        // Children are compared as ordered lists, and each pair is compared through the child's
        // own equals.
        return Objects.equals(name, other.name)
            && Objects.equals(objectIndex, other.objectIndex)
            && Objects.equals(configIndex, other.configIndex)
            && Objects.equals(policyIndex, other.policyIndex)
            && Objects.equals(parentIndex, other.parentIndex)
            && Objects.equals(matchStatement, other.matchStatement)
            && Objects.equals(Collections.list(children()), Collections.list(other.children()));
    }

    @Override
    public int hashCode() {
        // Combines with XOR the same fields that equals compares.
        return Objects.hashCode(name) ^ Objects.hashCode(objectIndex) ^ Objects.hashCode(configIndex)
            ^ Objects.hashCode(policyIndex) ^ Objects.hashCode(parentIndex) ^ Objects.hashCode(matchStatement)
            ^ Objects.hashCode(Collections.list(children()));
    }

    @Override
    public MatchStatementNode deepCopy() {
        final MatchStatementNode result = new MatchStatementNode(name, objectIndex, configIndex, policyIndex, parentIndex);
        // The statement reference is shared between the original and the copy; the statement
        // itself is not cloned.
        result.matchStatement = matchStatement;

        // Copies each child recursively and appends the copies in the original order.
        final List<GenericQosNode> children = Collections.list(children());
        for (final GenericQosNode child : children) {
            result.add(child.deepCopy());
        }

        return result;
    }

//------------------------------------------------------------------------------
//    Getters / Setters
//------------------------------------------------------------------------------

    public MatchStatement getMatchStatement() {
        return matchStatement;
    }
}
