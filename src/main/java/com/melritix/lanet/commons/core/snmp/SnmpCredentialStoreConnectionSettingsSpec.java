/*
 * Provides the spec meaning "take SNMP settings directly from the credentials store". It has no
 * state beyond its type, so one static instance is handed out.
 */
package com.melritix.lanet.commons.core.snmp;

import net.jcip.annotations.Immutable;

@Immutable public final class SnmpCredentialStoreConnectionSettingsSpec extends AbstractSnmpConnectionSettingsSpec {

    private static final SnmpCredentialStoreConnectionSettingsSpec INSTANCE = new SnmpCredentialStoreConnectionSettingsSpec();

    /**
     * Private, so code outside this class can get an instance only through getInstance.
     */
    private SnmpCredentialStoreConnectionSettingsSpec() {
        super(SnmpCredentialType.SNMP_CREDENTIALS_STORE);
    }

    public static SnmpCredentialStoreConnectionSettingsSpec getInstance() {
        return INSTANCE;
    }
}
