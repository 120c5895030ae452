/*
 * Command result for one device interface that records the device serial, interface name, flow
 * direction filter, the task's NFInterfaceTaskReturn and the NFInterfaceBean list that goes with
 * it. Every constructor argument goes through ValidationUtils.checkNull before any field is set,
 * and the bean list is copied into a new ArrayList. Getters return the stored references,
 * including the internal list, so a caller editing that list changes this result.
 */
package com.melritix.lanet.remote.netflow.result.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.util.ArrayList;
import java.util.List;

public class NFInterfaceGrabResult implements CommandResult
{
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final NFFlowInterface interfaceFilterDirection;
    private final NFInterfaceTaskReturn taskReturn;
    /**
     * Owned by this object: the constructor copies the caller's list, so later changes to that
     * list do not reach here, though the bean objects themselves are shared.
     */
    private final List<NFInterfaceBean> beans = new ArrayList<>();

    public NFInterfaceGrabResult(final DeviceSerial deviceSerial,
                                 final String interfaceName,
                                 final NFFlowInterface interfaceFilterDirection,
                                 final NFInterfaceTaskReturn taskReturn,
                                 final List<NFInterfaceBean> beans)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(interfaceFilterDirection);
        ValidationUtils.checkNull(taskReturn);
        ValidationUtils.checkNull(beans);
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.interfaceFilterDirection = interfaceFilterDirection;
        this.taskReturn = taskReturn;
        this.beans.addAll(beans);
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

    public NFInterfaceTaskReturn getTaskReturn()
    {
        return taskReturn;
    }

    public List<NFInterfaceBean> getBeans()
    {
        return beans;
    }
}
