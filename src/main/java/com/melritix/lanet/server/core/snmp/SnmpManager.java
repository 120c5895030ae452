package com.melritix.lanet.server.core.snmp;

import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;

/**
 * Provides SNMP targets for the devices to query.
 */
public interface SnmpManager extends CachingSnmpv3EngineIdManager {

	/**
	 * @param connectionInfo The connection information for the target of the request.
	 * @return A target suitable for the running of requests to the target device.
	 */
	public SnmpTarget getSnmpTarget(SnmpConnectionInfo connectionInfo);

}
