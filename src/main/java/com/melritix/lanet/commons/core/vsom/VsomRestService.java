package com.melritix.lanet.commons.core.vsom;

import com.melritix.lanet.commons.node.NodeUnavailableException;

/**
 * Contract for loading one VSOM server's cameras and media servers on demand.
 */
public interface VsomRestService {

    /**
     * Reload the devices of a Vsom Server.
     *
     * @param server the VsomServer to contact
     * @return a result containing the devices
     */
    VsomRestServiceImpl.VsomNodeResult getDevices(VsomServer server) throws NodeUnavailableException;

}
