/*
 * Collects, as public constants, the fixed SNMP object identifier groups that pollers request: the
 * sysUpTime OID and lists for basic, jitter, ICMP jitter, HTTP and video IP SLA objects, CBQOS
 * statistics, interface-queue and interface counters, and EIGRP, OSPF and IS-IS neighbor objects.
 * Each list is built once during class initialization from each MIB constant's getOid(), in the
 * order written here. Static fields are initialized in textual order, so the two CBQOS lists are
 * filled before the static block combines them into QOS_64_LIST. The block also sets two other
 * blank finals exactly once.
 */
package com.melritix.lanet.server.poller.poller;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.commons.mib.CiscoEigrpMib;
import com.melritix.lanet.commons.mib.CiscoIetfIsisMib;
import com.melritix.lanet.commons.mib.CiscoIpslaVideoMib;
import com.melritix.lanet.commons.mib.CiscoRttmonIcmpMib;
import com.melritix.lanet.commons.mib.CiscoRttmonMib;
import com.melritix.lanet.commons.mib.ViptelaOperVpnMib;

import java.util.List;

/**
 * Holds only static final constants and no instance state, so every field is set once, when the
 * class is first initialized.
 */
public class Snmp4jPollerObjectIds {

    /**
     * The sysUpTime object identifier, kept as a single Oid rather than as a list like the other
     * constants.
     */
    public static final Oid SYS_UP_TIME_OID = SnmpValues.sysUpTime.getOid();

    // @formatter:off
    public static final List<Oid> BASIC_IP_SLA_OIDS = CollectionUtils.toImmutableList(
            CiscoRttmonMib.rttMonCtrlAdminTag.getOid(),
            CiscoRttmonMib.rttMonCtrlOperNumRtts.getOid(),
            CiscoRttmonMib.rttMonCtrlAdminStatus.getOid(),
            CiscoRttmonMib.rttMonCtrlAdminNvgen.getOid(),
            CiscoRttmonMib.rttMonCtrlOperState.getOid(),
            CiscoRttmonMib.rttMonLatestRttOperTime.getOid(),
            CiscoRttmonMib.rttMonLatestRttOperSense.getOid(),
            CiscoRttmonMib.rttMonLatestRttOperCompletionTime.getOid(),
            CiscoRttmonMib.rttMonStatsCollectNumDisconnects.getOid(),
            CiscoRttmonMib.rttMonStatsCollectTimeouts.getOid(),
            CiscoRttmonMib.rttMonStatsCollectBusies.getOid(),
            CiscoRttmonMib.rttMonStatsCollectNoConnections.getOid(),
            CiscoRttmonMib.rttMonStatsCollectDrops.getOid(),
            CiscoRttmonMib.rttMonStatsCollectSequenceErrors.getOid(),
            CiscoRttmonMib.rttMonStatsCollectVerifyErrors.getOid(),
            CiscoRttmonMib.rttMonEchoAdminTargetAddress.getOid(),
            CiscoRttmonMib.rttMonEchoAdminTargetAddressString.getOid(),
            CiscoRttmonMib.rttMonEchoAdminURL.getOid(),
            CiscoRttmonMib.rttMonStatsCaptureCompletions.getOid(),
            CiscoRttmonMib.rttMonStatsCaptureSumCompletionTime.getOid(),
            CiscoRttmonMib.rttMonStatsCaptureCompletionTimeMin.getOid(),
            CiscoRttmonMib.rttMonStatsCaptureCompletionTimeMax.getOid()
            );

    /**
     * Twenty-seven objects: the first twelve are rttMonLatestJitterOper* columns and the other
     * fifteen are rttMonJitterStats* columns, all from the same MIB class as the basic list.
     */
    public static final List<Oid> JITTER_OIDS = CollectionUtils.toImmutableList(
            CiscoRttmonMib.rttMonLatestJitterOperNumOfRtt.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperRTTSum.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperOWSumSD.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperOWSumDS.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperNumOfOW.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperMOS.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperAvgJitter.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperAvgSDJ.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperAvgDSJ.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperPacketLossSD.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperPacketLossDS.getOid(),
            CiscoRttmonMib.rttMonLatestJitterOperNTPState.getOid(),
            CiscoRttmonMib.rttMonJitterStatsNumOfOW.getOid(),
            CiscoRttmonMib.rttMonJitterStatsRTTSum.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWSumSD.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWSumDS.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWMinSDNew.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWMinDSNew.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWMaxSDNew.getOid(),
            CiscoRttmonMib.rttMonJitterStatsOWMaxDSNew.getOid(),
            CiscoRttmonMib.rttMonJitterStatsPacketLossSD.getOid(),
            CiscoRttmonMib.rttMonJitterStatsPacketLossDS.getOid(),
            CiscoRttmonMib.rttMonJitterStatsAvgJitter.getOid(),
            CiscoRttmonMib.rttMonJitterStatsAvgJitterSD.getOid(),
            CiscoRttmonMib.rttMonJitterStatsAvgJitterDS.getOid(),
            CiscoRttmonMib.rttMonJitterStatsMinOfMOS.getOid(),
            CiscoRttmonMib.rttMonJitterStatsMaxOfMOS.getOid()
            );

