package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter for flows of one named interface on one device in one direction. The constructor rejects
 * a null device, a null or empty name, and a null direction. The setters store whatever they are
 * given.
 */
public class FlowInterfaceFilter implements Serializable
{
    private static final Logger LOGGER = LogManager.getLogger();

    private NFFlowInterface    interfaceFilterDirection;
    private DeviceSerial       deviceSerial;
    private String             interfaceName;

    private FlowInterfaceFilter(final DeviceSerial deviceSerial, final String interfaceName, final NFFlowInterface interfaceFilterDirection)
    {
        super();

        if (deviceSerial == null)
            throw new IllegalArgumentException("deviceSerial is null");
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        if ("".equals(interfaceName))
            throw new IllegalArgumentException("interfaceName is an empty string");
        if (interfaceFilterDirection == null)
            throw new IllegalArgumentException("interfaceFilterDirection is null");

        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.interfaceFilterDirection = interfaceFilterDirection;
    }

    /**
     * Initializes a new instance of the {@link FlowInterfaceFilter} class using the specified parameters.
     *
     * @param deviceSerial The device serial of the Nf device. Cannot be null.
     * @param interfaceName The Nf interface name. Cannot be null or an empty string.
     * @param interfaceFilterDirection The Nf interface flow direction. Cannot be null.
     *
     * @throws IllegalArgumentException
     *             If any of the specified parameters are null, or if the specified interface name is an empty string.
     */
    public static FlowInterfaceFilter newInstance(final DeviceSerial deviceSerial, final String interfaceName, final NFFlowInterface interfaceFilterDirection)
    {
        return new FlowInterfaceFilter(deviceSerial, interfaceName, interfaceFilterDirection);
    }

    /**
     * Initializes a new instance of the {@link FlowInterfaceFilter} class using the specified parameters.
     *
     * @param flowInterfaceFilter Another FlowInterfaceFilter object that will be used to initialize the new instance. Cannot be null.
     *
     * @throws IllegalArgumentException
     *             If any of the values of the specified filter are null, or if its interface name is an empty string.
     */
    public static FlowInterfaceFilter newInstance(final FlowInterfaceFilter flowInterfaceFilter)
    {
        // The copy goes through the checking constructor. A source whose fields were set to null
        // or an empty name through setters therefore makes this throw IllegalArgumentException.
        return new FlowInterfaceFilter(flowInterfaceFilter.getDeviceSerial(), flowInterfaceFilter.getInterfaceName(), flowInterfaceFilter.getInterfaceFilterDirection());
    }

    public DeviceSerial getDeviceSerial()
    {
        return deviceSerial;
    }

    public void setDeviceSerial(final DeviceSerial deviceSerial)
    {
        this.deviceSerial = deviceSerial;
    }

    public NFFlowInterface getInterfaceFilterDirection()
    {
        return interfaceFilterDirection;
    }

    public void setInterfaceFilterDirection(final NFFlowInterface interfaceFilterDirection)
    {
        this.interfaceFilterDirection = interfaceFilterDirection;
    }

    public String getInterfaceName()
    {
        return interfaceName;
    }

    public void setInterfaceName(final String interfaceName)
    {
        this.interfaceName = interfaceName;
    }

    @Override
    public boolean equals(final Object obj)
    {
        // Devices are compared by serial string, not by DeviceSerial.equals. All three fields are
        // dereferenced, so this relies on them being non-null as the constructor leaves them.
        if (obj instanceof FlowInterfaceFilter)
        {
            final FlowInterfaceFilter flowInterfaceFilter = (FlowInterfaceFilter) obj;
            return (deviceSerial.getSerialString().equals(flowInterfaceFilter.getDeviceSerial().getSerialString()) && interfaceName.equals(flowInterfaceFilter.getInterfaceName()) && interfaceFilterDirection
                    .equals(flowInterfaceFilter.getInterfaceFilterDirection()));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Each field counts as 0 when null.
        hash = 97 * hash + (interfaceFilterDirection != null ? interfaceFilterDirection.hashCode() : 0);
        hash = 97 * hash + (deviceSerial != null ? deviceSerial.hashCode() : 0);
        hash = 97 * hash + (interfaceName != null ? interfaceName.hashCode() : 0);
        return hash;
    }

}
