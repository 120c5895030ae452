/*
 * Carries the outcome of one flow grab for a device: either the NFDeviceTaskReturn with its
 * display filter and technology types, or a result holding a single error. The private constructor
 * takes a hasError flag that decides which values are checked and which NFErrorResultImpl is
 * built. The three factories fix that flag and the cached flag. isError and getErrorList delegate
 * to the wrapped error result.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class NFGrabCommandResult implements CommandResult, NFErrorResult, Serializable {

    private final NFDeviceTaskReturn taskReturn;
    private final ResolvedNFDisplayFilter displayFilter;
    private final Set<FlowTechnologyTypeDefinition> flowTechTypes;
    private final NFErrorResult errorResult;
    private final boolean cachedData;

    /**
     * With hasError false only taskReturn is checked here, and with hasError true only errorList.
     * The other values are stored as given, so the error path leaves taskReturn, displayFilter and
     * flowTechTypes null.
     */
    private NFGrabCommandResult(boolean hasError, boolean cachedData, NFDeviceTaskReturn taskReturn, ResolvedNFDisplayFilter displayFilter,
                                Set<FlowTechnologyTypeDefinition> flowTechTypes, List<Throwable> errorList) {
        super();
        if (!hasError) {
            ValidationUtils.checkNull(taskReturn, "taskReturn cannot be null if there are no errors");
        } else {
            ValidationUtils.checkNull(errorList, "errorList cannot be null if there are errors");
        }
        this.cachedData = cachedData;
        this.taskReturn = taskReturn;
        this.displayFilter = displayFilter;
        this.flowTechTypes = flowTechTypes;
        if (hasError) {
            this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
        } else {
            this.errorResult = NFErrorResultImpl.newNoErrorInstance();
        }
    }

    /**
     * Cached and non-cached instances differ only in the cachedData flag; both require a non-null
     * task return, filter and technology types, and both carry the no-error result.
     */
    public static NFGrabCommandResult newCachedInstance(NFDeviceTaskReturn taskReturn, ResolvedNFDisplayFilter displayFilter,
                                                        Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        ValidationUtils.checkNull(taskReturn);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(flowTechTypes);
        return new NFGrabCommandResult(false, true, taskReturn, displayFilter, flowTechTypes, null);
    }

    public static NFGrabCommandResult newNonCachedInstance(NFDeviceTaskReturn taskReturn, ResolvedNFDisplayFilter displayFilter,
                                                           Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        ValidationUtils.checkNull(taskReturn);
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(flowTechTypes);
        return new NFGrabCommandResult(false, false, taskReturn, displayFilter, flowTechTypes, null);
    }

    /**
     * Wraps the one throwable in a fresh list; cachedData is false and every other value is null,
     * so callers need to check isError before using getTaskReturn.
     */
    public static NFGrabCommandResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);
        List<Throwable> errorList = new ArrayList<>();
        errorList.add(error);
        return new NFGrabCommandResult(true, false, null, null, null, errorList);
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }

    public NFDeviceTaskReturn getTaskReturn() {
        return taskReturn;
    }

    public ResolvedNFDisplayFilter getDisplayFilter() {
        return displayFilter;
    }

    public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypes() {
        return flowTechTypes;
    }

    public boolean isCachedData() {
        return cachedData;
    }
}