    /**
     * Twenty-one objects from the ICMP MIB class: twelve rttMonIcmpJitterStats* columns followed
     * by nine rttMonLatestIcmpJitter* columns, the reverse of the latest-then-stats order in
     * JITTER_OIDS.
     */
    public static final List<Oid> ICMP_JITTER_OIDS = CollectionUtils.toImmutableList(
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsRTTSums.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsPktLosses.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWSumSDs.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMinSD.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMaxSD.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWSumDSes.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMinDS.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMaxDS.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsNumOWs.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJ.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJSD.getOid(),
            CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJDS.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterNumRTT.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterRTTSum.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterPktLoss.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterOWSumSD.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterOWSumDS.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterNumOW.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgJitter.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgSDJ.getOid(),
            CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgDSJ.getOid()
            );

    /**
     * Sixteen objects: four rttMonLatestHTTPOper* round-trip values, then twelve rttMonHTTPStats*
     * sums, minimum and maximum, timeouts and error counts.
     */
    public static final List<Oid> HTTP_OIDS = CollectionUtils.toImmutableList(
            CiscoRttmonMib.rttMonLatestHTTPOperRTT.getOid(),
            CiscoRttmonMib.rttMonLatestHTTPOperDNSRTT.getOid(),
            CiscoRttmonMib.rttMonLatestHTTPOperTCPConnectRTT.getOid(),
            CiscoRttmonMib.rttMonLatestHTTPOperTransactionRTT.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsCompletions.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsRTTSum.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsRTTMin.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsRTTMax.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsDNSRTTSum.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsTCPConnectRTTSum.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsTransactionRTTSum.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsDNSServerTimeout.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsTCPConnectTimeout.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsTransactionTimeout.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsDNSQueryError.getOid(),
            CiscoRttmonMib.rttMonHTTPStatsHTTPError.getOid()
            );

    /**
     * Eight objects, each a cipslaLatestVideo* column; unlike the jitter and HTTP lists, it has no
     * stats columns.
     */
    public static final List<Oid> VIDEO_IP_SLA_OIDS = CollectionUtils.toImmutableList(
            CiscoIpslaVideoMib.cipslaLatestVideoPktLossSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoPktOutSeq.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoNumOWSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoIAJOut.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoNTPState.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoIPDVAvgSDJ.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoOWAvgSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoPktLateArrival.getOid()
            );

    /**
     * One-element list holding only cbQosMatchPrePolicyByte64; it must stay declared above the
     * static block, because that block reads it.
     */
    public static final List<Oid> CBQOS_MATCH_STMT_STATS_TABLE_STATS = CollectionUtils.toImmutableList(CiscoClassBasedQosMib.cbQosMatchPrePolicyByte64.getOid());

    /**
     * Five 64-bit cbQosCM* counters: pre-policy packets and bytes, post-policy bytes, and dropped
     * packets and bytes. It must also stay above the static block, since Java rejects reading a
     * static field by simple name before its declaration.
     */
    public static final List<Oid> CBQOS_CM_STATS_TABLE_STATS = CollectionUtils.toImmutableList(
            CiscoClassBasedQosMib.cbQosCMPrePolicyPkt64.getOid(),
            CiscoClassBasedQosMib.cbQosCMPrePolicyByte64.getOid(),
            CiscoClassBasedQosMib.cbQosCMPostPolicyByte64.getOid(),
            CiscoClassBasedQosMib.cbQosCMDropPkt64.getOid(),
            CiscoClassBasedQosMib.cbQosCMDropByte64.getOid()
            );

    /**
     * Blank final, assigned in the static block from the two CBQOS lists; leaving it unassigned
     * there, or assigning it twice, fails to compile.
     */
    public static final List<Oid> QOS_64_LIST;
    /**
     * Blank final for the eight interfaceQueue* counters, set in the static block.
     */
    public static final List<Oid> VIPTELA_INTERFACE_QUEUE_TABLE_STATS;
    /**
     * Blank final for the interface counters, set last in the static block.
     */
    public static final List<Oid> INTERFACE_64_LIST;

