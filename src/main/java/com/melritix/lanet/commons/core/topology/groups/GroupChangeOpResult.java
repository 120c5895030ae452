/*
 * Pairs one group change operation with its outcome, where the failure cause NONE marks success.
 * Static factories build a success result, a failure result from an explicit cause, or a failure
 * result unpacked from a FailedGroupChangeOp. Every one of them goes through the validating
 * constructor. Equality and hashing use both fields, so two results match only when the operation
 * and the cause both agree.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class GroupChangeOpResult {
    private final GroupChangeOp groupChangeOp;
    private final GroupChangeOpFailureCause failureCause;

    /**
     * Both arguments are checked by ValidationUtils.checkNull, so success has to be expressed with
     * NONE rather than a null cause.
     */
    public GroupChangeOpResult(GroupChangeOp groupChangeOp, GroupChangeOpFailureCause failureCause) {
        ValidationUtils.checkNull(groupChangeOp);
        ValidationUtils.checkNull(failureCause);
        this.groupChangeOp = groupChangeOp;
        this.failureCause = failureCause;
    }

    public static GroupChangeOpResult newSuccessfulResult(GroupChangeOp groupChangeOp) {
        return new GroupChangeOpResult(groupChangeOp, GroupChangeOpFailureCause.NONE);
    }

    public static GroupChangeOpResult newFailureResult(GroupChangeOp groupChangeOp,
            GroupChangeOpFailureCause failureCause) {
        // Nothing here rejects NONE; passed that cause, the result reports isFailure() as false.
        return new GroupChangeOpResult(groupChangeOp, failureCause);
    }

    public static GroupChangeOpResult newFailureResult(FailedGroupChangeOp failedGroupChangeOp) {
        ValidationUtils.checkNull(failedGroupChangeOp);
        return new GroupChangeOpResult(failedGroupChangeOp.getGroupChangeOp(), failedGroupChangeOp.getCause());
    }

    public boolean isFailure() {
        // Failure is judged only by comparison with NONE, so every other enum constant counts as a
        // failure.
        return failureCause != GroupChangeOpFailureCause.NONE;
    }

    public GroupChangeOp getGroupChangeOp() {
        return groupChangeOp;
    }

    public GroupChangeOpFailureCause getFailureCause() {
        return failureCause;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash, which keeps it consistent with equals.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.groupChangeOp);
        hash = 67 * hash + Objects.hashCode(this.failureCause);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GroupChangeOpResult other = (GroupChangeOpResult) obj;
        if (!Objects.equals(this.groupChangeOp, other.groupChangeOp)) {
            return false;
        }
        // Enum constants are singletons, so reference comparison is sufficient.
        if (this.failureCause != other.failureCause) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[groupChangeOp=" + getGroupChangeOp() + ", "
                + "failureCause=" + getFailureCause() + "]";
    }
}
