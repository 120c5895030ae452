/*
 * Collects one device's polled IP SLA values and turns them into flow-store records and alerts.
 * makeNodeFlowStructs walks every polled OID once and sends each matching row to an update method,
 * which fills a per-test sample object keyed by the test index. After the walk it raises
 * error-rate alerts, drops tests that were flagged or that disappeared, and emits one record for
 * each sample that is complete. The sample maps, type maps, attempt counters and active-state
 * snapshot persist across polls, so each poll both reads and rewrites state left by the previous
 * one. Templates are added to the output once, ahead of the first records that use them, and
 * createStartPoll and createStopPoll add start and stop records around a poll.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.OidMatcher;
import com.melritix.lanet.commons.core.tech.alert.store.AlertFlexRecordHelper;
import com.melritix.lanet.commons.core.tech.alert.store.TemporaryEnums;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.domain.qos.IpSlaVideoConstants;
import com.melritix.lanet.commons.mib.CiscoRttmonIcmpMib;
import com.melritix.lanet.commons.mib.CiscoRttmonMib;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreInsertionEvent;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.domain.StatObject;
import com.melritix.lanet.server.poller.util.IpSlaParserUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends DataObject, which supplies the stats table, alert list, device accessors and getOrCreate
 * used below. One instance keeps all IP SLA state for one device between polls, and equality is
 * decided by that device's serial string.
 */
public class IpSlaDataObject2 extends DataObject{

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * This is a compile-time constant. Every debug block guarded by it runs only when it is set to
     * true, so with false the lambdas and toString calls inside those blocks are never evaluated.
     */
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Counts written by the update methods under two kinds of key. The latest jitter and latest
     * ICMP jitter updates use the bare test index. The average updates concatenate the index and
     * the sample timestamp, so index 5 with timestamp 1200 gives the key "51200".
     */
    private Map<String,Long> rttMap = new HashMap<>();
    /**
     * Resolved test type per index, kept across polls and removed only when a test is purged.
     * Almost every sample branch in makeNodeFlowStructs looks the index up here first and ignores
     * the row when it is absent.
     */
    private Map<String, IpSla.Type> typeMap = new ConcurrentHashMap<>();     // index=>type
    /**
     * Raw numeric type per index, holding only tests whose type row was seen in the current poll,
     * because makeNodeFlowStructs clears it at the start of each poll. This value is copied into
     * each sample's type field and becomes the type column of the records.
     */
    private Map<String, Long> typeMap2 = new HashMap<>();                    // index=>type (fresh)
    /**
     * Copy of the previous poll's typeMap2 with flagged (nvgen) indexes removed.
     * removeObsoleteTests purges any index present here but missing from the fresh typeMap2.
     */
    private Map<String, Long> prevTypeMap2 = new HashMap<>();                // index=>type (stale)

    /**
     * Last attempt counter accepted for each index and type pair. An unchanged counter tells
     * makeNodeFlowStructs that no new result exists for that test. The entry is dropped whenever
     * the test is seen inactive, and the record builders report 0 attempts when no entry exists.
     */
    private Map<ImmutablePair<String, IpSla.Type>, Long> attemptsMap = new HashMap<>();  // index=>type=>attempts
    /**
     * Snapshot of the active flags from the last completed poll. It is replaced as a whole at the
     * end of makeNodeFlowStructs, and the volatile field makes the new map visible to readers of
     * getPrevActiveById on other threads.
     */
    private volatile Map<String, Boolean> prevActiveMap = Collections.emptyMap();      // index=>active
    /**
     * Last operational state value per index, as read by getIpSlaActiveState. The record builders
     * copy it into the state column of the latest-type records.
     */
    private Map<String,Integer> stateMap = new HashMap<>();     // index=>oper state

    /**
     * Each template is created once per object with its own number. Every record built below
     * refers to one of these instances, so the same template must be the one added to the output
     * ahead of its records.
     */
    private final Template ipslaPollErrorTemplate = SnmpStoreTemplates.IPSLA_POLL_ERROR_TEMPLATE.createTemplate(460);
    private final Template ipslaLatestJitterTemplate = SnmpStoreTemplates.IPSLA_LATEST_JITTER_TEMPLATE.createTemplate(461);
    private final Template ipslaLatestVideoTemplate = SnmpStoreTemplates.IPSLA_LATEST_VIDEO_TEMPLATE.createTemplate(462);
    private final Template ipslaLatestRttTemplate = SnmpStoreTemplates.IPSLA_LATEST_RTT_TEMPLATE.createTemplate(463);
    private final Template ipslaTagOptionTemplate = SnmpStoreTemplates.IPSLA_TAG_OPTIONS_TEMPLATE.createTemplate(464);
    private final Template ipslaPollStartStopTemplate = SnmpStoreTemplates.IPSLA_POLL_START_STOP_TEMPLATE.createTemplate(465);
    private final Template ipslaAvgJitterTemplate = SnmpStoreTemplates.IPSLA_AVG_JITTER_TEMPLATE.createTemplate(466);
    private final Template ipslaAvgHttpTemplate = SnmpStoreTemplates.IPSLA_AVG_HTTP_TEMPLATE.createTemplate(467);
    private final Template ipslaAvgBasicTemplate = SnmpStoreTemplates.IPSLA_AVG_STATS_CAPTURE_TEMPLATE.createTemplate(468);
    private final Template ipslaLatestHttpTemplate = SnmpStoreTemplates.IPSLA_LATEST_HTTP_TEMPLATE.createTemplate(469);
    private final Template ipslaLatestIcmpTemplate = SnmpStoreTemplates.IPSLA_LATEST_ICMP_JITTER_TEMPLATE.createTemplate(470);
    private final Template ipslaAvgIcmpTemplate = SnmpStoreTemplates.IPSLA_AVG_ICMP_JITTER_TEMPLATE.createTemplate(471);

    /**
     * Per-test sample holders keyed by index. Each holder is filled field by field as matching OID
     * rows arrive and becomes a record only when its hasNull check passes. Entries survive across
     * polls, so a field that is not polled again keeps its earlier value until the test is purged.
     */
    private Map<String, LatestVideo> latestVideoMap = new HashMap<>();   //index=>data
    private Map<String, LatestRtt> latestRttMap = new ConcurrentHashMap<>();        //index=>data
    private Map<String, AvgBasicCapture> avgBasicCaptureMap = new HashMap<>();      //index=>data
    private Map<String, AvgMonStatsCollect> avgMonStatsCollectMap = new ConcurrentHashMap<>();   //index=>data
    private Map<String, AvgHttp> avgHttpMap = new HashMap<>();               //index=>data
    private Map<String, AvgJitter> avgJitterMap = new HashMap<>();           //index=>data
    private Map<String, LatestHttp> latestHttpMap = new HashMap<>();         //index=>data
    private Map<String, LatestJitter> latestJitterMap = new HashMap<>();     //index=>data
    private Map<String, LatestIcmpJitter> latestIcmpJitterMap = new HashMap<>();  //index=>data
    private Map<String, AvgIcmpJitter> avgIcmpJitterMap = new HashMap<>(); //index=>data
    /**
     * Target address taken from echo-admin column 2. getDestAddress picks between this map and
     * addressStringMap depending on the test type.
     */
    private Map<String, String> addressMap = new HashMap<>();                  //index=>destination address
    /**
     * Target taken from echo-admin column 15 for HTTP and FTP tests and from column 11 for other
     * types. getDestAddress tries this map first for HTTP and FTP tests and uses it as a fallback
     * for the rest.
     */
    private Map<String, String> addressStringMap = new HashMap<>();            //index=>destination address (string)
    /**
     * Every (index, raw type, tag) triple seen so far, used as a set. A tag options record is
     * emitted only the first time a triple appears, so an unchanged tag produces nothing while a
     * changed tag produces a new record.
     */
    private Map<Triple<String, Long, String>, Boolean> tagMap = new HashMap<>();//index=>type=>tag
    /**
     * Latest tag text per index, whatever the type row says. getTag reads it for alert payloads.
     */
    private Map<String,String> tagIdToTagValueMap = new ConcurrentHashMap<>();

    /**
     * Set to false after the first enabled poll has added the sample templates, so they are
     * emitted only once per object.
     */
    private boolean first = true;
    /**
     * Shared by createStartPoll and createStopPoll, so whichever of them runs first adds the
     * start/stop template and the other never adds it again.
     */
    private boolean firstStartStop = true;

    public IpSlaDataObject2(final DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    /**
     * Returns true only when the test's operational state equals 6, and records the state it read
     * in stateMap for the record builders. When the polled row is absent it relies on the
     * remembered value instead. For example, an index that had 6 stored last poll and has no state
     * row now is still reported active.
     */
    private boolean getIpSlaActiveState(StatObject stateObject, String idString) {
        if( stateObject == null ) {
            if(stateMap.containsKey(idString)) {
                Integer stateValue = stateMap.get(idString);
                return stateValue.intValue() == 6;
            } else {
                // An index never seen before gets state 0 so that later record builders find a
                // value in stateMap, and the test is treated as inactive.
                stateMap.put(idString, 0);
                return false;
            }
        }
        Object state = stateObject.getValue();
        // A value that is not a Long falls through to false without updating stateMap, so the last
        // stored state stays in place.
        if(state instanceof Long) {
            Long stateValue = (Long) state;
            stateMap.put(idString, stateValue.intValue());
            if(stateValue.longValue() == 6L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Immutable snapshot of a test's latest completion time and sense value. updateLatestRttSample
     * replaces the map entry with a new instance on every change instead of mutating it.
     */
    @Immutable
    public static final class LatestRtt {

        private final String id;
        private final Integer type;
        private final Integer rttOperCompletionTime;
        private final Integer rttOperSense;

        public LatestRtt(String id, Integer type, Integer rttOperCompletionTime, Integer rttOperSense) {
            this.id = id;
            this.type = type;
            this.rttOperCompletionTime = rttOperCompletionTime;
            this.rttOperSense = rttOperSense;
        }

        public String getId() {
            return id;
        }

        public Integer getType() {
            return type;
        }

        public Integer getRttOperCompletionTime() {
            return rttOperCompletionTime;
        }

        public Integer getRttOperSense() {
            return rttOperSense;
        }

        /**
         * A record is built only when all four values are known. Completion time and sense arrive
         * in separate rows, so a test needs both before createLatestRttRecords accepts it.
         */
        public boolean hasNull() {
            return id == null ||
                    type == null ||
                    rttOperCompletionTime == null ||
                    rttOperSense == null;
        }

        public String toString() {
            return id + " " +
                    type + " " +
                    rttOperCompletionTime + " " +
                    rttOperSense;
        }
    }

    /**
     * Mutable holder filled by updateLatestJitterSample one column at a time. The type is fixed
     * when the holder is created and never changed afterwards.
     */
    private class LatestJitter {
        private String id;
        private Integer type;
        private Integer operNumOfOW;
        private Integer operRTTSum;
        private Integer operOWSumSD;
        private Integer operOWSumDS;
        private Integer operMos;
        private Integer operAvgJitter;
        private Integer operAvgJitterSD;
        private Integer operAvgJitterDS;
        private Integer operPacketLossSD;
        private Integer operPacketLossDS;
        private Integer operNtpState;

        /**
         * Every jitter column must have arrived at least once before createLatestJitterRecords
         * emits this test.
         */
        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    operNumOfOW == null ||
                    operRTTSum == null ||
                    operOWSumSD == null ||
                    operOWSumDS == null ||
                    operMos == null ||
                    operAvgJitter == null ||
                    operAvgJitterSD == null ||
                    operAvgJitterDS == null ||
                    operPacketLossSD == null ||
                    operPacketLossDS == null ||
                    operNtpState == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    operNumOfOW + " " +
                    operRTTSum + " " +
                    operOWSumSD + " " +
                    operOWSumDS + " " +
                    operMos + " " +
                    operAvgJitter + " " +
                    operAvgJitterSD + " " +
                    operAvgJitterDS + " " +
                    operPacketLossSD + " " +
                    operPacketLossDS + " " +
                    operNtpState;
        }
    }

    /**
     * Holder for latest ICMP jitter columns, filled by updateLatestIcmpJitterSample. Unlike the
     * UDP jitter holder it has a single packet-loss value and no MOS or NTP fields.
     */
    private class LatestIcmpJitter {
        private String id;
        private Integer type;
        private Integer operNumOfOW;
        private Integer operRTTSum;
        private Integer operOWSumSD;
        private Integer operOWSumDS;
        private Integer operAvgJitter;
        private Integer operAvgJitterSD;
        private Integer operAvgJitterDS;
        private Integer operPacketLoss;

        /**
         * All ten fields must be set before createLatestIcmpJitterRecords will emit the test.
         */
        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    operNumOfOW == null ||
                    operRTTSum == null ||
                    operOWSumSD == null ||
                    operOWSumDS == null ||
                    operAvgJitter == null ||
                    operAvgJitterSD == null ||
                    operAvgJitterDS == null ||
                    operPacketLoss == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    operNumOfOW + " " +
                    operRTTSum + " " +
                    operOWSumSD + " " +
                    operOWSumDS + " " +
                    operAvgJitter + " " +
                    operAvgJitterSD + " " +
                    operAvgJitterDS + " " +
                    operPacketLoss;
        }
    }

    /**
     * Holder for the latest HTTP timing columns. The overall completion time is taken from the
     * test's LatestRtt entry when the record is built, not from this holder.
     */
    private class LatestHttp {
        private String id;
        private Integer type;
        private Integer operRtt;
        private Integer operDnsRtt;
        private Integer operTcpConnectRtt;
        private Integer operTransactionRtt;

        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    operRtt == null ||
                    operDnsRtt == null ||
                    operTcpConnectRtt == null ||
                    operTransactionRtt == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    operRtt + " " +
                    operDnsRtt + " " +
                    operTcpConnectRtt + " " +
                    operTransactionRtt;
        }
    }

    /**
     * Holder for jitter statistics rows. The timestamp field keeps the newest timestamp accepted
     * so far, and older rows are rejected against it. The timestamp is not part of hasNull.
     */
    private class AvgJitter {
        private String id;
        private Integer type;
        private long timestamp;
        private Integer statsNumOfRtt;
        private Integer statsRttSum;
        private Integer statsOWSumSD;
        private Integer statsOWSumDS;
        private Integer statsOWMinSDNew;
        private Integer statsOWMinDSNew;
        private Integer statsOWMaxSDNew;
        private Integer statsOWMaxDSNew;
        private Integer statsPacketLossSD;
        private Integer statsPacketLossDS;
        private Integer statsAvgJitter;
        private Integer statsAvgJitterSD;
        private Integer statsAvgJitterDS;
        private Integer statsMinOfMos;
        private Integer statsMaxOfMos;

        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    statsNumOfRtt == null ||
                    statsRttSum == null ||
                    statsOWSumSD == null ||
                    statsOWSumDS == null ||
                    statsOWMinSDNew == null ||
                    statsOWMinDSNew == null ||
                    statsOWMaxSDNew == null ||
                    statsOWMaxDSNew == null ||
                    statsPacketLossSD == null ||
                    statsPacketLossDS == null ||
                    statsAvgJitter == null ||
                    statsAvgJitterSD == null ||
                    statsAvgJitterDS == null ||
                    statsMinOfMos == null ||
                    statsMaxOfMos == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    timestamp + " " +
                    statsNumOfRtt + " " +
                    statsRttSum + " " +
                    statsOWSumSD + " " +
                    statsOWSumDS + " " +
                    statsOWMinSDNew + " " +
                    statsOWMinDSNew + " " +
                    statsOWMaxSDNew + " " +
                    statsOWMaxDSNew + " " +
                    statsPacketLossSD + " " +
                    statsPacketLossDS + " " +
                    statsAvgJitter + " " +
                    statsAvgJitterSD + " " +
                    statsAvgJitterDS + " " +
                    statsMinOfMos + " " +
                    statsMaxOfMos;
        }
    }

