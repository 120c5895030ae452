/*
 * Contract for reading and changing a repository of IP SLA system tests wrapped with UUIDs, plus a
 * lookup from test name to id.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.lanet.commons.util.UuidValueWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IpSlaSystemTestService {

    List<UuidValueWrapper<IpSlaSystemTest>> getRepository();

    /**
     * Added, updated and removed tests are passed together in one call, and problems come back as
     * a list of Throwable values.
     */
    List<Throwable> updateRepository(List<UuidValueWrapper<IpSlaSystemTest>> addedTests,
            List<UuidValueWrapper<IpSlaSystemTest>> updatedTests,
            List<UuidValueWrapper<IpSlaSystemTest>> removedTests);

    Map<String, UUID> getTestNameMap();

}
