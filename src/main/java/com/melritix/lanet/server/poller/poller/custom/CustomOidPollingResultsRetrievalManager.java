/*
 * Fetches stored custom OID poll records for a set of devices and one OID between two instants, as
 * used by report building.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;

import java.time.Instant;
import java.util.List;
import java.util.Set;

public interface CustomOidPollingResultsRetrievalManager
{
    List<OidPollResultRecord> getResults(
          Set<DeviceSerial> deviceSerials,
          Oid oid,
          Instant startInstant,
          Instant endInstant
    );
}
