package com.melritix.lanet.server.poller.poller.custom;

import java.io.Serializable;

/**
 * {@link OidAssociation} that associates the OID to all devices.
 */
public class AllDevicesOidAssociation extends OidAssociation implements Serializable {

    /**
     * Always builds an ALL_DEVICES association and holds no device selection.
     */
    public AllDevicesOidAssociation() {
        super(OidAssociationType.ALL_DEVICES);
    }

}
