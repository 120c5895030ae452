/*
 * Creates the report connectors for devices, interfaces, subnets, L2 connections, service
 * providers, merged clouds and directional inter-device connections, one static method per kind.
 * Each method passes its argument straight to the matching connector's constructor with no checks,
 * caching or conversion, so a null argument reaches that constructor unchanged.
 */
package com.melritix.lanet.server.rest.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.device.DirectionalInterDeviceInterfaceIdConnection;
import com.melritix.lanet.server.core.topologymanager.SiteTopologyServiceProviderModel;

public class FlowConnectorFactory
{
    private FlowConnectorFactory()
    {
        // static factory methods only
    }

    /**
     * Each call builds a new connector, so two calls with the same serial give two distinct
     * objects.
     */
    public static DeviceFlowConnector newDeviceFlowConnector(DeviceSerial deviceSerial)
    {
        return new DeviceFlowConnector(deviceSerial);
    }

    public static InterfaceFlowConnector newInterfaceFlowConnector(final InterfaceId interfaceId)
    {
        return new InterfaceFlowConnector(interfaceId);
    }

    public static SubnetFlowConnector newSubnetFlowConnector(final Ipv4Subnet subnet)
    {
        return new SubnetFlowConnector(subnet);
    }

    public static L2FlowConnector newL2FlowConnector(final L2DeviceConnection l2Connection)
    {
        return new L2FlowConnector(l2Connection);
    }

    public static ServiceProviderFlowConnector newServiceProviderFlowConnector(final SiteTopologyServiceProviderModel serviceProvider)
    {
        return new ServiceProviderFlowConnector(serviceProvider);
    }

    /**
     * Takes any GenericNetworkObject; nothing here checks that it is really a merged cloud.
     */
    public static MergedCloudFlowConnector newMergedCloudConnector(final GenericNetworkObject mergedCloud)
    {
        return new MergedCloudFlowConnector(mergedCloud);
    }

    public static InterDeviceConnectionFlowConnector newInterDeviceFlowConnector(final DirectionalInterDeviceInterfaceIdConnection directionalInterDeviceInterfaceConnection)
    {
        return new InterDeviceConnectionFlowConnector(directionalInterDeviceInterfaceConnection);
    }
}
