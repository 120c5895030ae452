/*
 * Answers a request for a device's selected interfaces, either with an InterfaceInfoMap or with an
 * error list. Both private constructors check the request against null; the query time and device
 * serial getters then read from it. Each constructor builds the matching NFErrorResultImpl, and
 * the error form leaves the interface map null.
 */
package com.melritix.lanet.remote.netflow.dto.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.remote.netflow.request.NFGetSelectedInterfacesRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NFSelectedInterfacesResult implements CommandResult, NFErrorResult, Serializable {

    private final NFGetSelectedInterfacesRequest request;
    private final InterfaceInfoMap interfaceInfoMap;
    private final NFErrorResult errorResult;

    /**
     * Success form: request and map are both checked against null, and the error result is the
     * no-error instance.
     */
    private NFSelectedInterfacesResult(NFGetSelectedInterfacesRequest request, InterfaceInfoMap interfaceInfoMap) {
        super();
        ValidationUtils.checkNull(request);
        ValidationUtils.checkNull(interfaceInfoMap);
        this.request = request;
        this.interfaceInfoMap = interfaceInfoMap;
        this.errorResult = NFErrorResultImpl.newNoErrorInstance();
    }

    private NFSelectedInterfacesResult(NFGetSelectedInterfacesRequest request, List<Throwable> errorList) {
        super();
        ValidationUtils.checkNull(request);
        this.request = request;
        this.interfaceInfoMap = null;
        this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
    }

    public static NFSelectedInterfacesResult newInstance(NFGetSelectedInterfacesRequest request, InterfaceInfoMap interfaceInfoMap) {
        return new NFSelectedInterfacesResult(request, interfaceInfoMap);
    }

    /**
     * Wraps the single error in a new list and goes through the list-based error constructor.
     */
    public static NFSelectedInterfacesResult newErrorInstance(NFGetSelectedInterfacesRequest request, Throwable error) {
        ValidationUtils.checkNull(error);
        List<Throwable> errorList = new ArrayList<>();
        errorList.add(error);
        return new NFSelectedInterfacesResult(request, errorList);
    }

    public static NFSelectedInterfacesResult newErrorInstance(NFGetSelectedInterfacesRequest request, List<Throwable> errorList) {
        return new NFSelectedInterfacesResult(request, errorList);
    }

    /**
     * Both constructors check request against null, so this getter and getDeviceSerial read from
     * the request instead of storing their own values.
     */
    public long getQueryTime() {
        return request.getQueryTime();
    }

    public DeviceSerial getDeviceSerial() {
        return request.getDeviceSerial();
    }

    /**
     * Null for error instances, so check isError first.
     */
    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }
}
