package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;

import java.util.Objects;

/**
 * The given statement names the entry to relocate, and this op does not check that it is present.
 * The model decides what happens when no entry matches. For example, moving c to index 0 in [a, b,
 * c] gives [c, a, b].
 */
public final class MoveMatchStatementOp implements ChangeOp {
    private final String className;
    private final int index;
    private final MatchStatement matchStatement;

    /**
     * Construct a change operation that moves an existing match-statement into the
     * class-map with the given name at the given position in its list.
     * The index affects
     * intrinsic ordering of the elements in the class-map's list. That is, all
     * elements with larger indices will be pushed back in order to make space
     * for the new element.
     * Note that the given matchStatement *will not* be inserted
     * into the class-map; rather, it is assumed to already be in the list.
     *
     * @param className      the name of the class-map whose list should move the given
*                       element. Cannot be null.
     * @param index          the index to which the given element should be moved. Must be non-negative.
*                       May equal the size of the list, which is akin to appending.
     * @param matchStatement cannot be null
     */
    public MoveMatchStatementOp(String className, int index, MatchStatement matchStatement) {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (index < 0) {
            // Only negative indexes are rejected here. No upper bound is checked by this op.
            throw new IllegalArgumentException("index is less than zero");
        }
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        this.className = className;
        this.index = index;
        this.matchStatement = matchStatement;
    }

    public String getClassName() {
        return className;
    }

    public int getIndex() {
        return index;
    }

    public MatchStatement getMatchStatement() {
        return matchStatement;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.moveMatchStatement(className, index, matchStatement);
    }

    @Override
    public String toString() {
        return "MoveMatchStatementOp[index=" + index + ",className=" + className + ",matchStatement=" + matchStatement + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MoveMatchStatementOp)) {
            return false;
        }
        MoveMatchStatementOp op = (MoveMatchStatementOp) o;
        // Compares all three fields, so a move to a different index or in a different class-map is
        // a different op.
        return index == op.index && Objects.equals(className, op.className) && Objects.equals(matchStatement, op.matchStatement);
    }

    @Override
    public int hashCode() {
        // Unlike InsertMatchStatementOp, the index is part of the hash. XOR of all three fields
        // stays consistent with equals.
        return index ^ Objects.hashCode(className) ^ Objects.hashCode(matchStatement);
    }
}
