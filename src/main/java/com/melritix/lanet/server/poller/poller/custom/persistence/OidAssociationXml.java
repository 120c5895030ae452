/*
 * Abstract base for the XML forms of an OID association, holding the type each subclass
 * constructor fixes. XmlSeeAlso adds both subclasses to the JAXB context so they can be bound
 * wherever this base type appears.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.poller.poller.custom.OidAssociationType;

import javax.xml.bind.annotation.XmlSeeAlso;

@XmlSeeAlso({AllDevicesOidAssociationXml.class, SpecificDevicesOidAssociationXml.class})
public abstract class OidAssociationXml {
    private final OidAssociationType type;

    OidAssociationXml(final OidAssociationType type) {
        ValidationUtils.checkNull(type);
        this.type = type;
    }

    public OidAssociationType getType() {
        return type;
    }
}
