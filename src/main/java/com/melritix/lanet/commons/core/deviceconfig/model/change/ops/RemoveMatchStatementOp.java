/*
 * A change operation that removes one match statement from a class, identified by name, in a
 * ConfigModel. The constructor rejects a null class name or a null statement with
 * IllegalArgumentException; an empty class name is not checked. performChange passes both values
 * to removeMatchStatement and returns the model it produces. equals needs both the class name and
 * the statement to match, and hashCode combines the two.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;

import java.util.Objects;

public final class RemoveMatchStatementOp implements ChangeOp {

	private final String className;
	private final MatchStatement matchStatement;

	public RemoveMatchStatementOp(final String className,
	                              final MatchStatement matchStatement) {
		if (className == null) {
			throw new IllegalArgumentException("className is null");
		}
		if (matchStatement == null) {
			throw new IllegalArgumentException("matchStatement is null");
		}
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
		// The class name selects the class within the model, and the statement object selects the
		// entry inside it. Matching is left to removeMatchStatement.
		return model.removeMatchStatement(className, matchStatement);
	}

	@Override
	public String toString() {
		return "RemoveMatchStatementOp[className=" + className //
				+ ",matchStatement=" + matchStatement + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveMatchStatementOp)) {
			return false;
		}
		RemoveMatchStatementOp op = (RemoveMatchStatementOp) o;
		// Both fields must be equal. The same statement under another class name is a different
		// op.
		return Objects.equals(className, op.className) && Objects.equals(matchStatement, op.matchStatement);
	}

	@Override
	public int hashCode() {
		// XOR of the two field hashes, consistent with equals because equal ops have equal fields.
		return Objects.hashCode(className) ^ Objects.hashCode(matchStatement);
	}
}
