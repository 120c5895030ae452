/*
 * Holds one flow top talkers match and, when applied, passes it to
 * ConfigModel.addFlowTopTalkersMatch, returning the model that call yields. The constructor
 * refuses null. Equality and hashing follow the match alone, so equal matches produce equal ops.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Add a flow top talkers match.
 */
@Immutable
public final class AddFlowTopTalkersMatchOp implements ChangeOp {

    private final FlowTopTalkersMatch match;

    /**
     * Refusing null here lets toString call match.toString directly, without a null guard.
     */
    public AddFlowTopTalkersMatchOp(FlowTopTalkersMatch match) {
        if (match == null) {
            throw new IllegalArgumentException("match is null");
        }

        this.match = match;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // No check for an existing equal match is made before adding; how duplicates are handled
        // is left to the model.
        return model.addFlowTopTalkersMatch(match);
    }

    public FlowTopTalkersMatch getMatch() {
        return match;
    }

    @Override
    public String toString() {
        return "AddFlowTopTalkersMatchOp[match="
                + match.toString()
                + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddFlowTopTalkersMatchOp)) {
            return false;
        }

        AddFlowTopTalkersMatchOp op = (AddFlowTopTalkersMatchOp) o;

        return Objects.equals(match, op.match);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(match);
    }
}
