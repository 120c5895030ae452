/*
 * Read-only view of one polled OID sample: its OID, capture instant, device uptime, value and SNMP
 * syntax.
 */
package com.melritix.lanet.server.poller.poller.custom;

import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.time.Instant;

public interface OidPollResult {
  Oid getOid();

  Instant getInstant();

  long getSystemUpTime();

  Number getValue();

  SnmpType getSyntax();
}
