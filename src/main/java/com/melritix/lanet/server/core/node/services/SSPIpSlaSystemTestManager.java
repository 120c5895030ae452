/*
 * Exposes an IP SLA system test manager service through the IpSlaSystemTestService interface by
 * passing each of its three calls unchanged to the wrapped manager. The only check is the
 * constructor's non-null check, and results, including the list of Throwables from
 * updateRepository, come straight from the manager.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestManagerService;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestService;
import com.melritix.lanet.commons.util.UuidValueWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SSPIpSlaSystemTestManager implements IpSlaSystemTestService {

	private final IpSlaSystemTestManagerService ipslaTestManager;

	public SSPIpSlaSystemTestManager(IpSlaSystemTestManagerService ipslaTestManager) {
		ValidationUtils.checkNull(ipslaTestManager);
		this.ipslaTestManager = ipslaTestManager;
	}

	@Override
	public List<UuidValueWrapper<IpSlaSystemTest>> getRepository() {
		return ipslaTestManager.getRepository();
	}

	@Override
	public List<Throwable> updateRepository(List<UuidValueWrapper<IpSlaSystemTest>> addedTests, List<UuidValueWrapper<IpSlaSystemTest>> updatedTests,
			List<UuidValueWrapper<IpSlaSystemTest>> removedTests) {

		// The three lists are passed on without checks, so null or empty lists are left to the
		// manager to handle.
		return ipslaTestManager.updateRepository(addedTests, updatedTests, removedTests);
	}

	@Override
	public Map<String, UUID> getTestNameMap() {
		return ipslaTestManager.getTestNameMap();
	}

}
