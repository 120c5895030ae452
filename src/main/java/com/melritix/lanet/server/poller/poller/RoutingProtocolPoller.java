/*
 * Polls a set of neighbor table columns over SNMP, but only while a configuration object on the
 * target is populated. poll checks configurationOid first, then fetches each neighbor column with
 * system uptime and merges the results into one PollStats. previousState carries over between
 * calls, so an SNMP error during the check still lets polling go ahead if the last check found the
 * object populated.
 */
package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.poller.domain.PollStats;

import java.util.List;

public class RoutingProtocolPoller {

    private boolean previousState = false;
    private final Oid configurationOid;
    private final List<Oid> neighborListOid;

    public RoutingProtocolPoller(Oid configurationOid, List<Oid> neighborListOid) {
        ValidationUtils.checkNull(configurationOid);
        ValidationUtils.checkNull(neighborListOid);

        this.configurationOid = configurationOid;
        this.neighborListOid = CollectionUtils.toImmutableList(neighborListOid);
    }

    public PollStats poll(SnmpTarget client) {

        PollStats pollStats = new PollStats();

        try {
            if (!Snmp4jPollerUtils.isPopulated(configurationOid, client)) {
                // Not populated.
                previousState = false;
                return pollStats;
            }
        }
        catch (SnmpException e) {
            // Example: the check succeeded on the last call and now throws, so control falls
            // through and the neighbors are polled; with no earlier success, an empty PollStats is
            // returned.
            if (!previousState) {
                // Keep polling only if the previous state was populated.
                return pollStats;
            }
        }

        previousState = true;

        for (Oid oid : neighborListOid) {
            PollStats tempMap = Snmp4jPollerUtils.pollTableColumnWithSystemUptime(oid, client, false);

            if (PollerUtils.hasValidData(tempMap)) {
                pollStats.putAll(tempMap);
            }
            else {
                // Cancel if one of the device request fails.
                pollStats = tempMap;
                // The failing result replaces everything merged so far, so the caller gets that
                // error result, or null, instead of partial data.
                break;
            }
        }

        return pollStats;
    }
}
