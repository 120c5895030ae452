/*
 * Bundles two task outcomes for one device interface into a single command result. Each outcome
 * has its own NFInterfaceTaskReturn and bean list, kept alongside the device serial, interface
 * name, flow direction filter, bit rate aggregation type and a missing-data flag. The constructor
 * checks all eight object arguments with ValidationUtils.checkNull before storing them, and it
 * copies both bean lists into fresh ArrayLists. The list getters return those internal lists, so
 * edits made through them change this result.
 */
package com.melritix.lanet.remote.netflow.result.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.util.ArrayList;
import java.util.List;

/**
 * Hold the initial grab result for a netflow interface.
 */
public class NFInterfaceInitialGrabResult implements CommandResult
{
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final NFFlowInterface interfaceFilterDirection;
    /**
     * Required non-null and passed through unchanged for whoever reads the result.
     */
    private final AggregatorBitRateAggregationType aggregateType;

    /**
     * First and second outcomes are kept apart; nothing here merges, orders or compares the two
     * bean lists.
     */
    private final NFInterfaceTaskReturn firstTaskReturn;
    private final List<NFInterfaceBean> firstBeans = new ArrayList<>();

    private final NFInterfaceTaskReturn secondTaskReturn;
    private final List<NFInterfaceBean> secondBeans = new ArrayList<>();

    /**
     * Plain flag supplied by the caller; the constructor does not derive it from the bean lists or
     * task returns, so it can disagree with them.
     */
    private final boolean isMissingData;

    public NFInterfaceInitialGrabResult(final DeviceSerial deviceSerial,
                                        final String interfaceName,
                                        final NFFlowInterface interfaceFilterDirection,
                                        final AggregatorBitRateAggregationType aggregateType,
                                        final NFInterfaceTaskReturn firstTaskReturn,
                                        final List<NFInterfaceBean> firstBeans,
                                        final NFInterfaceTaskReturn secondTaskReturn,
                                        final List<NFInterfaceBean> secondBeans,
                                        final boolean isMissingData)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(interfaceFilterDirection);
        ValidationUtils.checkNull(aggregateType);
        // Both task returns are required even when a bean list is empty, because an empty list
        // still passes its null check.
        ValidationUtils.checkNull(firstTaskReturn);
        ValidationUtils.checkNull(secondTaskReturn);
        ValidationUtils.checkNull(firstBeans);
        ValidationUtils.checkNull(secondBeans);
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.interfaceFilterDirection = interfaceFilterDirection;
        this.aggregateType = aggregateType;
        this.firstTaskReturn = firstTaskReturn;
        // This copy keeps later changes to the caller's list out of this result, and the same
        // holds for the second list.
        this.firstBeans.addAll(firstBeans);
        this.secondTaskReturn = secondTaskReturn;
        this.secondBeans.addAll(secondBeans);
        this.isMissingData = isMissingData;
    }

    public DeviceSerial getDeviceSerial()
    {
        return deviceSerial;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public NFFlowInterface getInterfaceFilterDirection()
    {
        return interfaceFilterDirection;
    }

    public AggregatorBitRateAggregationType getAggregateType()
    {
        return aggregateType;
    }

    public NFInterfaceTaskReturn getFirstTaskReturn()
    {
        return firstTaskReturn;
    }

    public NFInterfaceTaskReturn getSecondTaskReturn()
    {
        return secondTaskReturn;
    }

    public List<NFInterfaceBean> getFirstBeans()
    {
        return firstBeans;
    }

    public List<NFInterfaceBean> getSecondBeans()
    {
        return secondBeans;
    }

    public boolean isMissingData()
    {
        return this.isMissingData;
    }
}
