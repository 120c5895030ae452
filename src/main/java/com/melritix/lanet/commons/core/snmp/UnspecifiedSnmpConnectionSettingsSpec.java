/*
 * Holds the one shared connection spec whose credential type is UNSPECIFIED; the private
 * constructor leaves getInstance as the only way to obtain it.
 */
package com.melritix.lanet.commons.core.snmp;

import net.jcip.annotations.Immutable;

@Immutable
public final class UnspecifiedSnmpConnectionSettingsSpec extends AbstractSnmpConnectionSettingsSpec {
	private static final UnspecifiedSnmpConnectionSettingsSpec INSTANCE = new UnspecifiedSnmpConnectionSettingsSpec();
	
	private UnspecifiedSnmpConnectionSettingsSpec() {
		super( SnmpCredentialType.UNSPECIFIED );
	}

	public static UnspecifiedSnmpConnectionSettingsSpec getInstance() {
		return INSTANCE;
	}	
	
}
