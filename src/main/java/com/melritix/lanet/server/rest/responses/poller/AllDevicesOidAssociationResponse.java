/*
 * Fieldless association subtype that createResponse returns for every association that is not
 * specific-devices.
 */
package com.melritix.lanet.server.rest.responses.poller;

class AllDevicesOidAssociationResponse extends OidAssociationResponse {
}
