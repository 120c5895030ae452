/*
 * Parses a REST parameter into a DeviceDiscoveryJobTypeEnum constant; parse trims and upper-cases
 * it first, so " abc " looks up ABC, and a name with no matching constant makes valueOf throw.
 */
package com.melritix.lanet.server.rest.parameters;

import javax.ws.rs.WebApplicationException;

public class DeviceDiscoveryJobTypeParam extends AbstractParam<DeviceDiscoveryJobTypeEnum> {

    public DeviceDiscoveryJobTypeParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected DeviceDiscoveryJobTypeEnum parse(String input) throws Throwable {
        return DeviceDiscoveryJobTypeEnum.valueOf(input.trim().toUpperCase());
    }
}
