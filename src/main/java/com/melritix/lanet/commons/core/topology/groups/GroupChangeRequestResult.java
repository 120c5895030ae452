/*
 * Wraps the outcome of a group change request: the change set holding the successful and failed
 * operations, the requesting user, and the last user who made changes. The success and failure
 * lists are delegated to the wrapped GroupChangeOpChanges. getFailedCauseString passes that same
 * change set to GroupChangeOpFailureStrings, so failure messages can resolve group names from it.
 */
package com.melritix.lanet.commons.core.topology.groups;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The response from a group change request.
 */
@Immutable
public class GroupChangeRequestResult implements Serializable {
    private final String requestingUsername;
    private final GroupChangeOpChanges groupChanges;
    private final String lastUserThatMadeChanges;

    public GroupChangeRequestResult(String requestingUsername, GroupChangeOpChanges groupChanges,
            String lastUserThatMadeChanges) {
        // Only the change set is mandatory; null usernames are normalised to empty strings, so the
        // username getters never return null.
        ValidationUtils.checkNull(groupChanges);
        if (requestingUsername == null) {
            this.requestingUsername = "";
        } else {
            this.requestingUsername = requestingUsername;
        }
        this.groupChanges = groupChanges;
        if (lastUserThatMadeChanges == null) {
            this.lastUserThatMadeChanges = "";
        } else {
            this.lastUserThatMadeChanges = lastUserThatMadeChanges;
        }
    }

    public String getRequestingUsername() {
        return requestingUsername;
    }

    public List<GroupChangeOp> getSuccessfulChanges() {
        return groupChanges.getSuccessfulChanges();
    }

    public List<FailedGroupChangeOp> getFailedChanges() {
        return groupChanges.getFailedChanges();
    }

    public GroupChangeOpChanges getGroupChangeOpChanges() {
        return groupChanges;
    }

    /**
     * The message builder tolerates a null configuration manager, but this method rejects null for
     * both arguments.
     */
    public String getFailedCauseString(FailedGroupChangeOp failedGroupChangeOp, SdfConfigManager configManager) {
        ValidationUtils.checkNull(failedGroupChangeOp);
        ValidationUtils.checkNull(configManager);
        return GroupChangeOpFailureStrings.getGroupChangeOpFailureString(failedGroupChangeOp.getGroupChangeOp(),
                failedGroupChangeOp.getCause(), groupChanges, configManager);
    }

    public String getLastUserThatMadeChanges() {
        return lastUserThatMadeChanges;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[requestingUsername=" + getRequestingUsername()
                + ", groupChanges=" + getGroupChangeOpChanges()
                + ", lastUserThatMadeChanges=" + getLastUserThatMadeChanges()
                + "]";
    }
}
