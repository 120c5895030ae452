/*
 * Adds a MatchStatement under the class named className in a ConfigModel. Both values must be
 * non-null, and performChange forwards them to ConfigModel.addMatchStatement and returns its
 * result. equals and hashCode cover both fields, so equal ops can be found and deduplicated in
 * hash-based collections.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;

import java.util.Objects;

public final class AddMatchStatementOp implements ChangeOp {
    private final String className;
    private final MatchStatement matchStatement;

    public AddMatchStatementOp(final String className, final MatchStatement matchStatement) {
        // Null checks run in argument order, so the IllegalArgumentException names the first null
        // argument it finds.
        if (className == null)
            throw new IllegalArgumentException("className is null");
        if (matchStatement == null)
            throw new IllegalArgumentException("matchStatement is null");
        this.className = className;
        this.matchStatement = matchStatement;
    }

    public String getClassName() {
        return className;
    }

    public MatchStatement getMatchStatement() {
        return matchStatement;
    }

    @Override
    public ConfigModel performChange(final ConfigModel model) {
        return model.addMatchStatement(className, matchStatement);
    }

    @Override
    public String toString() {
        return "AddMatchStatementOp[className=" + className + ",matchStatement=" + matchStatement + "]";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AddMatchStatementOp)){ return false; }
        final AddMatchStatementOp op = (AddMatchStatementOp) o;
        return Objects.equals(this.className, op.className) &&
                Objects.equals(this.matchStatement, op.matchStatement);
    }

    @Override public int hashCode() {
        // Combines both field hashes with XOR, matching the two fields that equals compares.
        return Objects.hashCode(this.className) ^ Objects.hashCode(this.matchStatement);
    }
}
