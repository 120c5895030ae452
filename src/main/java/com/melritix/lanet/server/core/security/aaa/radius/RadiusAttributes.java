/*
 * Lists the optional RADIUS attributes that can be added to an access request. Each pairs the
 * attribute name, used when adding it to the request, with the application property name holding
 * its value. The RADIUS manager skips any attribute whose property is unset.
 */
package com.melritix.lanet.server.core.security.aaa.radius;

import com.melritix.commons.util.Labeled;

public enum RadiusAttributes implements Labeled {

    NAS_PORT_ID("NAS-Port-Id", "user.authentication.directory.radius.nas.port.id"),
    NAS_PORT_TYPE("NAS-Port-Type", "user.authentication.directory.radius.nas.port.type"),
    NAS_IDENTIFIER("NAS-Identifier", "user.authentication.directory.radius.nas.identifier"),
    NAS_IP_ADDRESS("NAS-IP-Address", "user.authentication.directory.radius.nas.address"),
    NAS_PORT("NAS-Port", "user.authentication.directory.radius.nas.port");

    private final String displayName;
    private final String propertyName;

    RadiusAttributes(String displayName, String propertyName) {
        this.displayName = displayName;
        this.propertyName = propertyName;
    }
    @Override
    public String getDisplayName() {
        return displayName;
    }
    public String getPropertyName() {
        return propertyName;
    }
}
