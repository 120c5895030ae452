package com.melritix.lanet.server.rest.requests.poller;

/**
 * Helper class to be able to perform JSON Serialization
 * in order to pass through the Poller association config.
 */
interface OidAssociationConfigRequest {
}
