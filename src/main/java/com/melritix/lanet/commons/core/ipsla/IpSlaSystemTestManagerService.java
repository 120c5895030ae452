/*
 * Extends IpSlaSystemTestService with load and persist calls, and redeclares getTestNameMap.
 */
package com.melritix.lanet.commons.core.ipsla;

import java.util.Map;
import java.util.UUID;

public interface IpSlaSystemTestManagerService extends IpSlaSystemTestService {
    void load();
    void persist();

    @Override
    Map<String, UUID> getTestNameMap();
}
