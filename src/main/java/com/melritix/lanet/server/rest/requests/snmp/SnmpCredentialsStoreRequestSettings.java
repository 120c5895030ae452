/*
 * Marker type with no methods, used as the common type for the v2c and v3 settings classes.
 */
package com.melritix.lanet.server.rest.requests.snmp;

import io.swagger.annotations.ApiModel;

@ApiModel(value = "SnmpCredentialsStoreRequestSettings", subTypes = {SnmpCredentialsV2StoreRequest.class, SnmpCredentialsV3StoreRequest.class})

public interface SnmpCredentialsStoreRequestSettings {
}
