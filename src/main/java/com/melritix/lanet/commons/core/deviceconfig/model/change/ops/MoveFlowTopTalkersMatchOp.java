package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;

import java.util.Objects;

/**
 * Has the same fields as InsertFlowTopTalkersMatchOp but calls moveFlowTopTalkersMatch. The
 * instanceof check keeps an insert and a move with identical fields unequal.
 */
public final class MoveFlowTopTalkersMatchOp implements ChangeOp {
    private final int index;
    private final FlowTopTalkersMatch match;

    /**
     * Construct a change operation that moves the given match to the given position in the top talkers match list.
     * The index affects the intrinsic ordering of the elements in the top talkers match list. That is, all elements
     * with larger indices will be pushed back in order to make space for the new element.
     *
     * @param index the index to which the new element should be moved. Must be non-negative.
     * @param match cannot be null
     */
    public MoveFlowTopTalkersMatchOp(int index, FlowTopTalkersMatch match) {
        // Only negative indexes are rejected here. No upper bound is checked by this op.
        if (index < 0) {
            throw new IllegalArgumentException("index is less than zero");
        }
        if (match == null) {
            throw new IllegalArgumentException("match is null");
        }
        this.index = index;
        this.match = match;
    }

    public int getIndex() {
        return index;
    }

    public FlowTopTalkersMatch getMatch() {
        return match;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.moveFlowTopTalkersMatch(index, match);
    }

    @Override
    public String toString() {
        return "MoveFlowTopTalkersMatchOp[index=" + index + ",match=" + match + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MoveFlowTopTalkersMatchOp)) {
            return false;
        }
        MoveFlowTopTalkersMatchOp op = (MoveFlowTopTalkersMatchOp) o;
        return index == op.index && Objects.equals(match, op.match);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode of a boxed int is the int itself, so this equals index XOR the match's
        // hash.
        return Objects.hashCode(index) ^ Objects.hashCode(match);
    }
}
