/*
 * Immutable event that carries an SNMP store SampleBaseConfig. The constructor rejects a null
 * config with IllegalArgumentException, so getSnmpStoreSampleBaseConfig never returns null.
 */
package com.melritix.lanet.commons.core.configmanager;

import java.util.EventObject;

import net.jcip.annotations.Immutable;

@Immutable
public final class SnmpStoreSampleBaseConfigEvent extends EventObject {

    private final SampleBaseConfig snmpStoreSampleBaseConfig;

    public SnmpStoreSampleBaseConfigEvent(Object source, SampleBaseConfig snmpStoreSampleBaseConfig) {
        super(source);
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (snmpStoreSampleBaseConfig == null) {
            throw new IllegalArgumentException("snmpStoreSampleBaseConfig is null");
        }
        this.snmpStoreSampleBaseConfig = snmpStoreSampleBaseConfig;
    }

    public SampleBaseConfig getSnmpStoreSampleBaseConfig() {
        return snmpStoreSampleBaseConfig;
    }

}
