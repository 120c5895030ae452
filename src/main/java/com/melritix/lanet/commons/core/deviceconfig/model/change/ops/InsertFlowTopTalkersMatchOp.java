package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;

import java.util.Objects;

/**
 * Targets the model's single top talkers match list, so no parent id is needed. Index 0 puts the
 * match first, and an index equal to the list size appends.
 */
public final class InsertFlowTopTalkersMatchOp implements ChangeOp {
    private final int index;
    private final FlowTopTalkersMatch match;

    /**
     * Construct a change operation that inserts the given match at the given position in the top talkers match list.
     * The index affects the intrinsic ordering of the elements in the top talkers match list. That is, all elements
     * with larger indices will be pushed back in order to make space for the new element.
     *
     * @param index the index at which the new element should be inserted. Must be non-negative. May equal the size
     *              of the list, which is akin to appending.
     * @param match cannot be null
     */
    public InsertFlowTopTalkersMatchOp(int index, FlowTopTalkersMatch match) {
        // Only negative indexes are rejected here. An index beyond the list's size is not checked
        // until the model applies it.
        if (index < 0) {
            throw new IllegalArgumentException("index is negative");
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
        return model.insertFlowTopTalkersMatch(index, match);
    }

    @Override
    public String toString() {
        return "InsertFlowTopTalkersMatchOp[index=" + index + ",match=" + match + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsertFlowTopTalkersMatchOp)) {
            return false;
        }
        InsertFlowTopTalkersMatchOp op = (InsertFlowTopTalkersMatchOp) o;
        return index == op.index && Objects.equals(match, op.match);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode of a boxed int is the int itself, so this equals index XOR the match's
        // hash.
        return Objects.hashCode(index) ^ Objects.hashCode(match);
    }
}
