package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.domain.device.NoSuchDeviceException;
import com.melritix.lanet.server.rest.resources.VirtualDeviceInterfaceResource;
import com.melritix.lanet.server.rest.resources.VirtualDeviceResource;

import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.UnauthorizedException;

/**
 * Operations that add virtual devices and set their interfaces on behalf of a named user.
 * Interface maps are keyed first by virtual device serial and then by an Integer key.
 * UnauthorizedException is Shiro's unchecked exception, so callers are not forced to handle it;
 * the others are checked.
 */
public interface VirtualDeviceManager {

    /**
     * Adds the virtual devices.
     * 
     * @param username A username.
     * @param virtualDevices A list of virtual devices.
     * @return A list of virtual devices.
     * @throws NoSuchUserException A NoSuchUserException.
     * @throws UnauthorizedException An UnauthorizedException.
     * @throws InvalidChangeException A InvalidChangeException.
     */
    List<VirtualDeviceResource> addVirtualDevices(String username, List<VirtualDeviceResource> virtualDevices) throws NoSuchUserException,
        UnauthorizedException, InvalidChangeException;

    /**
     * Sets the virtual device interfaces.
     * 
     * @param username A username.
     * @param virtualDeviceinterfaces virtual device interface.
     * @return A Map with the virtual device serial as key.
     * @throws NoSuchDeviceException A NoSuchDeviceException.
     * @throws NoSuchUserException A NoSuchUserException.
     * @throws UnauthorizedException An UnauthorizedException.
     * @throws InvalidChangeException A InvalidChangeException.
     */
    Map<DeviceSerial, Map<Integer, VirtualDeviceInterfaceResource>> setVirtualDeviceInterfaces(String username,
        Map<DeviceSerial, Map<Integer, VirtualDeviceInterfaceResource>> virtualDeviceinterfaces) throws NoSuchDeviceException,
        NoSuchUserException, UnauthorizedException, InvalidChangeException;

}