    /**
     * Holder for ICMP jitter statistics rows. It works like AvgJitter but has one packet-loss
     * counter and no MOS values.
     */
    private class AvgIcmpJitter {
        private String id;
        private Integer type;
        private long timestamp;
        private Integer statsNumOfRtt;
        private Integer statsRttSum;
        private Integer statsOWSumSD;
        private Integer statsOWSumDS;
        private Integer statsOWMinSDNew;
        private Integer statsOWMinDSNew;
        private Integer statsOWMaxSDNew;
        private Integer statsOWMaxDSNew;
        private Integer statsPacketLoss;
        private Integer statsAvgJitter;
        private Integer statsAvgJitterSD;
        private Integer statsAvgJitterDS;

        public boolean hasNull() {
            return 
                    id == null ||
                    type == null ||
                    statsNumOfRtt == null ||
                    statsRttSum == null ||
                    statsOWSumSD == null ||
                    statsOWSumDS == null ||
                    statsOWMinSDNew == null ||
                    statsOWMinDSNew == null ||
                    statsOWMaxSDNew == null ||
                    statsOWMaxDSNew == null ||
                    statsPacketLoss == null ||
                    statsAvgJitter == null ||
                    statsAvgJitterSD == null ||
                    statsAvgJitterDS == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    timestamp + " " +
                    statsNumOfRtt + " " +
                    statsRttSum + " " +
                    statsOWSumSD + " " +
                    statsOWSumDS + " " +
                    statsOWMinSDNew + " " +
                    statsOWMinDSNew + " " +
                    statsOWMaxSDNew + " " +
                    statsOWMaxDSNew + " " +
                    statsPacketLoss + " " +
                    statsAvgJitter + " " +
                    statsAvgJitterSD + " " +
                    statsAvgJitterDS;
        }
    }

