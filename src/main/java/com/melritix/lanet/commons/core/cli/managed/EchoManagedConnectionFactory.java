package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.lanet.commons.core.cli.devicecli.CiscoEchoDeviceCli;

/**
 * Helper class to build a ManagedConnection based on a dummy CLI that echoes whatever is written to it.
 */
public class EchoManagedConnectionFactory {

	public static ManagedConnection makeEchoManagedConnection(StringBuffer buffer) {
		return new ManagedConnectionImpl(new CiscoEchoDeviceCli(buffer), false);
	}
}