    static {
      // A local builder joins the two lists; it is not kept after the block, so only the frozen
      // result is stored.
      ImmutableListBuilder<Oid> qos64ListBuilder = new ImmutableListBuilder<>();
      // Match-statement entries go first, so the result is cbQosMatchPrePolicyByte64 followed by
      // the five cbQosCM* counters: 1 + 5 = 6 OIDs in all.
      qos64ListBuilder.addAll(CBQOS_MATCH_STMT_STATS_TABLE_STATS);
      qos64ListBuilder.addAll(CBQOS_CM_STATS_TABLE_STATS);
      // freeze() ends building and yields the list stored in the final field.
      QOS_64_LIST = qos64ListBuilder.freeze();

      // Eight interfaceQueue* columns: queued, transmitted, RedDrop and TailDrop values, each as
      // packets and as bytes.
      VIPTELA_INTERFACE_QUEUE_TABLE_STATS = CollectionUtils.toImmutableList(
          ViptelaOperVpnMib.interfaceQueueQueuedPackets.getOid(),
          ViptelaOperVpnMib.interfaceQueueQueuedBytes.getOid(),
          ViptelaOperVpnMib.interfaceQueueTxPackets.getOid(),
          ViptelaOperVpnMib.interfaceQueueTxBytes.getOid(),
          ViptelaOperVpnMib.interfaceQueueRedDropPackets.getOid(),
          ViptelaOperVpnMib.interfaceQueueTailDropPackets.getOid(),
          ViptelaOperVpnMib.interfaceQueueRedDropBytes.getOid(),
          ViptelaOperVpnMib.interfaceQueueTailDropBytes.getOid()
          );

      // Twelve interface objects: oper and admin status, six ifHC* octet, unicast and multicast
      // counters in both directions, and discard and error counts that use the non-HC names.
      INTERFACE_64_LIST = CollectionUtils.toImmutableList(
          SnmpValues.ifOperStatus.getOid(),
          SnmpValues.ifAdminStatus.getOid(),
          SnmpValues.ifOutErrors.getOid(),
          SnmpValues.ifHCOutOctets.getOid(),
          SnmpValues.ifHCInOctets.getOid(),
          SnmpValues.ifInDiscards.getOid(),
          SnmpValues.ifOutDiscards.getOid(),
          SnmpValues.ifHCInUcastPkts.getOid(),
          SnmpValues.ifHCOutUcastPkts.getOid(),
          SnmpValues.ifHCInMulticastPkts.getOid(),
          SnmpValues.ifHCOutMulticastPkts.getOid(),
          SnmpValues.ifInErrors.getOid()
          );
    }

    /**
     * Eight EIGRP peer objects: address type and address, interface index, hold time, uptime, and
     * the cEirgpSrtt, cEirgpRto and cEirgPktsEnqueued objects.
     */
    public static final List<Oid> EIGRP_NEIGHBOR_LIST =
            CollectionUtils.toImmutableList(
                    CiscoEigrpMib.cEigrpPeerAddrType.getOid(),
                    CiscoEigrpMib.cEigrpPeerAddr.getOid(),
                    CiscoEigrpMib.cEigrpPeerifIndex.getOid(),
                    CiscoEigrpMib.cEigrpHoldTime.getOid(),
                    CiscoEigrpMib.cEigrpUpTime.getOid(),
                    CiscoEigrpMib.cEirgpSrtt.getOid(),
                    CiscoEigrpMib.cEirgpRto.getOid(),
                    CiscoEigrpMib.cEirgPktsEnqueued.getOid()
           );

    /**
     * Three objects taken from SnmpValues rather than from a separate MIB class: the neighbor IP
     * address, the router ID and the state.
     */
    public static final List<Oid> OSPF_NEIGHBOR_LIST =
            CollectionUtils.toImmutableList(
                    SnmpValues.ospfNbrIpAddr.getOid(),
                    SnmpValues.ospfNbrRtrId.getOid(),
                    SnmpValues.ospfNbrState.getOid()
                  );

    /**
     * Nine IS-IS adjacency objects: neighbor system type and ID, state, hold timer, last-up time,
     * usage, SNPA address, and the IP address with its type.
     */
    public static final List<Oid> ISIS_NEIGHBOR_LIST =
            CollectionUtils.toImmutableList(
                    CiscoIetfIsisMib.ciiISAdjNeighSysType.getOid(),
                    CiscoIetfIsisMib.ciiISAdjState.getOid(),
                    CiscoIetfIsisMib.ciiISAdjHoldTimer.getOid(),
                    CiscoIetfIsisMib.ciiISAdjLastUpTime.getOid(),
                    CiscoIetfIsisMib.ciiISAdjNeighSysID.getOid(),
                    CiscoIetfIsisMib.ciiISAdjUsage.getOid(),
                    CiscoIetfIsisMib.ciiISAdjNeighSNPAAddress.getOid(),
                    CiscoIetfIsisMib.ciiISAdjIPAddrAddress.getOid(),
                    CiscoIetfIsisMib.ciiISAdjIPAddrType.getOid()
                   );
    // @formatter:on
}
