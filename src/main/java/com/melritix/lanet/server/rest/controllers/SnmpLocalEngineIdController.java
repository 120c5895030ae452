/*
 * Exposes one GET endpoint under /snmpLocalEngineId, which asks the injected LocalEngineIdProvider
 * for the local SNMP engine id bytes and returns them wrapped by LocalEngineIdResponse.fromBytes;
 * the class keeps no state of its own.
 */
package com.melritix.lanet.server.rest.controllers;

import com.melritix.lanet.server.core.snmp.LocalEngineIdProvider;
import com.melritix.lanet.server.rest.responses.LocalEngineIdResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Api(value = "/snmpLocalEngineId", description = "The SNMP local engine id used by LiveNX")
@Path("/snmpLocalEngineId")
@Produces(MediaType.APPLICATION_JSON)
public class SnmpLocalEngineIdController extends AuthenticatedController {

    private static Logger LOGGER = LogManager.getLogger();

    @Context
    LocalEngineIdProvider localEngineIdProvider;

    @GET
    @ApiOperation(value = "Gets the snmp local engine id",
            response = LocalEngineIdResponse.class
    )
    public LocalEngineIdResponse getLocalEngineId() {
        // The provider's bytes are passed straight to fromBytes, with no null or length check in
        // this method.
        return LocalEngineIdResponse.fromBytes(localEngineIdProvider.getLocalEngineIdBytes());
    }
}