    /**
     * Holder for HTTP statistics rows. Its timestamp field orders updates in the same way as the
     * other average holders.
     */
    private class AvgHttp {
        private String id;
        private Integer type;
        private long timestamp;
        private Integer statsCompletions;
        private Integer statsRttSum;
        private Integer statsRttMin;
        private Integer statsRttMax;
        private Integer statsDnsRttSum;
        private Integer statsTcpConnectRttSum;
        private Integer statsTransactionRttSum;
        private Integer statsDnsServerTimeout;
        private Integer statsTcpConnectTimeout;
        private Integer statsTransactionTimeout;
        private Integer statsDnsQueryError;
        private Integer statsHttpError;


        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    statsCompletions == null ||
                    statsRttSum == null ||
                    statsRttMin == null ||
                    statsRttMax == null ||
                    statsDnsRttSum == null ||
                    statsTcpConnectRttSum == null ||
                    statsTransactionRttSum == null ||
                    statsDnsServerTimeout == null ||
                    statsTcpConnectTimeout == null ||
                    statsTransactionTimeout == null ||
                    statsDnsQueryError == null ||
                    statsHttpError == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    timestamp + " " +
                    statsCompletions + " " +
                    statsRttSum + " " +
                    statsRttMin + " " +
                    statsRttMax + " " +
                    statsDnsRttSum + " " +
                    statsTcpConnectRttSum + " " +
                    statsTransactionRttSum + " " +
                    statsDnsServerTimeout + " " +
                    statsTcpConnectTimeout + " " +
                    statsTransactionTimeout + " " +
                    statsDnsQueryError + " " +
                    statsHttpError;
        }
    }

    /**
     * Error counters from the statistics-collect table. This class is public because
     * getAvgMonStatsCollectById hands instances to callers outside this class.
     */
    public class AvgMonStatsCollect {
        private String id;
        private Integer type;
        private long timestamp;
        private Integer statsCollectNumDisconnects;
        private Integer statsCollectTimeouts;
        private Integer statsCollectBusies;
        private Integer statsCollectNoConnections;
        private Integer statsCollectDrops;
        private Integer statsCollectSequenceErrors;
        private Integer statsCollectVerifyErrors;

        /**
         * Missing counters count as zero. For example, busies 2, timeouts 3, drops null and the
         * rest 0 give 5.
         */
        public int getErrorCount() {
            int errorCount = (statsCollectBusies != null ?
            statsCollectBusies : 0) +
            (statsCollectDrops != null ?
            statsCollectDrops : 0) +
            (statsCollectNoConnections != null ?
            statsCollectNoConnections : 0) +
            (statsCollectNumDisconnects != null ?
            statsCollectNumDisconnects : 0) +
            (statsCollectSequenceErrors != null ?
            statsCollectSequenceErrors : 0) +
            (statsCollectTimeouts != null ?
            statsCollectTimeouts : 0) +
            (statsCollectVerifyErrors != null ?
            statsCollectVerifyErrors : 0);

            return errorCount;
        }

        /**
         * A missing counter blocks the average records. The record builders substitute an all-zero
         * default only when no entry exists for the test at all, not when a single counter is
         * missing.
         */
        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    statsCollectNumDisconnects == null ||
                    statsCollectTimeouts == null ||
                    statsCollectBusies == null ||
                    statsCollectNoConnections == null ||
                    statsCollectDrops == null ||
                    statsCollectSequenceErrors == null ||
                    statsCollectVerifyErrors == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    timestamp + " " +
                    statsCollectNumDisconnects + " " +
                    statsCollectTimeouts + " " +
                    statsCollectBusies + " " +
                    statsCollectNoConnections + " " +
                    statsCollectDrops + " " +
                    statsCollectSequenceErrors + " " +
                    statsCollectVerifyErrors;
        }
    }

    /**
     * Holder for the basic statistics-capture columns. When a test has no entry here, the average
     * record builders use a zero-filled default.
     */
    private class AvgBasicCapture {
        private String id;
        private Integer type;
        private long timestamp;
        private Integer statsCaptureCompletions;
        private Integer statsCaptureSumCompletionTime;
        private Integer statsCaptureCompletionsTimeMin;
        private Integer statsCaptureCompletionsTimeMax;

        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    statsCaptureCompletions == null ||
                    statsCaptureSumCompletionTime == null ||
                    statsCaptureCompletionsTimeMin == null ||
                    statsCaptureCompletionsTimeMax == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    timestamp + " " +
                    statsCaptureCompletions + " " +
                    statsCaptureSumCompletionTime + " " +
                    statsCaptureCompletionsTimeMin + " " +
                    statsCaptureCompletionsTimeMax;
        }
    }

    /**
     * Holder for the latest video columns. updateLatestVideoSample stores null for a missing
     * value, which keeps hasNull true and holds back the record.
     */
    private class LatestVideo {
        private String id;
        private Integer type;
        private Integer latestPktLosssSD;
        private Integer latestPktOutSeq;
        private Integer latestNumOWSD;
        private Integer latestIAJOut;
        private Integer latestNtpState;
        private Integer latestIPDVAvgSDJ;
        private Integer latestOWAvgSD;
        private Integer latestPktLateArrival;

        public boolean hasNull() {
            return  id == null ||
                    type == null ||
                    latestPktLosssSD == null ||
                    latestPktOutSeq == null ||
                    latestNumOWSD == null ||
                    latestIAJOut == null ||
                    latestNtpState == null ||
                    latestIPDVAvgSDJ == null ||
                    latestOWAvgSD == null ||
                    latestPktLateArrival == null;
        }

        public String toString() {
            return  id + " " +
                    type + " " +
                    latestPktLosssSD + " " +
                    latestPktOutSeq + " " +
                    latestNumOWSD + " " +
                    latestIAJOut + " " +
                    latestNtpState + " " +
                    latestIPDVAvgSDJ + " " +
                    latestOWAvgSD + " " +
                    latestPktLateArrival;
        }
    }

    /**
     * Raises one error-rate alert per test whose latest sense value is neither None nor Ok. The
     * test must also be active in this poll's activeMap, have a known type and have
     * statistics-collect counters. The alert's count is the sum from getErrorCount. Jitter and
     * VoIP tests use the voice trigger, and every other type uses the generic one.
     */
    private void generateTestErrorThresholdAlerts(long timestamp, Map<String, Boolean> activeMap) {
        for ( LatestRtt latestRttOper : latestRttMap.values() ) {
            String idString = latestRttOper.id;
            Integer errorCode = latestRttOper.rttOperSense;
            Boolean active = activeMap.get( idString );
            IpSla.Type type = typeMap.get( idString );
            // A null sense value, or an index missing from activeMap, skips the test. Both checks
            // are needed because the sense row and the control-oper row may be absent for a test
            // in a given poll.
            if ( errorCode != null && errorCode.intValue() != IpslaErrorCode.None.getErrorCode()
                    && errorCode.intValue() != IpslaErrorCode.Ok.getErrorCode() && active != null && active && type != null ) {
                // Without collected counters there is no count to report, so no alert is raised
                // even when the sense value shows an error.
                AvgMonStatsCollect avgStatsCollect = avgMonStatsCollectMap.get( idString );
                if ( avgStatsCollect != null ) {
                    int errorCount = avgStatsCollect.getErrorCount();
                    if ( type.equals( IpSla.Type.JITTER ) || type.equals( IpSla.Type.VOIP )) {
                        DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaVoiceErrorRateRecord( getDeviceSerial(),
                                Integer.parseInt( idString ),
                                IpslaErrorCode.getTypeByErrorCode( errorCode ).getDescription(),
                                errorCount,
                                latestRttOper.type,
                                getDestAddress(idString) );
                        // The error-code description and the summed count are passed both in the
                        // record and as alert arguments, together with the trimmed tag from
                        // getTag.
                        addAlert( Triggers.IPSLA_VOICE_ERROR_RATE.getId(), AlertDirection.NONE, timestamp, alertRecord,
                                getDeviceHostName(), getDeviceAddress(), idString,
                                IpslaErrorCode.getTypeByErrorCode( errorCode ).getDescription(), 
                                errorCount, getTag(idString) );
                    } else {
                        DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaErrorRateRecord( getDeviceSerial(),
                                Integer.parseInt(idString),
                                IpslaErrorCode.getTypeByErrorCode( errorCode ).getDescription(),
                                errorCount,
                                latestRttOper.type,
                                getDestAddress(idString) );
                        addAlert( Triggers.IPSLA_ERROR_RATE.getId(), AlertDirection.NONE, timestamp, alertRecord,
                                getDeviceHostName(), getDeviceAddress(), idString,
                                IpslaErrorCode.getTypeByErrorCode( errorCode ).getDescription(),
                                errorCount, getTag(idString) );
                    }
                }
            }
        }
    }

    /**
     * Returns the holder stored for the index, or null when no statistics-collect row has been
     * accepted for it or the test was purged.
     */
    public AvgMonStatsCollect getAvgMonStatsCollectById( String id ) {
        return avgMonStatsCollectMap.get( id );
    }

    /**
     * Returns a live view of the map's values, so entries added or removed later by
     * makeNodeFlowStructs show through it.
     */
    public Collection< LatestRtt > getLatestRttValues() {
        return latestRttMap.values();
    }

    /**
     * Returns null for an index whose type is unknown or not yet polled.
     */
    public IpSla.Type getTypeById( String id ) {
        return typeMap.get( id );
    }

    /**
     * Reads the snapshot published by the last completed poll, not the one being built.
     */
    public Boolean getPrevActiveById( String id ) {
        return prevActiveMap.get( id );
    }
    
    /**
     * Parses the polled IP SLA values into per-test samples, raises threshold
     * alerts and builds the records to insert.
     */
    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        // Alerts from the previous poll are dropped first, so the alert list holds only what this
        // call raises.
        clearAlerts();
        // One wall-clock time is used for the latest-sample alerts of this whole poll. The average
        // tables use timestamps carried in their OIDs instead.
        long defaultTimestamp = System.currentTimeMillis();
        Map< Path< String >, List< FlowStruct > > structMap = new HashMap<>();
        // Every template and record of this poll goes into the single list stored under the root
        // path.
        List< FlowStruct > rootStructs = getOrCreate( structMap, Path.root() );
        // Built from the previous snapshot and updated per test while parsing, then published at
        // the end as the new prevActiveMap.
        ImmutableMapBuilder<String, Boolean> activeMap = new ImmutableMapBuilder<>(prevActiveMap);
        // Collects only the tag triples that are new in this poll. createUpdatedTagOptionRecords
        // turns them into records.
        Map<Triple<String, Long, String>, Boolean> tagUpdateMap = new HashMap<>();
        // Indexes whose nvgen status row holds 2. Their samples are purged and none of their
        // records are built.
        Set< String > nvgenSet = new HashSet<>();
        // Cleared on every call, including disabled and error polls. As a result, setPrevTypeMap
        // records an empty map on those polls, and the next enabled poll finds nothing obsolete.
        typeMap2.clear();
        if( super.isEnabled() ) {
            // Templates are added once, before the first records, so that every later record of
            // this object follows its template in the output.
            if (first) {
                rootStructs.add(ipslaTagOptionTemplate);
                rootStructs.add(ipslaLatestVideoTemplate);
                rootStructs.add(ipslaLatestJitterTemplate);
                rootStructs.add(ipslaLatestIcmpTemplate);
                rootStructs.add(ipslaLatestRttTemplate);
                rootStructs.add(ipslaAvgBasicTemplate);
                rootStructs.add(ipslaAvgHttpTemplate);
                rootStructs.add(ipslaAvgJitterTemplate);
                rootStructs.add(ipslaAvgIcmpTemplate);
                rootStructs.add(ipslaLatestHttpTemplate);
                rootStructs.add(ipslaPollErrorTemplate);
                first = false;
            }
            // When the poll failed, a single poll-error record carrying the poll's error message
            // is emitted, and no samples are parsed or updated.
            if( hasError() ) {
                try {
                    int errorCode = 1;
                    String pollErrorMessage = stats.getErrorMessage();
                    rootStructs.add( SnmpStoreRecordUtil.createIpslaPollErrorRecord( ipslaPollErrorTemplate,
                            errorCode, pollErrorMessage ) );
                } catch( InvalidDataException ex ) {
                    LOGGER.error( "Invalid interface poll error record {}", getDeviceHostName(), ex );
                    // Returning here skips publishing activeMap and setPrevTypeMap, so both
                    // snapshots from the previous poll stay in place.
                    return structMap;
                }
            } else {
                // Per-poll flag for each index: FALSE means the attempt counter did not change,
                // and every sample row for that index is skipped. An index without an entry,
                // because its control-oper row was not reached yet, is still processed.
                Map< String, Boolean > newAttempts = new HashMap<>();
                for( Oid oid : stats.keySet() ) {
                    // All matchers are built for each OID, and the if-else chain below acts on the
                    // first one that matches, in the order written.
                    OidMatcher typeMatch = IpSlaParserUtils.IPSLA_TYPE_PATTERN.matcher(oid);
                    OidMatcher ctrlOperMatch = IpSlaParserUtils.CTRL_OPER_PATTERN.matcher(oid);
                    OidMatcher tagMatch = IpSlaParserUtils.IPSLA_TAG_PATTERN.matcher(oid);
                    OidMatcher nvgenMatch = IpSlaParserUtils.IPSLA_NVGEN_PATTERN.matcher(oid);
                    OidMatcher monStatsMatch = IpSlaParserUtils.MON_STATS_CAPTURE_PATTERN.matcher(oid);
                    OidMatcher monitorStatsCollectMatch = IpSlaParserUtils.MONITOR_STATS_COLLECT_PATTERN.matcher(oid);
                    OidMatcher monEchoAdminMatch = IpSlaParserUtils.RTT_MON_ECHO_ADMIN_PATTERN.matcher(oid);
                    OidMatcher latestJitterMatch = IpSlaParserUtils.LATEST_JITTER_PATTERN.matcher(oid);
                    OidMatcher latestIcmpJitterMatch = IpSlaParserUtils.LATEST_ICMP_JITTER_PATTERN.matcher(oid);
                    OidMatcher latestHttpMatch = IpSlaParserUtils.LATEST_HTTP_PATTERN.matcher(oid);
                    OidMatcher avgJitterMatch = IpSlaParserUtils.AVG_JITTER_PATTERN.matcher(oid);
                    OidMatcher avgIcmpJitterMatch = IpSlaParserUtils.AVG_ICMP_JITTER_PATTERN.matcher(oid);
                    OidMatcher avgHttpMatch = IpSlaParserUtils.AVG_HTTP_PATTERN.matcher(oid);
                    OidMatcher latestVideoMatch = IpSlaParserUtils.LATEST_VIDEO_PATTERN.matcher(oid);
                    OidMatcher latestRTTOperEntryMatch = IpSlaParserUtils.LATEST_RTT_OPER_ENTRY_PATTERN.matcher(oid);

                    // type
                    if( typeMatch.matches() ) {

                        // The type row must hold a Long. Types that resolve to null or UNKNOWN are
                        // not stored, so the other rows of that test are ignored.
                        Long typeValue = (Long) stats.get(oid).getValue();
                        IpSla.Type ipslaType = IpSlaConstants.getTypeByInt( typeValue.intValue() );
                        String idString = String.valueOf(typeMatch.get(1));
                        if( ipslaType != null && ipslaType != IpSla.Type.UNKNOWN ) {
                            typeMap.put(idString, ipslaType);
                            typeMap2.put(idString, typeValue);
                        }
                    // nvgen
                    } else if( nvgenMatch.matches() ) {

                        // Only status value 2 marks an index for removal. Other values leave the
                        // index untouched.
                        String idString = String.valueOf(nvgenMatch.get(1));
                        Long statusValue = (Long) stats.get(oid).getValue();
                        if(statusValue.longValue() == 2L) {
                            nvgenSet.add(idString);
                        }
                    // num of rtts oper
                    } else if( ctrlOperMatch.matches() ) {

                        // Only the CTRL_NUM_OF_RTTS column of the control-oper table is used. It
                        // serves as the attempt counter that decides whether this poll holds new
                        // results for the test.
                        int index = ctrlOperMatch.get(1);
                        if(index == IpSlaConstants.CTRL_NUM_OF_RTTS.intValue()) {
                            String idString = String.valueOf(ctrlOperMatch.get(2));
                            Long value = (Long) stats.get(oid).getValue();
                            IpSla.Type ipslaType = typeMap.get(idString);
                            if(ipslaType != null) {
                                ImmutablePair<String, IpSla.Type> idTypeKey = new ImmutablePair<>(idString, ipslaType);
                                Long attempts = attemptsMap.get(idTypeKey);
                                // The operational state row is looked up directly by appending the
                                // index to the state column OID, so its place in the iteration
                                // order does not matter.
                                StatObject activeObject = stats.get(CiscoRttmonMib.rttMonCtrlOperState.getOid().append(Integer.parseInt(idString)));
                                boolean active = getIpSlaActiveState(activeObject, idString);
                                activeMap.put(idString, active);
                                // Unchanged counter: with 10 stored and 10 polled, the test is
                                // marked FALSE and its rows are skipped. The next branch is
                                // reached only when the test is inactive now and was not active,
                                // or not known, last poll. There, a first-ever test is marked new,
                                // with no counter stored, so its rows are parsed.
                                if (attempts != null && (value == null || value.equals(attempts))) {
                                    newAttempts.put(idString, Boolean.FALSE);
                                } else if (!active && (active || prevActiveMap.get(idString) == null || !prevActiveMap.get(idString))) {
                                    // In this case, the test is brand new and never seen before
                                    if (prevActiveMap.get(idString) == null) {
                                        newAttempts.put(idString, true);
                                    }
                                } else {
                                    // Reached when the test is active, or when it was active last
                                    // poll and is now inactive. For example, with 10 stored and 11
                                    // polled on an active test, 11 is stored and the rows are
                                    // parsed.
                                    attemptsMap.put(idTypeKey, value);
                                    newAttempts.put(idString, true);
                                    if(DEBUG_LOGGING) {
                                        LOGGER.debug(() -> testAttemptsMessage(idString, value));
                                    }
                                }
                                // Dropping the counter for an inactive test means the next active
                                // poll finds no stored value, so its first counter is accepted as
                                // new.
                                if( !active ) {
                                    attemptsMap.remove(idTypeKey);
                                }
                            }
                        }
                    // tag
                    } else if( tagMatch.matches() ) {

                        // The latest tag text is kept for alerts even when no raw type was seen
                        // this poll. A tag options record, however, needs the raw type from
                        // typeMap2.
                        int id = tagMatch.get(1);
                        String idString = String.valueOf(id);
                        String value = (String) stats.get(oid).getValue();
                        IpSla.Type ipslaType = typeMap.get(idString);
                        if(ipslaType != null) {
                            Long typeLong = typeMap2.get(idString);
                            if(typeLong != null) {
                                updateTagSample(idString, typeLong, value, tagUpdateMap);
                            }
                            tagIdToTagValueMap.put(idString, value);
                        }
                    //latest jitter
                    } else if(latestJitterMatch.matches()) {

                        // Column 1 of the OID is the jitter column number and column 2 the test
                        // index.
                        int index = latestJitterMatch.get(1);
                        int id = latestJitterMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        Long value = (Long) stats.get(oid).getValue();
                        // The active flag gates the packet-loss and MOS alerts raised inside
                        // updateLatestJitterSample.
                        StatObject activeObject = stats.get(CiscoRttmonMib.rttMonCtrlOperState.getOid().append(id));
                        boolean active = getIpSlaActiveState(activeObject, idString);
                        IpSla.Type type = typeMap.get(idString);
                        if(type != null && type == IpSla.Type.JITTER) {
                            long typeIndex = typeMap2.get(idString);
                            updateLatestJitterSample(idString, defaultTimestamp, index, value, active, type, typeIndex);
                        }
                    //latest icmp jitter
                    } else if(latestIcmpJitterMatch.matches()) {

                        // Column 1 is the ICMP jitter column and column 2 the test index. Rows for
                        // tests of any other type are ignored.
                        int id = latestIcmpJitterMatch.get(2);
                        String idString = String.valueOf(id);
                        Boolean newAttempt = newAttempts.get(idString);
                        if(newAttempt != null && !newAttempt) {
                            continue;
                        }
                        IpSla.Type type = typeMap.get(idString);
                        if(type == IpSla.Type.ICMP_JITTER) {
                            long value = (Long) stats.get(oid).getValue();
                            long typeIndex = typeMap2.get(idString);
                            int index = latestIcmpJitterMatch.get(1);
                            updateLatestIcmpJitterSample(idString, index, value, typeIndex);
                        }
                    // latest http
                    } else if(latestHttpMatch.matches()) {

                        // HTTP rows are applied only when the raw type for the test was seen this
                        // poll.
                        int index = latestHttpMatch.get(1);
                        int id = latestHttpMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        Long value = (Long) stats.get(oid).getValue();
                        IpSla.Type type = typeMap.get(idString);
                        if(type != null && IpSla.Type.HTTP.equals(type)) {
                            Long typeIndex = typeMap2.get( idString );
                            if ( typeIndex != null ) {
                                updateLatestHttpSample(idString, index, value, typeIndex);
                            }
                        }
                    //avg jitter
                    } else if(avgJitterMatch.matches()) {

                        // Column 3 of the OID is the statistics timestamp, which
                        // updateAvgJitterSample uses to reject rows older than those already held.
                        int index = avgJitterMatch.get(1);
                        int id = avgJitterMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        String timestampString = String.valueOf(avgJitterMatch.get(3));
                        // A row without a stat object is applied as 0.
                        Long value = 0L;
                        StatObject valueObject = stats.get(oid);
                        if(valueObject != null) {
                            value = (Long) valueObject.getValue();
                        }
                        IpSla.Type type = typeMap.get(idString);
                        if(type != null && IpSla.Type.JITTER.equals(type)) {
                            long timestamp = Long.parseLong(timestampString);
                            updateAvgJitterSample(idString, index, value, timestamp, typeMap2.get(idString));
                        }
                    //avg icmp jitter
                    } else if(avgIcmpJitterMatch.matches()) {

                        // Only ICMP jitter tests are accepted. The equals call on the constant
                        // also handles an unknown type.
                        int id = avgIcmpJitterMatch.get(2);
                        String idString = String.valueOf(id);
                        Boolean newAttempt = newAttempts.get(idString);
                        if(newAttempt != null && !newAttempt) {
                            continue;
                        }
                        IpSla.Type type = typeMap.get(idString);
                        if(IpSla.Type.ICMP_JITTER.equals(type)) {
                            StatObject valueObject = stats.get(oid);
                            long value = valueObject != null ? (Long) valueObject.getValue() : 0;
                            long timestamp = avgIcmpJitterMatch.get( 3 );
                            int index = avgIcmpJitterMatch.get( 1 );
                            updateAvgIcmpJitterSample(idString, index, value, timestamp, typeMap2.get(idString));
                        }
                    //avg http
                    } else if(avgHttpMatch.matches()) {

                        // Same layout as the jitter statistics rows: column, index, then
                        // timestamp.
                        int index = avgHttpMatch.get(1);
                        int id = avgHttpMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        String timestampString = String.valueOf(avgHttpMatch.get(3));
                        Long value = 0L;
                        StatObject valueObject = stats.get(oid);
                        if(valueObject != null) {
                            value = (Long) valueObject.getValue();
                        }
                        IpSla.Type type = typeMap.get(idString);
                        if(type != null && IpSla.Type.HTTP.equals(type)) {
                            long timestamp = Long.parseLong(timestampString);
                            updateAvgHttpSample(idString, index, value, timestamp, typeMap2.get(idString));
                        }
                    //mon stats capture
                    } else if(monStatsMatch.matches()) {

                        // Basic capture rows are accepted for any known type, as long as the raw
                        // type was also seen this poll.
                        int index = monStatsMatch.get(1);
                        int id = monStatsMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        String timestampString = String.valueOf(monStatsMatch.get(3));
                        long timestamp = Long.parseLong(timestampString);
                        Long value = 0L;
                        StatObject valueObject = stats.get(oid);
                        if(valueObject != null) {
                            value = (Long) valueObject.getValue();
                        }
                        IpSla.Type ipslaType = typeMap.get(idString);
                        Long typeLong = typeMap2.get(idString);
                        if(ipslaType != null && typeLong != null) {
                            updateAvgBasicIpSlaSample(idString, index, typeLong, timestamp, value);
                        }
                    //latest rtt oper
                    } else if(latestRTTOperEntryMatch.matches()) {

                        // Column 1 selects completion time (1) or sense (2) in
                        // updateLatestRttSample, and column 2 is the index.
                        int index = latestRTTOperEntryMatch.get(1);
                        int id = latestRTTOperEntryMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        StatObject activeObject = stats.get(CiscoRttmonMib.rttMonCtrlOperState.getOid().append(id));
                        boolean active = getIpSlaActiveState(activeObject, idString);
                        IpSla.Type ipslaType = typeMap.get(idString);
                        if( ipslaType != null ) {
                            updateLatestRttSample(idString, defaultTimestamp, index, ipslaType, typeMap2.get(idString), stats.get(oid), active);
                        }
                    //echo admin
                    } else if(monEchoAdminMatch.matches()) {

                        // Echo-admin rows are not filtered by newAttempts, so addresses are
                        // refreshed even when no new result exists.
                        int index = monEchoAdminMatch.get(1);
                        int id = monEchoAdminMatch.get(2);
                        String idString = String.valueOf(id);
                        IpSla.Type ipslaType = typeMap.get(idString);
                        if(ipslaType != null) {
                            // The empty string is immediately replaced by the polled value.
                            String value = "";
                            StatObject valueObject = stats.get(oid);
                            value = (String) valueObject.getValue();
                            // Column 2 feeds addressMap. The column that feeds addressStringMap
                            // depends on the type: 15 for HTTP and FTP, 11 for all others.
                            if(index == 2) {
                                updateEchoAdminTargetAddressTable(idString, value);
                            } else {
                                // catches http/ftp for ip or host name.
                                switch( ipslaType ) {
                                    case HTTP:
                                    case FTP:
                                        if( index == 15 ) {
                                            updateEchoAdminTargetAddressStringTable(idString, value);
                                        }
                                    break;
                                    default:
                                        if(index == 11) {
                                            updateEchoAdminTargetAddressStringTable(idString, value);
                                        }
                                }
                            }
                        }
                    //monitor stats collect
                    } else if (monitorStatsCollectMatch.matches()) {

                        // Error counters are parsed for any known type. When the raw type was not
                        // seen this poll, passing typeMap2's value to the long parameter needs it
                        // to be non-null.
                        int index = monitorStatsCollectMatch.get(1);
                        int id = monitorStatsCollectMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        String timestampString = String.valueOf(monitorStatsCollectMatch.get(3));
                        long timestamp = Long.parseLong(timestampString);
                        IpSla.Type ipslaType = typeMap.get(idString);
                        if(ipslaType != null) {
                            Long value = 0L;
                            StatObject valueObject = stats.get(oid);
                            if(valueObject != null) {
                                value = (Long) valueObject.getValue();
                            }
                            updateAvgMonStatsCollectTable(idString, index, typeMap2.get(idString), timestamp, value);
                        }
                    //latest video
                    } else if(latestVideoMatch.matches()) {

                        // Video rows are applied only for VIDEO tests, and the value may be null,
                        // which updateLatestVideoSample handles.
                        int index = latestVideoMatch.get(1);
                        int id = latestVideoMatch.get(2);
                        String idString = String.valueOf(id);
                        if(newAttempts.get(idString) != null && !newAttempts.get(idString)) {
                            continue;
                        }
                        Long value = (Long) stats.get(oid).getValue();
                        IpSla.Type type = typeMap.get(idString);
                        if(type != null && IpSla.Type.VIDEO.equals(type)) {
                            updateLatestVideoSample(idString, defaultTimestamp, index, value, typeMap2.get(idString));
                        }
                    }
                }
                // Error-rate alerts run after the loop, so they see this poll's sense values,
                // counters and active flags whatever order the rows came in.
                generateTestErrorThresholdAlerts(defaultTimestamp, activeMap);
                // Flagged tests are purged before any record is built. This way neither tag
                // records nor sample records are produced for them.
                removeNvgenTests(nvgenSet);
                createUpdatedTagOptionRecords(rootStructs, tagUpdateMap, nvgenSet);
                // Uses prevTypeMap2 from the previous poll. A test present then but missing from
                // this poll's typeMap2 loses every sample and address entry before records are
                // built.
                removeObsoleteTests();
                // Each builder walks its own sample map and skips incomplete or flagged tests. The
                // order here sets the order of records in rootStructs.
                createLatestJitterRecords(rootStructs, nvgenSet);
                createLatestIcmpJitterRecords(rootStructs, nvgenSet);
                createLatestVideoRecords(rootStructs, nvgenSet);
                createLatestHttpRecords(rootStructs, nvgenSet);
                createLatestRttRecords(rootStructs, nvgenSet);
                createAvgHttpRecords(rootStructs, nvgenSet);
                createAvgJitterRecords(rootStructs, nvgenSet);
                createAvgIcmpJitterRecords(rootStructs, nvgenSet);
                createAvgBasicRecords(rootStructs, nvgenSet);
            }
        }
        // Frozen and published even when the object is disabled. In that case it carries the
        // previous values unchanged.
        activeMap.freeze();
        prevActiveMap = activeMap;
        // Must run after removeObsoleteTests, because that method compares against the previous
        // snapshot that this call replaces.
        setPrevTypeMap( nvgenSet );
        // Any content, including templates or a poll-error record, raises the IPSLA change
        // notification.
        if( !rootStructs.isEmpty() ) {
            addNotificationFlag( FlowStoreInsertionEvent.Type.IPSLA_CHANGE );
        }
        return structMap;
    }

    /**
     * Builds one tag options record per new triple, unless the index is flagged. Each record is
     * added to the output and also registered as an options record, stamped with the band path and
     * the current time.
     */
    private void createUpdatedTagOptionRecords(List<FlowStruct> structs, Map<Triple<String, Long, String>, Boolean> tagUpdateMap,
            Set<String> nvgenSet) {
        for(Triple<String, Long, String> tripleTag : tagUpdateMap.keySet()) {
            // The index string came from an integer OID column, so parsing it back is expected to
            // succeed.
            Integer index = Integer.parseInt(tripleTag.getFirst());
            Integer type = tripleTag.getSecond().intValue();
            String tag = tripleTag.getThird();
            // Flagged indexes are skipped here even though their triples were already added to
            // tagMap. A later poll with the same tag therefore emits nothing for them.
            if(!nvgenSet.contains(""+index)) {
                try {
                    DataRecordStruct record = SnmpStoreRecordUtil.createIpSlaTagOptionsRecord(ipslaTagOptionTemplate, index, type, tag);
                    structs.add(record);
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> tagOptionsRecordMessage(index));
                    }
                    addOptionsRecord(record.createDataRecord(getBandPath(), System.currentTimeMillis()) );
                } catch (InvalidDataException ide) {
                    // A failed record is logged and skipped, and the remaining triples are still
                    // processed.
                    LOGGER.error("", ide);
                }
            }
        }
    }

    /**
     * Copies this poll's raw types, then removes flagged indexes, so the next poll does not treat
     * them as obsolete tests.
     */
    private void setPrevTypeMap( Set<String> nvgenSet ) {
        prevTypeMap2 = new HashMap<>(typeMap2);
        // remove nvgen from prevTypeMap2 so they are not counted as obsolete entries
        for( Iterator<Map.Entry<String, Long>> i = prevTypeMap2.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Long> testEntry = i.next();
            String idString = testEntry.getKey();
            if( nvgenSet.contains( idString ) ) {
                i.remove();
            }
        }
    }

    /**
     * For example, with a previous snapshot of {3, 5} and this poll's typeMap2 of {3}, index 5 is
     * purged from every sample, address, type, count and state map. attemptsMap, tagMap and
     * tagIdToTagValueMap keep their entries, so a returning test with the same tag emits no new
     * tag record.
     */
    private void removeObsoleteTests() {
        for(Entry<String, Long> testEntry : prevTypeMap2.entrySet()) {
            String idString = testEntry.getKey();
            Integer index = Integer.valueOf(Integer.parseInt(idString));
            Long type = testEntry.getValue();
            if(typeMap2.get(idString) == null) {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(() -> obsoleteTestMessage(index, type));
                }
                latestJitterMap.remove(idString);
                latestIcmpJitterMap.remove(idString);
                latestHttpMap.remove(idString);
                latestVideoMap.remove(idString);
                latestRttMap.remove(idString);
                avgMonStatsCollectMap.remove(idString);
                avgBasicCaptureMap.remove(idString);
                avgHttpMap.remove(idString);
                avgJitterMap.remove(idString);
                avgIcmpJitterMap.remove(idString);
                addressMap.remove(idString);
                addressStringMap.remove(idString);
                typeMap.remove(idString);
                typeMap2.remove(idString);
                rttMap.remove(idString);
                stateMap.remove(idString);
            }
        }
    }

    /**
     * Removes every sample, address, type, count and state entry of each flagged index, the same
     * set of maps cleared for obsolete tests.
     */
    private void removeNvgenTests(Set< String > nvgenSet) {
        for(String idString : nvgenSet) {
            latestJitterMap.remove(idString);
            latestIcmpJitterMap.remove(idString);
            latestHttpMap.remove(idString);
            latestVideoMap.remove(idString);
            latestRttMap.remove(idString);
            avgMonStatsCollectMap.remove(idString);
            avgBasicCaptureMap.remove(idString);
            avgHttpMap.remove(idString);
            avgJitterMap.remove(idString);
            avgIcmpJitterMap.remove(idString);
            addressMap.remove(idString);
            addressStringMap.remove(idString);
            typeMap.remove(idString);
            typeMap2.remove(idString);
            rttMap.remove(idString);
            stateMap.remove(idString);
        }
    }

    /**
     * Emits a latest jitter record for each complete, unflagged holder. The sense value and
     * attempt count come from other maps, and defaults are used when those are missing.
     */
    private void createLatestJitterRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, LatestJitter> latestJitterEntry : latestJitterMap.entrySet()) {
            String idString = latestJitterEntry.getKey();
            Integer index = Integer.parseInt(idString);
            LatestJitter latestJitter = latestJitterEntry.getValue();
            LatestRtt latestRtt = latestRttMap.get(""+index);
            // When no LatestRtt or sense value exists yet, 1 is written as the sense value.
            Integer operSense = 1;
            if(latestRtt != null && latestRtt.rttOperSense != null) {
                operSense = latestRtt.rttOperSense;
            }
            if(!nvgenSet.contains(""+index) && !latestJitter.hasNull()) {
                IpSla.Type ipslaType = typeMap.get(idString);
                ImmutablePair<String, IpSla.Type> idTypeKey = new ImmutablePair<>(idString, ipslaType);
                // The attempts key pairs the index with its current type. A missing entry, for
                // example after the test went inactive, is written as 0.
                Long attempts = attemptsMap.get(idTypeKey);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaLatestJitterRecord(ipslaLatestJitterTemplate,
                        index, getDestAddress(""+index), latestJitter.type, latestJitter.operNumOfOW, latestJitter.operRTTSum,
                        latestJitter.operOWSumSD, latestJitter.operOWSumDS, latestJitter.operMos, latestJitter.operAvgJitter,
                        latestJitter.operAvgJitterSD, latestJitter.operAvgJitterDS, latestJitter.operPacketLossSD,
                        latestJitter.operPacketLossDS, latestJitter.operNtpState, stateMap.get(idString), operSense,
                        attempts != null ? attempts.intValue() : 0 ) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> latestJitterRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    // A rejected record is logged and the loop continues with the next test.
                    LOGGER.error("", ide);
                }
            } else {
                // Incomplete or flagged holders are left in the map, so a later poll can complete
                // and emit them.
                if(DEBUG_LOGGING) {
                    LOGGER.debug(latestJitter.hasNull() + " " + index);
                    LOGGER.debug(latestJitter.toString());
                }
            }
        }
    }

    /**
     * Combines jitter statistics with basic capture and error counters for the same test. When
     * either companion is missing, a zero-filled default is used, so a test with only jitter
     * statistics still yields a record.
     */
    private void createAvgJitterRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, AvgJitter> avgJitterEntry : avgJitterMap.entrySet()) {
            String idString = avgJitterEntry.getKey();
            Integer index = Integer.parseInt(idString);
            AvgBasicCapture avgBasic = avgBasicCaptureMap.get(idString);
            AvgJitter avgJitter = avgJitterEntry.getValue();
            AvgMonStatsCollect avgError = avgMonStatsCollectMap.get(idString);
            if ( avgError == null ) {
                avgError = getDefaultAvgMonStatsCollect(idString, avgJitter.type);
            }
            if ( avgBasic == null ) {
                avgBasic = getDefaultAvgBasicCapture(idString, avgJitter.type);
            }
            // A stored error holder with one counter missing blocks the record. Only a wholly
            // absent holder is replaced by the default.
            if(!nvgenSet.contains(""+index) && (!avgJitter.hasNull()) && (!avgError.hasNull())) {

                IpSla.Type ipslaType = typeMap.get(idString);
                new ImmutablePair<>(idString, ipslaType);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaAvgJitterRecord(ipslaAvgJitterTemplate, 
                        index, avgJitter.type, avgJitter.statsNumOfRtt, avgJitter.statsRttSum, avgJitter.statsOWSumSD, 
                        avgJitter.statsOWSumDS, avgJitter.statsOWMinSDNew, avgJitter.statsOWMinDSNew, avgJitter.statsOWMaxSDNew,
                        avgJitter.statsOWMaxDSNew, avgJitter.statsPacketLossSD, avgJitter.statsPacketLossDS,
                        avgJitter.statsAvgJitter, avgJitter.statsAvgJitterSD, avgJitter.statsAvgJitterDS, avgJitter.statsMinOfMos, 
                        avgJitter.statsMaxOfMos, avgBasic.statsCaptureCompletions, avgBasic.statsCaptureSumCompletionTime,
                        avgBasic.statsCaptureCompletionsTimeMin, avgBasic.statsCaptureCompletionsTimeMax,
                        avgError.statsCollectNumDisconnects, avgError.statsCollectTimeouts, avgError.statsCollectBusies,
                        avgError.statsCollectNoConnections, avgError.statsCollectDrops, avgError.statsCollectSequenceErrors,
                        avgError.statsCollectVerifyErrors) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> avgJitterRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(index + " " + avgJitter.hasNull() + " " + avgError.hasNull());
                    LOGGER.debug(avgJitter.toString());
                    LOGGER.debug(avgError.toString());
                }
            }
        }
    }

    /**
     * The latest ICMP jitter record also carries the completion time from LatestRtt, which
     * defaults to 0, and the sense value, which defaults to 1, when those are missing.
     */
    private void createLatestIcmpJitterRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        ValidationUtils.checkNull(structs, "structs is null");
        ValidationUtils.checkNull(nvgenSet, "nvgenSet is null");
        for(Entry<String, LatestIcmpJitter> latestIcmpJitterEntry : latestIcmpJitterMap.entrySet()) {
            String idString = latestIcmpJitterEntry.getKey();
            LatestIcmpJitter latestIcmpJitter = latestIcmpJitterEntry.getValue();
            if(!nvgenSet.contains(idString) && !latestIcmpJitter.hasNull()) {
                int index = Integer.parseInt(idString);
                LatestRtt latestRtt = latestRttMap.get(idString);
                int operSense = 1;
                int completionTime = 0;
                if(latestRtt != null) {
                    if(latestRtt.rttOperSense != null) {
                        operSense = latestRtt.rttOperSense;
                    }
                    if(latestRtt.rttOperCompletionTime != null) {
                        completionTime = latestRtt.rttOperCompletionTime;
                    }
                }
                IpSla.Type ipslaType = typeMap.get(idString);
                ImmutablePair<String, IpSla.Type> idTypeKey = new ImmutablePair<>(idString, ipslaType);
                Long attempts = attemptsMap.get(idTypeKey);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaLatestIcmpJitterRecord(ipslaLatestIcmpTemplate, index,
                        getDestAddress(idString), latestIcmpJitter.type, completionTime, latestIcmpJitter.operNumOfOW, 
                        latestIcmpJitter.operRTTSum, latestIcmpJitter.operOWSumSD, latestIcmpJitter.operOWSumDS, 
                        latestIcmpJitter.operAvgJitter, latestIcmpJitter.operAvgJitterSD, latestIcmpJitter.operAvgJitterDS,
                        latestIcmpJitter.operPacketLoss, stateMap.get(idString), operSense, attempts != null ? attempts.intValue() : 0) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> latestIcmpJitterRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    // The failure is logged with the index and host name, and the loop continues.
                    LOGGER.error( "Failed to create IP SLA latest icmp jitter record for {} on {}", index, getDeviceHostName(), ide );
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug("{} {}", latestIcmpJitter.hasNull(), idString );
                    LOGGER.debug(latestIcmpJitter.toString());
                }
            }
        }
    }

    /**
     * Same combination as createAvgJitterRecords, using the ICMP jitter holder with its single
     * packet-loss counter.
     */
    private void createAvgIcmpJitterRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        ValidationUtils.checkNull(structs, "structs is null");
        ValidationUtils.checkNull(nvgenSet, "nvgenSet is null");
        for(Entry<String, AvgIcmpJitter> avgIcmpJitterEntry : avgIcmpJitterMap.entrySet()) {
            String idString = avgIcmpJitterEntry.getKey();
            Integer index = Integer.parseInt(idString);
            AvgBasicCapture avgBasic = avgBasicCaptureMap.get(idString);
            AvgIcmpJitter avgIcmpJitter = avgIcmpJitterEntry.getValue();
            AvgMonStatsCollect avgError = avgMonStatsCollectMap.get(idString);
            if ( avgError == null ) {
                avgError = getDefaultAvgMonStatsCollect(idString, avgIcmpJitter.type);
            }
            if ( avgBasic == null ) {
                avgBasic = getDefaultAvgBasicCapture(idString, avgIcmpJitter.type);
            }
            // The index is converted back to a string so it can be checked against the flagged
            // set.
            if(!nvgenSet.contains(Integer.toString(index)) && (!avgIcmpJitter.hasNull()) && (!avgError.hasNull())) {
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaAvgIcmpJitterRecord(ipslaAvgIcmpTemplate, 
                        index, avgIcmpJitter.type, avgIcmpJitter.statsNumOfRtt, avgIcmpJitter.statsRttSum, avgIcmpJitter.statsOWSumSD, 
                        avgIcmpJitter.statsOWSumDS, avgIcmpJitter.statsOWMinSDNew, avgIcmpJitter.statsOWMinDSNew, avgIcmpJitter.statsOWMaxSDNew,
                        avgIcmpJitter.statsOWMaxDSNew, avgIcmpJitter.statsPacketLoss, 
                        avgIcmpJitter.statsAvgJitter, avgIcmpJitter.statsAvgJitterSD, avgIcmpJitter.statsAvgJitterDS, 
                        avgBasic.statsCaptureCompletions, avgBasic.statsCaptureSumCompletionTime,
                        avgBasic.statsCaptureCompletionsTimeMin, avgBasic.statsCaptureCompletionsTimeMax,
                        avgError.statsCollectNumDisconnects, avgError.statsCollectTimeouts, avgError.statsCollectBusies,
                        avgError.statsCollectNoConnections, avgError.statsCollectDrops, avgError.statsCollectSequenceErrors,
                        avgError.statsCollectVerifyErrors) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> avgIcmpJitterRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error( "Failed to created IP SLA avg icmp jitter record for {} on {}", index, getDeviceHostName(), ide );
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(index + " " + avgIcmpJitter.hasNull() + " " + avgError.hasNull());
                    LOGGER.debug(avgIcmpJitter.toString());
                    LOGGER.debug(avgError.toString());
                }
            }
        }
    }

    /**
     * The completion time from LatestRtt fills the overall time column and is 0 when unknown. The
     * sense value defaults to 1.
     */
    private void createLatestHttpRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, LatestHttp> latestHttpEntry : latestHttpMap.entrySet()) {
            String idString = latestHttpEntry.getKey();
            Integer index = Integer.parseInt(idString);
            LatestHttp latestHttp = latestHttpEntry.getValue();
            LatestRtt latestRtt = latestRttMap.get(""+index);
            Integer completionTime = ( latestRtt != null && latestRtt.rttOperCompletionTime != null )  ?
                    latestRtt.rttOperCompletionTime : 0;
            Integer operSense = 1;
            if(latestRtt != null && latestRtt.rttOperSense != null) {
                operSense = latestRtt.rttOperSense;
            }
            if(!nvgenSet.contains(""+index) && !latestHttp.hasNull()) {
                IpSla.Type ipslaType = typeMap.get(idString);
                ImmutablePair<String, IpSla.Type> idTypeKey = new ImmutablePair<>(idString, ipslaType);
                Long attempts = attemptsMap.get(idTypeKey);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaLatestHttpRecord(ipslaLatestHttpTemplate, index, getDestAddress(""+index),
                        latestHttp.type, completionTime, latestHttp.operRtt,
                        latestHttp.operDnsRtt, latestHttp.operTcpConnectRtt, latestHttp.operTransactionRtt,
                        stateMap.get(idString), operSense, attempts != null ? attempts.intValue() : 0) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> latestHttpRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(latestHttp.hasNull() + " " + index);
                    LOGGER.debug(latestHttp.toString());
                }
            }
        }
    }

    /**
     * HTTP statistics merged with basic capture and error counters, using zero defaults for a
     * missing companion.
     */
    private void createAvgHttpRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, AvgHttp> avgHttpEntry : avgHttpMap.entrySet()) {
            String idString = avgHttpEntry.getKey();
            Integer index = Integer.parseInt(idString);
            AvgBasicCapture avgBasic = avgBasicCaptureMap.get(idString);
            AvgHttp avgHttp = avgHttpEntry.getValue();
            AvgMonStatsCollect avgError = avgMonStatsCollectMap.get(idString);
            if ( avgError == null ) {
                avgError = getDefaultAvgMonStatsCollect(idString, avgHttp.type);
            }
            if ( avgBasic == null ) {
                avgBasic = getDefaultAvgBasicCapture(idString, avgHttp.type);
            }
            if(!nvgenSet.contains(""+index) && (!avgHttp.hasNull()) && (!avgError.hasNull())) {
                IpSla.Type ipslaType = typeMap.get(idString);
                new ImmutablePair<>(idString, ipslaType);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaAvgHttpRecord(ipslaAvgHttpTemplate,
                        index, avgHttp.type, avgHttp.statsCompletions, avgHttp.statsRttSum,
                        avgHttp.statsRttMin, avgHttp.statsRttMax, avgHttp.statsDnsRttSum,
                        avgHttp.statsTcpConnectRttSum, avgHttp.statsTransactionRttSum,
                        avgHttp.statsDnsServerTimeout, avgHttp.statsTcpConnectTimeout,
                        avgHttp.statsTransactionTimeout, avgHttp.statsDnsQueryError,
                        avgHttp.statsHttpError, avgBasic.statsCaptureCompletions,
                        avgBasic.statsCaptureSumCompletionTime, avgBasic.statsCaptureCompletionsTimeMin,
                        avgBasic.statsCaptureCompletionsTimeMax, avgError.statsCollectNumDisconnects,
                        avgError.statsCollectTimeouts, avgError.statsCollectBusies,
                        avgError.statsCollectNoConnections, avgError.statsCollectDrops,
                        avgError.statsCollectSequenceErrors, avgError.statsCollectVerifyErrors ) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> avgHttpRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(index + " " + avgHttp.hasNull() + " " + avgError.hasNull());
                    LOGGER.debug(avgHttp.toString());
                    LOGGER.debug(avgError.toString());
                }
            }
        }
    }

    /**
     * Returns the trimmed tag, or an empty string for an index whose tag row was never read. For
     * example, " core " becomes "core".
     */
    public String getTag( String id ) {
        String tag = tagIdToTagValueMap.get(id);
        if( tag == null ) {
            tag = "";
        }
        return tag.trim();
    }

    /**
     * Latest video records need every video column non-null. updateLatestVideoSample stores null
     * for missing values, which keeps such a test out until later rows fill it.
     */
    private void createLatestVideoRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, LatestVideo> latestVideoEntry : latestVideoMap.entrySet()) {
            String idString = latestVideoEntry.getKey();
            Integer index = Integer.parseInt(idString);
            LatestVideo latestVideo = latestVideoEntry.getValue();
            LatestRtt latestRtt = latestRttMap.get(""+index);
            Integer operSense = 1;
            if(latestRtt != null && latestRtt.rttOperSense != null) {
                operSense = latestRtt.rttOperSense;
            }
            if(!nvgenSet.contains(""+index) && !latestVideo.hasNull()) {
                IpSla.Type ipslaType = typeMap.get(idString);
                ImmutablePair<String, IpSla.Type> idTypeKey = new ImmutablePair<>(idString, ipslaType);
                Long attempts = attemptsMap.get(idTypeKey);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaLatestVideoRecord(ipslaLatestVideoTemplate, index,
                            getDestAddress(""+index), latestVideo.type, latestVideo.latestPktLosssSD,
                            latestVideo.latestPktOutSeq, latestVideo.latestNumOWSD, latestVideo.latestIAJOut,
                            latestVideo.latestNtpState, latestVideo.latestIPDVAvgSDJ, latestVideo.latestOWAvgSD,
                            latestVideo.latestPktLateArrival, stateMap.get(idString), operSense,
                            attempts != null ? attempts.intValue() : 0 ) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> latestVideoRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(latestVideo.hasNull() + " " + index);
                    LOGGER.debug(latestVideo.toString());
                }
            }
        }
    }

    /**
     * Emits records straight from the immutable LatestRtt snapshots. There is no default for the
     * sense value here, so a test missing completion time or sense is skipped.
     */
    private void createLatestRttRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for( Entry<String, LatestRtt> latestRttEntry : latestRttMap.entrySet() ) {
            String idString = latestRttEntry.getKey();
            Integer index = Integer.parseInt(idString);
            LatestRtt latestRtt = latestRttEntry.getValue();
            if( !nvgenSet.contains( "" + index ) && !latestRtt.hasNull() ) {
                IpSla.Type type = typeMap.get(idString);
                ImmutablePair<String, IpSla.Type> attemptsKey = ImmutablePair.makePair(idString, type);
                Long attempts = attemptsMap.get(attemptsKey);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaLatestRttRecord(ipslaLatestRttTemplate, index,
                            getDestAddress(""+index), latestRtt.type, latestRtt.rttOperCompletionTime,
                            stateMap.get(idString), latestRtt.rttOperSense,
                            attempts != null ? attempts.intValue() : 0 ) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> latestRttRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug("{} {}", latestRtt.hasNull(), index);
                    LOGGER.debug(latestRtt.toString());
                }
            }
        }
    }

    /**
     * Basic capture records for every test that has capture data. They are paired with error
     * counters, or a zero default when the test has none.
     */
    private void createAvgBasicRecords(List<FlowStruct> structs, Set<String> nvgenSet) {
        for(Entry<String, AvgBasicCapture> avgBasicEntry : avgBasicCaptureMap.entrySet()) {
            String idString = avgBasicEntry.getKey();
            Integer index = Integer.parseInt(idString);
            AvgBasicCapture avgBasic = avgBasicEntry.getValue();
            AvgMonStatsCollect avgError = avgMonStatsCollectMap.get(idString);
            if ( avgError == null ) {
                avgError = getDefaultAvgMonStatsCollect(idString, avgBasic.type);
            }
            if(!nvgenSet.contains(""+index) && (!avgBasic.hasNull()) && (!avgError.hasNull())) {
                IpSla.Type ipslaType = typeMap.get(idString);
                new ImmutablePair<>(idString, ipslaType);
                try {
                    structs.add(SnmpStoreRecordUtil.createIpSlaAvgStatsCaptureRecord(ipslaAvgBasicTemplate, index, avgBasic.type,
                        avgBasic.statsCaptureCompletions, avgBasic.statsCaptureSumCompletionTime,
                        avgBasic.statsCaptureCompletionsTimeMin, avgBasic.statsCaptureCompletionsTimeMax, avgError.statsCollectNumDisconnects,
                        avgError.statsCollectTimeouts, avgError.statsCollectBusies, avgError.statsCollectNoConnections, avgError.statsCollectDrops,
                        avgError.statsCollectSequenceErrors, avgError.statsCollectVerifyErrors ) );
                    if(DEBUG_LOGGING) {
                        LOGGER.debug(() -> avgBasicRecordMessage(index));
                    }
                } catch (InvalidDataException ide) {
                    LOGGER.error("", ide);
                }
            } else {
                if(DEBUG_LOGGING) {
                    LOGGER.debug(index + " " + avgBasic.hasNull() + " " + avgError.hasNull());
                    LOGGER.debug(avgBasic.toString());
                    LOGGER.debug(avgError.toString());
                }
            }
        }
    }

    /**
     * HTTP and FTP tests prefer the target from the string table and fall back to the echo-admin
     * address. Every other type tries the echo-admin address first and then the string table. An
     * empty string counts as missing, and an empty string is returned when neither map has a
     * value.
     */
    private String getDestAddress(String id) {
        String address;
        IpSla.Type testType = typeMap.get( id );
        switch( testType ) {
            case HTTP:
            case FTP:
                address = addressStringMap.get(id);
                if( address == null || address.isEmpty() ) {
                    address = addressMap.get(id);
                }
            break;
            default:
                address = addressMap.get(id);
                if( address == null || address.isEmpty() ) {
                    address = addressStringMap.get(id);
                }
        }
        return address == null ? "" : address;
    }

    /**
     * Creates the holder on first use, with the type fixed from that call, then writes the one
     * column that index names. An index that matches no known column changes nothing, and value
     * must be non-null for the known ones.
     */
    private void updateLatestHttpSample(String id, int index, Long value, long type) {
        LatestHttp latestHttp = latestHttpMap.get(id);
        if(latestHttp == null) {
            latestHttp = new LatestHttp();
            latestHttp.id = id;
            latestHttp.type = (int)type;
            latestHttpMap.put(id, latestHttp);
        }
        if(index == IpSlaConstants.HTTP_LATEST_OPER_RTT) {
            latestHttp.operRtt = value.intValue();
        } else if(index == IpSlaConstants.HTTP_LATEST_DNS_OPER_RTT) {
            latestHttp.operDnsRtt = value.intValue();
        } else if(index == IpSlaConstants.HTTP_LATEST_TCP_CONNECT_RTT) {
            latestHttp.operTcpConnectRtt = value.intValue();
        } else if(index == IpSlaConstants.HTTP_LATEST_TRANSACTION_RTT) {
            latestHttp.operTransactionRtt = value.intValue();
        }
    }

    /**
     * Only a triple not seen before is recorded in both tagMap and the per-poll update map, so a
     * repeated tag produces no second record.
     */
    private void updateTagSample(String id, long type, String value, Map<Triple<String, Long, String>, Boolean> tagUpdateMap) {
        Triple<String, Long, String> triple = new ImmutableTriple<>( id, type, value );
        if(!tagMap.containsKey(triple)) {
            tagMap.put(triple, true);
            tagUpdateMap.put(triple, true);
        }
    }

    /**
     * Besides filling the column, this raises packet-loss alerts for each direction and a MOS
     * alert. Each alert fires only when the test is active and the type is JITTER or VOIP, and it
     * is stamped with the poll's wall-clock time.
     */
    private void updateLatestJitterSample(String id, long timestamp, int index, Long value, boolean active, IpSla.Type type, long typeIndex) {
        LatestJitter latestJitter = latestJitterMap.get(id);
        if(latestJitter == null) {
            latestJitter = new LatestJitter();
            latestJitter.id = id;
            latestJitter.type = (int)typeIndex;
            latestJitterMap.put(id, latestJitter);
        }
        if(index == IpSlaConstants.OPER_NUM_OF_OW) {
            latestJitter.operNumOfOW = value.intValue();
            // The one-way count is also stored under the bare index key in rttMap.
            rttMap.put(id, value);
        } else if(index == IpSlaConstants.OPER_SUM_OF_RTT) {
            latestJitter.operRTTSum = value.intValue();
        } else if(index == IpSlaConstants.OPER_ROW_SUM_SD) {
            latestJitter.operOWSumSD = value.intValue();
        } else if(index == IpSlaConstants.OPER_ROW_SUM_DS) {
            latestJitter.operOWSumDS = value.intValue();
        } else if(index == IpSlaConstants.OPER_PACKET_LOSS_SD) {
            latestJitter.operPacketLossSD = value.intValue();
            // Any positive loss in an active test raises an alert, labelled "Src->Dst" here and
            // "Dst->Src" in the next branch. The loss count is also passed as a float.
            if(active && value > 0 && (type.equals(IpSla.Type.JITTER) || type.equals(IpSla.Type.VOIP))) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaJitterLossRecord( getDeviceSerial(),
                        Integer.parseInt( id ), TemporaryEnums.Direction.SD, value.intValue(), latestJitter.type, getDestAddress(id) );
                addAlert( Triggers.IPSLA_VOICE_JITTER_PACKET_LOSS_RATE.getId(),
                        AlertDirection.NONE, timestamp, alertRecord, getDeviceHostName(), getDeviceAddress(), id,
                        "Src->Dst", (float)value, getTag(id) );
            }
        } else if(index == IpSlaConstants.OPER_PACKET_LOSS_DS) {
            latestJitter.operPacketLossDS = value.intValue();
            if(active && value > 0 && (type.equals(IpSla.Type.JITTER) || type.equals(IpSla.Type.VOIP))) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaJitterLossRecord( getDeviceSerial(),
                        Integer.parseInt( id ), TemporaryEnums.Direction.DS, value.intValue(), latestJitter.type, getDestAddress(id) );
                addAlert( Triggers.IPSLA_VOICE_JITTER_PACKET_LOSS_RATE.getId(),
                        AlertDirection.NONE, timestamp, alertRecord, getDeviceHostName(), getDeviceAddress(), id,
                        "Dst->Src", (float)value, getTag(id) );
            }
        } else if(index == IpSlaConstants.OPER_AVG_JITTER) {
            latestJitter.operAvgJitter = value.intValue();
        } else if(index == IpSlaConstants.OPER_AVG_SDJ) {
            latestJitter.operAvgJitterSD = value.intValue();
        } else if(index == IpSlaConstants.OPER_AVG_DSJ) {
            latestJitter.operAvgJitterDS = value.intValue();
        } else if(index == IpSlaConstants.OPER_MOS) {
            latestJitter.operMos = value.intValue();
            // The alert needs a stored value of at least 100, and the argument is the value
            // divided by 100, so 412 is passed as 4.12.
            if(active && value >= 100f && (type.equals(IpSla.Type.JITTER) || type.equals(IpSla.Type.VOIP))) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaMosRecord( getDeviceSerial(),
                        Integer.parseInt( id ), value.intValue(), latestJitter.type, getDestAddress(id) );
                addAlert( Triggers.IPSLA_VOICE_LOW_MOS.getId(), AlertDirection.NONE, timestamp, alertRecord,
                        getDeviceHostName(), getDeviceAddress(), id, value / 100f, getTag(id) );
            }
        } else if(index == IpSlaConstants.OPER_NTP_STATE) {
            latestJitter.operNtpState = value.intValue();
        }
    }

    /**
     * Each column is identified by comparing the OID column with the last arc of the matching MIB
     * object's OID. The value arrives as a primitive long and is narrowed to int.
     */
    private void updateLatestIcmpJitterSample(String id, int index, long value, long typeIndex) {
        ValidationUtils.checkNull(id, "id is null");
        LatestIcmpJitter latestIcmpJitter = latestIcmpJitterMap.get(id);
        if(latestIcmpJitter == null) {
            latestIcmpJitter = new LatestIcmpJitter();
            latestIcmpJitter.id = id;
            latestIcmpJitter.type = (int)typeIndex;
            latestIcmpJitterMap.put(id, latestIcmpJitter);
        }
        if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterNumOW.getOid().last()) {
            latestIcmpJitter.operNumOfOW = (int)value;
            // The one-way count is also stored in rttMap under the bare index, as in the UDP
            // jitter path.
            rttMap.put(id, value);
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterRTTSum.getOid().last()) {
            latestIcmpJitter.operRTTSum = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterOWSumSD.getOid().last()) {
            latestIcmpJitter.operOWSumSD = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterOWSumDS.getOid().last()) {
            latestIcmpJitter.operOWSumDS = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgJitter.getOid().last()) {
            latestIcmpJitter.operAvgJitter = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgSDJ.getOid().last()) {
            latestIcmpJitter.operAvgJitterSD = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterAvgDSJ.getOid().last()) {
            latestIcmpJitter.operAvgJitterDS = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonLatestIcmpJitterPktLoss.getOid().last()) {
            latestIcmpJitter.operPacketLoss = (int)value;
        }
    }

    /**
     * A null value is stored as null in the chosen field and suppresses that column's alert.
     * Non-null values of the packet-loss, inter-arrival jitter and one-way latency columns each
     * raise an alert. No active-state or size check is made here before addAlert.
     */
    private void updateLatestVideoSample(String id, long timestamp, int index, Long longValue, long type ) {
        Float floatValue = null;
        Integer intValue = null;
        boolean createAlert = true;
        if( longValue != null ) {
            floatValue = longValue.floatValue();
            intValue = longValue.intValue();
        } else {
            createAlert = false;
        }

        LatestVideo latestVideo = latestVideoMap.get(id);

        if(latestVideo == null) {
            latestVideo = new LatestVideo();
            latestVideo.id = id;
            latestVideo.type = (int)type;
            latestVideoMap.put(id, latestVideo);
        }

        if(index == IpSlaVideoConstants.VIDEO_PKT_LOSS_SD) {
            latestVideo.latestPktLosssSD = intValue;
            if( createAlert ) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaVoPacketLossSdRateRecord( getDeviceSerial(),
                        Integer.parseInt( id ), TemporaryEnums.Direction.SD, intValue, latestVideo.type, getDestAddress(id) );
                addAlert( Triggers.IPSLA_VO_PACKET_LOSS_SD_RATE.getId(), AlertDirection.NONE, timestamp, alertRecord, getDeviceHostName(),
                        getDeviceAddress(), id, "Src->Dst", floatValue, getTag(id));
            }
        } else if(index == IpSlaVideoConstants.VIDEO_PKT_OUT_SEQ) {
            latestVideo.latestPktOutSeq = intValue;
        } else if(index == IpSlaVideoConstants.VIDEO_NUM_ONEWAY_SD) {
            latestVideo.latestNumOWSD = intValue;
        } else if(index == IpSlaVideoConstants.VIDEO_IA_JITTER) {
            latestVideo.latestIAJOut = intValue;
            if( createAlert ) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaVoIaJitterRecord( getDeviceSerial(),
                        Integer.parseInt( id ), intValue, latestVideo.type, getDestAddress(id) );
                addAlert( Triggers.IPSLA_VO_IA_JITTER.getId(), AlertDirection.NONE, timestamp, alertRecord,
                        getDeviceHostName(), getDeviceAddress(), id, floatValue, getTag(id) );
            }
        } else if(index == IpSlaVideoConstants.VIDEO_IPDV_AVE_JITTER) {
            latestVideo.latestIPDVAvgSDJ = intValue;
        } else if(index == IpSlaVideoConstants.VIDEO_PKT_LATE_ARRIVAL) {
            latestVideo.latestPktLateArrival = intValue;
        } else if(index == IpSlaVideoConstants.VIDEO_ONEWAY_AVE_SD) {
            latestVideo.latestOWAvgSD = intValue;
            if( createAlert ) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaVoHighOneWayAvgLatencyRecord( getDeviceSerial(),
                        Integer.parseInt( id ), intValue, latestVideo.type, getDestAddress(id) );
                // The one-way latency alert receives the original Long value, whereas the other
                // two video alerts receive its float form.
                addAlert( Triggers.IPSLA_VO_HIGH_ONE_WAY_AVG_LATENCY.getId(), AlertDirection.NONE, timestamp, alertRecord,
                        getDeviceHostName(), getDeviceAddress(), id, longValue, getTag(id) );
            }
        } else if(index == IpSlaVideoConstants.VIDEO_NTP_STATE) {
            latestVideo.latestNtpState = intValue;
        }
    }

    /**
     * A row with a timestamp older than the stored one is ignored, while an equal or newer one is
     * accepted and moves the stored timestamp forward. For example, with 200 stored, a row at 100
     * is dropped and rows at 200 or 300 are applied.
     */
    private void updateAvgJitterSample(String id, int index, Long value, long timestamp, long type) {
        AvgJitter avgJitter = avgJitterMap.get(id);
        if(avgJitter == null) {
            avgJitter = new AvgJitter();
            avgJitter.id = id;
            avgJitter.type = (int)type;
            avgJitterMap.put(id, avgJitter);
        } else if (timestamp < avgJitter.timestamp){
            return;
        }
        avgJitter.timestamp = timestamp;
        if(index == IpSlaConstants.NUM_OF_OW) {
            avgJitter.statsNumOfRtt = value.intValue();
            // Count stored under the index and timestamp concatenated, for example "7" and 300
            // give "7300".
            rttMap.put(id+timestamp, value);
        } else if(index == IpSlaConstants.SUM_OF_RTT) {
            avgJitter.statsRttSum = value.intValue();
        } else if(index == IpSlaConstants.OW_SUM_SD) {
            avgJitter.statsOWSumSD = value.intValue();
        } else if(index == IpSlaConstants.OW_SUM_DS) {
            avgJitter.statsOWSumDS = value.intValue();
        } else if(index == IpSlaConstants.OW_MIN_SD_NEW) {
            avgJitter.statsOWMinSDNew = value.intValue();
        } else if(index == IpSlaConstants.OW_MIN_DS_NEW) {
            avgJitter.statsOWMinDSNew = value.intValue();
        } else if(index == IpSlaConstants.OW_MAX_SD_NEW) {
            avgJitter.statsOWMaxSDNew = value.intValue();
        } else if(index == IpSlaConstants.OW_MAX_DS_NEW) {
            avgJitter.statsOWMaxDSNew = value.intValue();
        } else if(index == IpSlaConstants.PACKET_LOSS_SD) {
            avgJitter.statsPacketLossSD = value.intValue();
        } else if(index == IpSlaConstants.PACKET_LOSS_DS) {
            avgJitter.statsPacketLossDS = value.intValue();
        } else if(index == IpSlaConstants.AVG_JITTER) {
            avgJitter.statsAvgJitter = value.intValue();
        } else if(index == IpSlaConstants.AVG_SDJ) {
            avgJitter.statsAvgJitterSD = value.intValue();
        } else if(index == IpSlaConstants.AVG_DSJ) {
            avgJitter.statsAvgJitterDS = value.intValue();
        } else if(index == IpSlaConstants.MIN_MOS) {
            avgJitter.statsMinOfMos = value.intValue();
        } else if(index == IpSlaConstants.MAX_MOS) {
            avgJitter.statsMaxOfMos = value.intValue();
        }
    }

    /**
     * Same timestamp ordering as updateAvgJitterSample, with columns matched by the last arc of
     * the ICMP jitter statistics OIDs.
     */
    private void updateAvgIcmpJitterSample(String id, int index, long value, long timestamp, long type) {
        ValidationUtils.checkNull(id, "id is null");
        AvgIcmpJitter avgIcmpJitter = avgIcmpJitterMap.get(id);
        if(avgIcmpJitter == null) {
            avgIcmpJitter = new AvgIcmpJitter();
            avgIcmpJitter.id = id;
            avgIcmpJitter.type = (int)type;
            avgIcmpJitterMap.put(id, avgIcmpJitter);
        } else if(timestamp < avgIcmpJitter.timestamp) {
            return;
        }

        avgIcmpJitter.timestamp = timestamp;
        if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsNumOWs.getOid().last()) {
            avgIcmpJitter.statsNumOfRtt = (int)value;
            rttMap.put(id+timestamp, value);
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsRTTSums.getOid().last()) {
            avgIcmpJitter.statsRttSum = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsPktLosses.getOid().last()) {
            avgIcmpJitter.statsPacketLoss = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWSumSDs.getOid().last()) {
            avgIcmpJitter.statsOWSumSD = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWSumDSes.getOid().last()) {
            avgIcmpJitter.statsOWSumDS = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMinSD.getOid().last()) {
            avgIcmpJitter.statsOWMinSDNew = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMinDS.getOid().last()) {
            avgIcmpJitter.statsOWMinDSNew = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMaxSD.getOid().last()) {
            avgIcmpJitter.statsOWMaxSDNew = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsOWMaxDS.getOid().last()) {
            avgIcmpJitter.statsOWMaxDSNew = (int)value;
        } else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJ.getOid().last()) {
            avgIcmpJitter.statsAvgJitter = (int)value;
        }  else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJSD.getOid().last()) {
            avgIcmpJitter.statsAvgJitterSD = (int)value;
        }  else if(index == CiscoRttmonIcmpMib.rttMonIcmpJitterStatsAvgJDS.getOid().last()) {
            avgIcmpJitter.statsAvgJitterDS = (int)value;
        }
    }

    /**
     * Same timestamp rule as the other average holders: rows older than the stored timestamp are
     * dropped.
     */
    private void updateAvgHttpSample(String id, int index, Long value, long timestamp, long type) {
        AvgHttp avgHttp = avgHttpMap.get(id);
        if(avgHttp == null) {
            avgHttp = new AvgHttp();
            avgHttp.id = id;
            avgHttp.type = (int)type;
            avgHttpMap.put(id, avgHttp);
        } else if (timestamp < avgHttp.timestamp){
            return;
        }
        avgHttp.timestamp = timestamp;
        if(index == IpSlaConstants.HTTP_AVG_STAT_COMPLETIONS) {
            avgHttp.statsCompletions = value.intValue();
            rttMap.put(id+timestamp, value);
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_RTT_SUM) {
            avgHttp.statsRttSum = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_DNS_RTT_SUM) {
            avgHttp.statsDnsRttSum = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_TCP_CONNECT_RTT_SUM) {
            avgHttp.statsTcpConnectRttSum = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_TRANSACTION_RTT_SUM) {
            avgHttp.statsTransactionRttSum = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_RTT_SUM_MIN) {
            avgHttp.statsRttMin = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_RTT_SUM_MAX) {
            avgHttp.statsRttMax = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_DNS_SERVER_TO) {
            avgHttp.statsDnsServerTimeout = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_TCP_CONNECT_TO) {
            avgHttp.statsTcpConnectTimeout = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_TRANSACTION_TO) {
            avgHttp.statsTransactionTimeout = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_DNS_QUERY_ERROR) {
            avgHttp.statsDnsQueryError = value.intValue();
        } else if(index == IpSlaConstants.HTTP_AVG_STAT_HTTP_ERROR) {
            avgHttp.statsHttpError = value.intValue();
        }
    }

    /**
     * Overwrites any earlier address for the index, so the last row read in this poll wins.
     */
    private void updateEchoAdminTargetAddressTable(String id, String value) {
        addressMap.put(id, value);
    }

    /**
     * Overwrites any earlier entry for the index, so the last row read wins.
     */
    private void updateEchoAdminTargetAddressStringTable(String id, String value) {
        addressStringMap.put(id, value);
    }

    /**
     * The holder is created with the type from the first row, and later rows must not be older
     * than the stored timestamp. A value of 0 is passed in when the stat object was missing.
     */
    private void updateAvgMonStatsCollectTable(String id, int index, long type, long timestamp, Long value) {
        AvgMonStatsCollect avgMonStatsCollect = avgMonStatsCollectMap.get(id);
        if(avgMonStatsCollect == null) {
            avgMonStatsCollect = new AvgMonStatsCollect();
            avgMonStatsCollect.id = id;
            avgMonStatsCollect.type = (int)type;
            avgMonStatsCollectMap.put(id, avgMonStatsCollect);
        } else if (timestamp < avgMonStatsCollect.timestamp){
            return;
        }
        avgMonStatsCollect.timestamp = timestamp;
        if(index == IpSlaConstants.COLLECT_NUM_DISCONNECTS) {
            avgMonStatsCollect.statsCollectNumDisconnects = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_TIMEOUTS) {
            avgMonStatsCollect.statsCollectTimeouts = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_BUSIES) {
            avgMonStatsCollect.statsCollectBusies = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_NO_CONNECTIONS) {
            avgMonStatsCollect.statsCollectNoConnections = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_DROPS) {
            avgMonStatsCollect.statsCollectDrops = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_SEQUENCE_ERRORS) {
            avgMonStatsCollect.statsCollectSequenceErrors = value.intValue();
        } else if(index == IpSlaConstants.COLLECT_VERIFY_ERRORS) {
            avgMonStatsCollect.statsCollectVerifyErrors = value.intValue();
        }
    }

    /**
     * A new holder starts from the zero-filled default, whose timestamp is 0. Any row with a
     * non-negative timestamp is therefore accepted, and the columns not yet polled read as 0
     * rather than null.
     */
    private void updateAvgBasicIpSlaSample(String id, int index, long type, long timestamp, Long value) {
        AvgBasicCapture avgBasicCapture = avgBasicCaptureMap.get(id);
        if(avgBasicCapture == null) {
            avgBasicCapture = getDefaultAvgBasicCapture(id, (int)type);
            avgBasicCaptureMap.put(id, avgBasicCapture);
        }

        if (timestamp < avgBasicCapture.timestamp){
            return;
        }
        avgBasicCapture.timestamp = timestamp;
        if(index == IpSlaConstants.CAPTURE_COMPLETIONS) {
            avgBasicCapture.statsCaptureCompletions = value.intValue();
            rttMap.put(id+timestamp, value);
        } else if(index == IpSlaConstants.CAPTURE_SUM_COMPLETION_TIME) {
            avgBasicCapture.statsCaptureSumCompletionTime = value.intValue();
        } else if(index == IpSlaConstants.CAPTURE_COMPLETION_TIME_MIN) {
            avgBasicCapture.statsCaptureCompletionsTimeMin = value.intValue();
        } else if(index == IpSlaConstants.CAPTURE_COMPLETION_TIME_MAX) {
            avgBasicCapture.statsCaptureCompletionsTimeMax = value.intValue();
        }
    }
    
    /**
     * Updates the latest RTT oper entry of a test; index 1 is the completion time
     * and index 2 the sense value of rttMonLatestRttOperTable.
     */
    private void updateLatestRttSample( final String id, final long timestamp, final int index, final IpSla.Type type, final long typeIndex, 
            final StatObject statObject, final boolean active ) {
        // The previous snapshot provides whichever of the two values this row does not carry, so
        // the completion time and sense can arrive in either order.
        LatestRtt previousRttOper = latestRttMap.get( id );

        Integer typeForRtt = (int)typeIndex;
        Integer rttOperCompletionTime = previousRttOper != null ? previousRttOper.getRttOperCompletionTime() : null;
        Integer rttOperSense = previousRttOper != null ? previousRttOper.getRttOperSense() : null;

        
        // A positive completion time in an active test raises the high RTT alert, except for VIDEO
        // and JITTER tests. The alert is stamped with the poll's wall-clock time.
        if ( index == 1 ) {
            Long value = (Long)statObject.getValue();
            rttOperCompletionTime = value.intValue();
            if ( active && value > 0 && !type.equals( IpSla.Type.VIDEO ) && !type.equals( IpSla.Type.JITTER ) ) {
                DataRecord alertRecord = AlertFlexRecordHelper.generateIpslaHighRttRecord( getDeviceSerial(), 
                        Integer.parseInt( id ), value.intValue(), typeForRtt, getDestAddress(id) );
                addAlert( Triggers.IPSLA_HIGH_RTT.getId(), AlertDirection.NONE, timestamp, alertRecord,
                    getDeviceHostName(), getDeviceAddress(), id, (long)(float)value, getTag(id) );
            }
        } else if ( index == 2 ) {
            // A row with a null value clears the stored sense, which keeps the test out of
            // createLatestRttRecords and out of the error-rate alerts until a value arrives.
            rttOperSense = statObject.getValue() != null ? ((Long) statObject.getValue()).intValue() : null;
        }

        // values not updated by this sample are carried over from the previous instance
        latestRttMap.put(id, new LatestRtt(id, typeForRtt, rttOperCompletionTime, rttOperSense));
    }

    /**
     * Adds the start/stop template if neither this method nor createStopPoll has added it yet,
     * then adds a start record. A failed record is only logged.
     */
    @Override
    public void createStartPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
      List< FlowStruct > rootStructs = getOrCreate( nodeStructsMap, Path.root() );
      if(firstStartStop) {
          rootStructs.add(ipslaPollStartStopTemplate);
          firstStartStop = false;
      }
      try {
          rootStructs.add(SnmpStoreRecordUtil.createIpslaPollStartStopRecord(ipslaPollStartStopTemplate, true));
      } catch (InvalidDataException ide) {
          LOGGER.error("", ide);
      }
      if(DEBUG_LOGGING) {
          LOGGER.info(() -> startPollHostName());
      }
    }
    
    @Override
    public void createStopPoll(Map<Path<String>, List<FlowStruct>> nodeStructsMap) {
      // Mirrors createStartPoll but writes a stop record. The template flag is shared, so the
      // template is emitted once in total.
      List< FlowStruct > rootStructs = getOrCreate( nodeStructsMap, Path.root() );
      if(firstStartStop) {
          rootStructs.add(ipslaPollStartStopTemplate);
          firstStartStop = false;
      }
      try {
          rootStructs.add(SnmpStoreRecordUtil.createIpslaPollStartStopRecord(ipslaPollStartStopTemplate, false));
      } catch (InvalidDataException ide) {
          LOGGER.error("", ide);
      }
      if(DEBUG_LOGGING) {
          LOGGER.info(() -> stopPollHostName());
      }
    }
    
    /**
     * Two objects are equal when their device serial strings are equal, whatever their polled
     * state is.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if( !(obj instanceof IpSlaDataObject2) ) {
            return false;
        }
        IpSlaDataObject2 ipSlaObject = (IpSlaDataObject2) obj;
        return Objects.equals(this.getDeviceSerial().getSerialString(), ipSlaObject.getDeviceSerial().getSerialString());
    }

    /**
     * Hashes the same serial string that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.getDeviceSerial().getSerialString());
    }

    @Override
    public String toString() {
        return "ipSla hostname: [" + getDeviceHostName() + "]";
    }

    /**
     * Always returns false for this data object.
     */
    @Override
    public boolean needsRefreshing() {
        return false;
    }

    @Override
    public Type getType() {
        return Type.IPSLA;
    }

    /**
     * All counters are zero, so hasNull is false provided the type is non-null. The default lets
     * average records be built for tests without collected error counters.
     */
    private AvgMonStatsCollect getDefaultAvgMonStatsCollect(String idString, Integer type) {
        AvgMonStatsCollect avgError = new AvgMonStatsCollect();
        avgError.id = idString;
        avgError.type = type;
        avgError.statsCollectNumDisconnects = 0;
        avgError.statsCollectTimeouts = 0;
        avgError.statsCollectBusies = 0;
        avgError.statsCollectNoConnections = 0;
        avgError.statsCollectDrops = 0;
        avgError.statsCollectSequenceErrors = 0;
        avgError.statsCollectVerifyErrors = 0;
        return avgError;
    }

    /**
     * All four capture values are zero and the timestamp stays at its initial 0, so a first real
     * row at any non-negative timestamp overwrites it.
     */
    private AvgBasicCapture getDefaultAvgBasicCapture(String idString, Integer type) {
        AvgBasicCapture avgBasic = new AvgBasicCapture();
        avgBasic.id = idString;
        avgBasic.type = type;
        avgBasic.statsCaptureCompletions = 0;
        avgBasic.statsCaptureSumCompletionTime = 0;
        avgBasic.statsCaptureCompletionsTimeMin = 0;
        avgBasic.statsCaptureCompletionsTimeMax = 0;
        return avgBasic;
    }

    /**
     * Message builders used as lazily evaluated log suppliers. They run only inside the
     * DEBUG_LOGGING blocks, where the host name is looked up when the message is logged.
     */
    private Object stopPollHostName() {
        return getDeviceHostName();
    }

    private Object startPollHostName() {
        return getDeviceHostName();
    }

    /**
     * Each record message names the record kind, the test index and the device host name.
     */
    private Object avgBasicRecordMessage(Integer index) {
        return "Created IP SLA avg basic record for " + index + " on " + getDeviceHostName();
    }

    private Object latestRttRecordMessage(Integer index) {
        return "Created IP SLA latest RTT record for " + index + " on " + getDeviceHostName();
    }

    private Object latestVideoRecordMessage(Integer index) {
        return "Created IP SLA latest video record for " + index + " on " + getDeviceHostName();
    }

    private Object avgHttpRecordMessage(Integer index) {
        return "Created IP SLA avg HTTP record for " + index + " on " + getDeviceHostName();
    }

    private Object latestHttpRecordMessage(Integer index) {
        return "Created IP SLA latest HTTP record for " + index + " on " + getDeviceHostName();
    }

    private Object avgIcmpJitterRecordMessage(Integer index) {
        return "Created IP SLA avg icmp jitter record for " + index + " on " + getDeviceHostName();
    }

    private Object latestIcmpJitterRecordMessage(int index) {
        return "Created IP SLA latest icmp jitter record for " + index + " on " + getDeviceHostName();
    }

    private Object avgJitterRecordMessage(Integer index) {
        return "Created IP SLA avg jitter record for " + index + " on " + getDeviceHostName();
    }

    private Object latestJitterRecordMessage(Integer index) {
        return "Created IP SLA latest jitter record for " + index + " on " + getDeviceHostName();
    }

    /**
     * The obsolete-test message includes the raw type value taken from the previous snapshot.
     */
    private Object obsoleteTestMessage(Integer index, Long type) {
        return "IP SLA test " + index + " of type " + type + " removed on " + getDeviceHostName();
    }

    private Object tagOptionsRecordMessage(Integer index) {
        return "Created IP SLA tag options record for " + index + " on " + getDeviceHostName();
    }

    /**
     * Reports the attempt counter accepted for a test, prefixed by the host name.
     */
    private Object testAttemptsMessage(String idString, Long value) {
        return getDeviceHostName() + " test " + idString + " attempts=" + value;
    }

    private Object hostNameSupplier() {
        return getDeviceHostName();
    }

}
