/*
 * Declares per-device read operations keyed by a DeviceSerial. The ACL and route-map queries
 * return structured result objects; the interface, policy-map and version queries return text; and
 * the service-provider query returns a list of strings.
 */
package com.melritix.lanet.commons.core.showcommand;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.remote.dto.acl.AclResults;
import com.melritix.lanet.commons.remote.dto.routing.routemap.RouteMapResults;

import java.util.List;

public interface ShowCommandManager {

    AclResults showACL(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;

    /**
     * Takes the device plus an interface name, as showPolicyMapInterface does, while showPolicyMap
     * is keyed by a policy-map name instead.
     */
    String showInterface(DeviceSerial deviceSerial, String interfaceName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;

    String showPolicyMap(DeviceSerial deviceSerial, String policyMapName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;

    String showPolicyMapInterface(DeviceSerial deviceSerial, String interfaceName) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;

    RouteMapResults showRouteMap(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;

    /**
     * Unlike every other method here, this one does not declare NodeUnavailableException, so
     * implementations cannot throw it as a checked exception from this call.
     */
    List<String> showPfrServiceProviders(DeviceSerial deviceSerial, String interfaceName) throws ConnectionUnavailableException, NoSuchDeviceException;

    String showVersion(DeviceSerial deviceSerial) throws NodeUnavailableException, ConnectionUnavailableException, NoSuchDeviceException;
}
