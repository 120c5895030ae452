/*
 * QosQueryEvent variant that carries interface summary DTOs instead of query data. Every inherited
 * accessor throws UnsupportedOperationException, so callers must check the type and use
 * getInterfaceSummaryData.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.dto.state.InterfaceSummaryDataDto;

import java.util.ArrayList;
import java.util.List;

public class InterfacesSummaryEvent implements QosQueryEvent {

    private final List<InterfaceSummaryDataDto> interfaceSummaryData = new ArrayList<>();

    /**
     * The argument is null-checked and then copied, so later changes to the caller's list do not
     * reach this event.
     */
    public InterfacesSummaryEvent(final List<InterfaceSummaryDataDto> interfaceBandwidthData) {
        ValidationUtils.checkNull(interfaceBandwidthData);
        this.interfaceSummaryData.addAll(interfaceBandwidthData);
    }

    /**
     * Returns the internal copy, so changes made through it alter this event.
     */
    public List<InterfaceSummaryDataDto> getInterfaceSummaryData() {
        return interfaceSummaryData;
    }

    @Override
    public List<QosQueryData> getInboundData() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }

    @Override
    public List<QosQueryData> getOutboundData() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }

    @Override
    public List<QosQueryData> getUsage() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }

    @Override
    public List<QosQueryData> getDeviceAvailData() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }

    @Override
    public List<QosInterfaceErrorData> getInterfaceErrorData() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }

    /**
     * Even getException throws, so a generic error check on QosQueryEvent fails for this type.
     */
    @Override
    public Exception getException() {
        throw new UnsupportedOperationException("Call getInterfaceSummaryData() instead.");
    }
}
