/*
 * Fieldless package-private base type for the association part of an OID configuration response.
 */
package com.melritix.lanet.server.rest.responses.poller;

class OidAssociationResponse {
}
