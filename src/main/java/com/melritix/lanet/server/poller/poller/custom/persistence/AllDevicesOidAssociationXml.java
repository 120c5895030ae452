/*
 * XML form of an association that applies an OID to every device; it carries only its type, which
 * the constructor sets to ALL_DEVICES.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
class AllDevicesOidAssociationXml extends OidAssociationXml {
    AllDevicesOidAssociationXml() {
        super(OidAssociationType.ALL_DEVICES);
    }
}
