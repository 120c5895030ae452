/*
 * Holds the outcome of a display filter command: an error flag, an error list and, when no error
 * is flagged, a display filter UUID and a display filter repository set. Every field is final and
 * set once in the constructor, so the getters only read stored values.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class NFCommandDisplayFilterResult implements CommandResult {

    private final UUID displayFilterUuid;
    private final NFDisplayFilterRepositorySet repositorySet;
    private final boolean error;
    private final List<Throwable> errorList;

    public NFCommandDisplayFilterResult(boolean hasError, final UUID displayFilterUuid,
            final NFDisplayFilterRepositorySet repositorySet, final List<Throwable> errorList) {
        // Only a result without an error must carry both the UUID and the repository set; when
        // hasError is true either may be null.
        if (!hasError) {
            ValidationUtils.checkNull(displayFilterUuid);
            ValidationUtils.checkNull(repositorySet);
        }
        error = hasError;
        this.displayFilterUuid = displayFilterUuid;
        this.repositorySet = repositorySet;
        if (errorList != null) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not show through here.
            this.errorList = Collections.unmodifiableList(new ArrayList<>(errorList));
        } else {
            // A null list stays null, so getErrorList can return null.
            this.errorList = errorList;
        }
    }

    public boolean isError() {
        return error;
    }

    public List<Throwable> getErrorList() {
        return errorList;
    }

    public UUID getDisplayFilterUuid() {
        return displayFilterUuid;
    }

    public NFDisplayFilterRepositorySet getRepositorySet() {
        return repositorySet;
    }

}
