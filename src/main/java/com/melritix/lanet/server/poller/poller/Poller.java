/*
 * Declares the operations a device poller exposes: separate calls for QoS tables, the NBAR
 * protocol list and NBAR data (each given a pdLib version), router, interface, IP SLA and
 * miscellaneous MIB statistics, each returning PollStats, plus a data-object poll returning
 * PollerResults, and shutdown.
 */
package com.melritix.lanet.server.poller.poller;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.server.poller.data.DataObject;
import com.melritix.lanet.server.poller.domain.PollStats;
import com.melritix.lanet.server.poller.models.PollerResults;

import java.util.List;
import java.util.Set;

public interface Poller {

    PollStats pollQoSTables(Vendor vendor);

    PollStats pollNbarProtocolList(int pdLibVersion);

    PollStats pollNbar(int pdLibVersion);

    PollStats pollRouterStats(Vendor vendor);

    PollStats pollInterfaceStats(boolean isVirtual, List<Integer> ifIndexes, Set<Integer> virtIfIndex);

    PollStats pollIpSlaEntries();

    PollerResults poll(Set<DataObject> dataObjects);

    PollStats pollMiscStats(Set<MiscMibPollingItem> miscItems);

    void shutdown();

}
