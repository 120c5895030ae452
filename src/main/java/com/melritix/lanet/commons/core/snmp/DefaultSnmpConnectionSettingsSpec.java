package com.melritix.lanet.commons.core.snmp;

import net.jcip.annotations.Immutable;

/**
 * Spec for using default connection settings.
 */
@Immutable
public final class DefaultSnmpConnectionSettingsSpec extends AbstractSnmpConnectionSettingsSpec {

    /**
     * Singleton instance.
     */
    private static final DefaultSnmpConnectionSettingsSpec INSTANCE = new DefaultSnmpConnectionSettingsSpec();

    /**
     * Ctor.
     */
    private DefaultSnmpConnectionSettingsSpec() {
        // The constructor is private, so this static instance is the only one with the DEFAULT
        // type.
        super(SnmpCredentialType.DEFAULT);
    }

    /**
     * Gets the singleton instance of this spec.
     *
     * @return A non-null spec.
     */
    public static DefaultSnmpConnectionSettingsSpec getInstance() {
        // Every call returns this same instance, created once when the class initializes.
        return INSTANCE;
    }
}
