/*
 * Pairs the group changes of an edit with the master layout PropNode that goes with them, and the
 * constructor requires both to be non-null. Equality, hashing and text output all delegate to
 * these two held values.
 */
package com.melritix.lanet.client.core.topology.groups.controller.command.result;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Command result bean for synchronizing the actual master layout.
 */
@Immutable
public class SynchronizeMasterLayoutResult implements CommandResult {

    private final EditGroupsResult editGroupsResult;
    private final PropNode masterLayout;

    public SynchronizeMasterLayoutResult(final EditGroupsResult editGroupsResult, final PropNode masterLayout) {
        ValidationUtils.checkNull(editGroupsResult);
        ValidationUtils.checkNull(masterLayout);

        this.editGroupsResult = editGroupsResult;
        this.masterLayout = masterLayout;
    }

    public EditGroupsResult getEditGroupsResult() {
        return editGroupsResult;
    }

    public PropNode getMasterLayout() {
        return masterLayout;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final SynchronizeMasterLayoutResult other = (SynchronizeMasterLayoutResult) obj;
        // Equality defers to EditGroupsResult.equals, which compares the device-remove flag and
        // the group and member collections but not the source or the derived device sets, so
        // results from different sources can be equal.
        return Objects.equals(getEditGroupsResult(), other.getEditGroupsResult()) && Objects.equals(getMasterLayout(), other.getMasterLayout());
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 31 * hash + Objects.hashCode(this.editGroupsResult);
        hash = 31 * hash + Objects.hashCode(this.masterLayout);
        return hash;
    }

    @Override
    public String toString() {
        // The nested result's toString builds fresh copies of its group maps on every call.
        return getClass().getSimpleName() + "[editGroupsResult=" + editGroupsResult + ", masterLayout=" + masterLayout + "]";
    }
}
