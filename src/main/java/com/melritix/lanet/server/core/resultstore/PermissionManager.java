/*
 * Decides whether a user may read a stored result. The owner always may, and others may only when
 * public results are included and the result is marked PUBLIC. An unknown id is an error.
 */
package com.melritix.lanet.server.core.resultstore;

import com.melritix.commons.util.ValidationUtils;

import java.util.UUID;

/**
 * Contains rules of access to report result.
 */
public class PermissionManager {

    private final String NO_RESULT_FOUND_ERROR = "No result was found for given id %s";
    private final ResultsStore<?> resultsStore;

    public PermissionManager(ResultsStore<?> resultsStore) {
        this.resultsStore = resultsStore;
    }

    /** Rules of access to the report result. */
    public boolean allowAccess(UUID id, String user, boolean includePublicResults) {
        ValidationUtils.checkNull(id);
        StoreIndex.KeyResultInformation keyInfo = resultsStore.getKeyResultInformation(id);
        if (keyInfo != null) {
            // A null user never matches an owner, so a caller without a user name can only reach
            // public results.
            if (user != null && user.equals(keyInfo.getUsername())) {
                return true;
            }
            if (includePublicResults && keyInfo.getVisibility() == ResultVisibility.PUBLIC) {
                return true;
            }
            return false;
        }
        // Reached only when the store has no entry for the id, so callers get
        // IllegalArgumentException rather than false.
        throw new IllegalArgumentException(String.format(NO_RESULT_FOUND_ERROR, id.toString()));
    }
}
