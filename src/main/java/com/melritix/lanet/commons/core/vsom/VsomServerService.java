/*
 * Adds registration and removal of server and device mapping listeners to the VsomService
 * operations.
 */
package com.melritix.lanet.commons.core.vsom;

public interface VsomServerService extends VsomService {
    void addServerListener(VsomServerMappingListener listener);

    void removeServerListener(VsomServerMappingListener listener);

    void addDeviceListener(VsomDeviceMappingListener listener);

    void removeDeviceListener(VsomDeviceMappingListener listener);
}
