package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;

import java.util.Objects;

/**
 * The target class-map is chosen by name alone. For example, inserting s at index 0 into a
 * class-map holding [a, b] gives [s, a, b].
 */
public final class InsertMatchStatementOp implements ChangeOp {
    private final String className;
    private final int index;
    private final MatchStatement matchStatement;

    /**
     * Construct a change operation that inserts the given match statement into the
     * class-map with the given name at the given position in its list.
     * The index affects
     * intrinsic ordering of the elements in the class-map's list. That is, all
     * elements with larger indices will be pushed back in order to make space
     * for the new element.
     *
     * @param className      the name of the class-map whose list should have an element inserted into. Cannot be null.
     * @param index          the index at which the new element should be inserted. Must be non-negative. May equal the size of the list, which is akin to appending.
     * @param matchStatement cannot be null
     */
    public InsertMatchStatementOp(String className, int index, MatchStatement matchStatement) {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        // Only negative indexes are rejected here. An upper bound past the list's size is not
        // checked by this op.
        if (index < 0) {
            throw new IllegalArgumentException("index is negative");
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
        return model.insertMatchStatement(className, index, matchStatement);
    }

    @Override
    public String toString() {
        return "InsertMatchStatementOp[className=" + className + ",index=" + index + ",matchStatement=" + matchStatement + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsertMatchStatementOp)) {
            return false;
        }
        InsertMatchStatementOp op = (InsertMatchStatementOp) o;
        return Objects.equals(className, op.className) && index == op.index && Objects.equals(matchStatement, op.matchStatement);
    }

    @Override
    public int hashCode() {
        // The index is left out of the hash, which is still consistent with equals. Ops that
        // differ only by index share a hash code.
        return Objects.hashCode(className) ^ Objects.hashCode(matchStatement);
    }
}
