/*
 * Carries the outcome of a flow grab across several devices, keyed by DeviceSerial, together with
 * the display filter and technology types, or else an error. The public constructor takes a
 * hasError flag: without errors it copies the task-return map, and with errors it checks only the
 * error list. isError and getErrorList delegate to the NFErrorResultImpl it builds.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class NFSystemGrabCommandResult implements CommandResult, NFErrorResult, Serializable {

    /**
     * A LinkedHashMap, so the copy keeps the iteration order of the map given to the constructor;
     * on error it stays empty rather than null.
     */
    private final Map<DeviceSerial, NFDeviceTaskReturn> taskReturnMap = new LinkedHashMap<>();
    private final ResolvedNFDisplayFilter displayFilter;
    private final Set<FlowTechnologyTypeDefinition> flowTechTypes;
    private final NFErrorResult errorResult;
    private final boolean cachedData;

    /**
     * taskReturnMap is checked only when hasError is false, and errorList only when it is true.
     * displayFilter and flowTechTypes are stored unchecked in both cases.
     */
    public NFSystemGrabCommandResult(boolean hasError, boolean cachedData, Map<DeviceSerial, NFDeviceTaskReturn> taskReturnMap,
                                     ResolvedNFDisplayFilter displayFilter, Set<FlowTechnologyTypeDefinition> flowTechTypes, List<Throwable> errorList) {
        super();
        if (!hasError) {
            ValidationUtils.checkNull(taskReturnMap, "taskReturn cannot be null if there are no errors");
            this.taskReturnMap.putAll(taskReturnMap);
        } else {
            ValidationUtils.checkNull(errorList, "errorList cannot be null if there are errors");
        }
        this.cachedData = cachedData;
        this.displayFilter = displayFilter;
        this.flowTechTypes = flowTechTypes;
        if (hasError) {
            this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
        } else {
            this.errorResult = NFErrorResultImpl.newNoErrorInstance();
        }
    }

    /**
     * Builds the error form with one throwable in a new list, cachedData false, and a null filter
     * and technology types.
     */
    public static NFSystemGrabCommandResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);
        List<Throwable> errorList = new ArrayList<>();
        errorList.add(error);
        return new NFSystemGrabCommandResult(true, false, null, null, null, errorList);
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }

    /**
     * Returns the internal map itself, which is empty for error instances.
     */
    public Map<DeviceSerial, NFDeviceTaskReturn> getTaskReturnMap() {
        return taskReturnMap;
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
