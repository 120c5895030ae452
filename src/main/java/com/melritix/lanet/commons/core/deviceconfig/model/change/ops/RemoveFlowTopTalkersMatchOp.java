/*
 * A change operation that removes the flow top-talkers match of one type from a ConfigModel. The
 * type is fixed at construction, where null throws IllegalArgumentException. performChange hands
 * the type straight to removeFlowTopTalkersMatch and returns that call's model, with no existence
 * check of its own. Equality and hash depend on the type alone, so any two ops built for the same
 * type are interchangeable in sets and maps.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveFlowTopTalkersMatchOp implements ChangeOp {

	private final FlowTopTalkersMatch.Type matchType;

	public RemoveFlowTopTalkersMatchOp(final FlowTopTalkersMatch.Type matchType) {
		if (matchType == null) {
			throw new IllegalArgumentException("match is null");
		}
		this.matchType = matchType;
	}

	public FlowTopTalkersMatch.Type getMatchType() {
		return matchType;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeFlowTopTalkersMatch(matchType);
	}

	@Override
	public String toString() {
		return "RemoveFlowTopTalkersMatchOp[" //
				+ "matchType=" + matchType + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveFlowTopTalkersMatchOp)) {
			return false;
		}
		RemoveFlowTopTalkersMatchOp op = (RemoveFlowTopTalkersMatchOp) o;
		return Objects.equals(matchType, op.matchType);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(matchType);
	}
}
