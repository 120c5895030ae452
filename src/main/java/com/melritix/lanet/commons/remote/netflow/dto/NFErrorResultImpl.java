/*
 * Implements NFErrorResult as a value built only through static factories: a no-error instance,
 * one holding a single throwable, or one holding a copied list. The error flag is true exactly
 * when a non-empty list was supplied; otherwise the error list is null rather than empty.
 */
package com.melritix.lanet.commons.remote.netflow.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NFErrorResultImpl implements CommandResult, NFErrorResult, Serializable {
    private final boolean error;
    private final List<Throwable> errorList;

    private NFErrorResultImpl() {
        this.error = false;
        this.errorList = null;
    }

    private NFErrorResultImpl(List<Throwable> errorList) {
        // Null and empty lists both collapse to the no-error state.
        if (errorList == null || errorList.isEmpty()) {
            this.error = false;
            this.errorList = null;
        } else {
            this.error = true;
            // The list is copied before wrapping, so later changes to the caller's list don't show
            // through.
            this.errorList = Collections.unmodifiableList(new ArrayList(errorList));
        }
    }

    public static NFErrorResultImpl newNoErrorInstance() {
        return new NFErrorResultImpl();
    }

    public static NFErrorResultImpl newErrorInstance(Throwable error) {
        // A null throwable gives a no-error instance instead of a list holding null.
        if (error != null) {
            List<Throwable> errorList = new ArrayList<>();
            errorList.add(error);
            return new NFErrorResultImpl(errorList);
        } else {
            return newNoErrorInstance();
        }
    }

    public static NFErrorResultImpl newErrorInstance(List<Throwable> errorList) {
        return new NFErrorResultImpl(errorList);
    }

    @Override
    public boolean isError() {
        return error;
    }

    @Override
    public List<Throwable> getErrorList() {
        // Callers must check isError or handle null, since no-error instances return null here.
        return errorList;
    }
}
