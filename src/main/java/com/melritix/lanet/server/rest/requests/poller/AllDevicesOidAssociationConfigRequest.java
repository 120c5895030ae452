/*
 * Empty config that the deserializer uses for the ALL_DEVICES association type; it carries no
 * fields.
 */
package com.melritix.lanet.server.rest.requests.poller;

class AllDevicesOidAssociationConfigRequest implements OidAssociationConfigRequest {

}
