/*
 * Compares five hash functions over encoded OID bytes for how well they spread values, how fast
 * they run and whether they are consistent, as a standalone main. main expands each base OID into
 * itself plus 10000 children and encodes each through OidEncoded. Then, for each
 * ImplementationType, it counts hash collisions, checks that a byte-for-byte copy rehashes to the
 * same value, and times raw hashing and LinkedHashMap putAll/get/put calls. Those map calls use
 * HashCodeWrapper keys, whose hashCode is the function under test and whose equals compares bytes,
 * so map behaviour follows that function. One Benchmark instance is reused throughout, so every
 * timed phase must call start before end.
 */
package com.melritix.lanet.commons.core.snmp;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.SystemUtils;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.commons.mib.CiscoEigrpMib;
import com.melritix.lanet.commons.mib.CiscoIetfIsisMib;
import com.melritix.lanet.commons.mib.CiscoIpslaVideoMib;
import com.melritix.lanet.commons.mib.CiscoRttmonMib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OidHashCodeBenchmarking {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Stopwatch with a single start time; end returns nanoseconds since the most recent start and
     * does not reset it, so each timed phase calls start first.
     */
    private static class Benchmark {
        private long startTime;

        public void start() {
            startTime = System.nanoTime();
        }

        public long end() {
            return System.nanoTime() - startTime;
        }
    }

    private static class OidEncoded {
        private final byte[] encoded;

        /**
         * Rejects a null or empty subidentifier collection and any null element, then feeds each
         * value in iteration order to an Oid.Encoder; the resulting bytes are what every hash
         * function and equals work on.
         */
        public OidEncoded(Oid oid) {
            Collection<Integer> subidentifiers = oid.asCollection();
            if (subidentifiers == null) {
                throw new IllegalArgumentException("subidentifiers is null");
            }
            if (subidentifiers.isEmpty()) {
                throw new IllegalArgumentException("must have at least one subidentifier");
            }

            Oid.Encoder encoder = new Oid.Encoder();
            for (Integer subidentifier : subidentifiers) {
                if (subidentifier == null) {
                    throw new IllegalArgumentException("subidentifier is null");
                }

                encoder.addSubidentifier(subidentifier);
            }

            encoded = encoder.getEncoded();
        }

        /**
         * Stores the given array as is, without copying; the consistency check in main passes a
         * fresh copy here so a wrapper sees equal bytes in a different array object.
         */
        public OidEncoded(byte[] encoded) {
            this.encoded = encoded;
        }

        /**
         * Returns the internal array itself, so a caller writing into it changes this instance's
         * hash and equality.
         */
        public byte[] getEncoded() {
            return this.encoded;
        }
    }

    /**
     * Map key whose hash is recomputed by the function on every hashCode call, so every map
     * operation pays that function's cost; equals compares only the bytes and ignores
     * hashCodeFunction.
     */
    private static class HashCodeWrapper {
        private final OidEncoded oidEncoded;
        private final Function<OidEncoded, Integer> hashCodeFunction;

        public HashCodeWrapper(OidEncoded oidEncoded, Function<OidEncoded, Integer> hashCodeFunction) {
            this.oidEncoded = oidEncoded;
            this.hashCodeFunction = hashCodeFunction;
        }

        /**
         * Shares the same OidEncoded instead of copying bytes, so the copy hashes identically even
         * under identity-based functions; being a separate instance, it makes HashMap fall back
         * from its reference check to equals.
         */
        public HashCodeWrapper(HashCodeWrapper hashCodeWrapper) {
            this.oidEncoded = hashCodeWrapper.oidEncoded;
            this.hashCodeFunction = hashCodeWrapper.hashCodeFunction;
        }

        @Override
        public int hashCode() {
            return hashCodeFunction.apply(this.oidEncoded);
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof HashCodeWrapper)) {
                return false;
            }

            HashCodeWrapper oid = (HashCodeWrapper) o;
            return equals(oidEncoded.getEncoded(), oid.oidEncoded.getEncoded());
        }

        /**
         * Compares element by element; arrays of different length are unequal without looking at
         * any byte.
         */
        private static boolean equals(byte[] a, byte[] b) {
            if (a.length != b.length) {
                return false;
            }

            for (int i = 0; i < a.length; i++) {
                if (a[i] != b[i]) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * Base OIDs that main expands; each contributes 10001 encoded OIDs, so the length of this list
     * sets the size of every test.
     */
    private static final List<Oid> BASE_TEST_OIDS = new ArrayList<>(Arrays.asList(
            SnmpValues.sysUpTime.getOid(),

            // RTT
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
            CiscoRttmonMib.rttMonStatsCaptureCompletionTimeMax.getOid(),

            // VOIP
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
            CiscoRttmonMib.rttMonJitterStatsMaxOfMOS.getOid(),

            // HTTP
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
            CiscoRttmonMib.rttMonHTTPStatsHTTPError.getOid(),

            // UDP Video Traffic
            CiscoIpslaVideoMib.cipslaLatestVideoPktLossSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoPktOutSeq.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoNumOWSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoIAJOut.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoNTPState.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoIPDVAvgSDJ.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoOWAvgSD.getOid(),
            CiscoIpslaVideoMib.cipslaLatestVideoPktLateArrival.getOid(),

            // CB QoS
            CiscoClassBasedQosMib.cbQosMatchPrePolicyByte64.getOid(),
            CiscoClassBasedQosMib.cbQosCMPostPolicyByte64.getOid(),
            CiscoClassBasedQosMib.cbQosCMDropByte64.getOid(),
            CiscoClassBasedQosMib.cbQosCMPrePolicyByte64.getOid(),

            SnmpValues.ifOutErrors.getOid(),
            SnmpValues.ifHCOutOctets.getOid(),
            SnmpValues.ifHCInOctets.getOid(),
            SnmpValues.ifOperStatus.getOid(),
            SnmpValues.ifAdminStatus.getOid(),
            SnmpValues.ifInDiscards.getOid(),
            SnmpValues.ifOutDiscards.getOid(),
            SnmpValues.ifHCInUcastPkts.getOid(),
            SnmpValues.ifHCOutUcastPkts.getOid(),
            SnmpValues.ifHCInMulticastPkts.getOid(),
            SnmpValues.ifHCOutMulticastPkts.getOid(),
            SnmpValues.ifInErrors.getOid(),

            // EIGRP varbinds
            CiscoEigrpMib.cEigrpPeerAddrType.getOid(),
            CiscoEigrpMib.cEigrpPeerAddr.getOid(),
            CiscoEigrpMib.cEigrpPeerifIndex.getOid(),
            CiscoEigrpMib.cEigrpHoldTime.getOid(),
            CiscoEigrpMib.cEigrpUpTime.getOid(),
            CiscoEigrpMib.cEirgpSrtt.getOid(),
            CiscoEigrpMib.cEirgpRto.getOid(),
            CiscoEigrpMib.cEirgPktsEnqueued.getOid(),

            // OSPF varbinds
            SnmpValues.ospfNbrIpAddr.getOid(),
            SnmpValues.ospfNbrRtrId.getOid(),
            SnmpValues.ospfNbrState.getOid(),

            // ISIS varbinds
            CiscoIetfIsisMib.ciiISAdjNeighSysType.getOid(),
            CiscoIetfIsisMib.ciiISAdjState.getOid(),
            CiscoIetfIsisMib.ciiISAdjHoldTimer.getOid(),
            CiscoIetfIsisMib.ciiISAdjLastUpTime.getOid(),
            CiscoIetfIsisMib.ciiISAdjNeighSysID.getOid(),
            CiscoIetfIsisMib.ciiISAdjUsage.getOid(),
            CiscoIetfIsisMib.ciiISAdjNeighSNPAAddress.getOid(),
            CiscoIetfIsisMib.ciiISAdjIPAddrAddress.getOid(),
            CiscoIetfIsisMib.ciiISAdjIPAddrType.getOid()
    ));

    /**
     * Hash functions under comparison; main runs them in declaration order through values().
     */
    private static enum ImplementationType {
        ORIGINAL,
        ORIGINAL_WITH_XOR,
        ARRAYS_HASHCODE,
        OBJECTS_HASH,
        OBJECTS_HASHCODE,
    }

    /**
     * Returns a function over the encoded bytes for the given type; the default branch is reached
     * only by a constant that has no case here.
     */
    private static Function<OidEncoded, Integer> getHashCodeImplementation(ImplementationType implementationType) {
        switch (implementationType) {
            // ORs each byte into one of four byte lanes chosen by index mod 4: index 0 goes to
            // bits 0-7, index 1 to bits 8-15, and index 4 back to bits 0-7. The byte is
            // sign-extended before shifting, so (byte)0x80 at index 0 sets bits 7-31, not just bit
            // 7. Bits that OR has set stay set.
            case ORIGINAL: {
                return (oidEncoded -> {
                    int hashCode = 0;
                    for (int i = 0; i < oidEncoded.getEncoded().length; i++) {
                        hashCode |= (oidEncoded.getEncoded()[i] << ((i % 4) * 8));
                    }

                    return hashCode;
                });
            }
            // Same lane layout as the OR variant but combined with XOR, so equal bytes landing in
            // the same lane cancel: identical bytes at index 0 and index 4 contribute nothing.
            case ORIGINAL_WITH_XOR: {
                return (oidEncoded -> {
                    int hash = 0;
                    for (int i = 0; i < oidEncoded.getEncoded().length; i++) {
                        hash ^= (oidEncoded.getEncoded()[i] << ((i % 4) * 8));
                    }

                    return hash;
                });
            }
            // Content-based: Arrays.hashCode starts from 1 and folds each byte as 31*h + b, so
            // copies holding the same bytes hash equally.
            case ARRAYS_HASHCODE: {
                return (oidEncoded -> Arrays.hashCode(oidEncoded.getEncoded()));
            }
            // Objects.hash takes Object varargs and a byte[] is not an Object[], so the array
            // becomes a single element. The result is 31 plus the array's identity hash, which a
            // copy of the same bytes generally does not share.
            case OBJECTS_HASH: {
                return (oidEncoded -> Objects.hash(oidEncoded.getEncoded()));
            }
            // Returns the array's identity hash, so equal bytes held in different arrays generally
            // hash differently.
            case OBJECTS_HASHCODE: {
                return (oidEncoded -> Objects.hashCode(oidEncoded.getEncoded()));
            }
            default: {
                throw new UnsupportedOperationException();
            }
        }
    }

    public static void main(String... args) throws Exception {
        // All results go out through LOGGER, so console output at INFO is configured before
        // anything else.
        Log4jUtils.configureConsoleAppender(Level.INFO);

        // Builds the shared input: each base OID followed by oid.append(index) for index 0 to
        // 9999, all encoded once up front so encoding cost stays out of every timing.
        List<OidEncoded> oidsEncoded = new ArrayList<>();
        BASE_TEST_OIDS.stream().forEach(oid -> {
            oidsEncoded.add(new OidEncoded(oid));

            for (int index = 0; index < 10000; index++) {
                oidsEncoded.add(new OidEncoded(oid.append(index)));
            }
        });

        // Pauses five seconds before any measuring; the same pause recurs before each type's timed
        // phases.
        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
        LOGGER.info(String.format("%d OIDs/Invocations Per Test", oidsEncoded.size()));

        List<ImplementationType> implementationTypes = Arrays.asList(ImplementationType.values());
        for (ImplementationType implementationType : implementationTypes) {
            // Requests a collection so garbage left by the previous type's maps is less likely to
            // be collected during this type's timings.
            System.gc();

            Function<OidEncoded, Integer> hashCodeImpl = getHashCodeImplementation(implementationType);
            // Keyed by wrapper, so OIDs with equal encodings collapse into one entry and
            // hashMap.size() can be below oidsEncoded.size(); the values are the precomputed hash
            // codes used by the consistency check.
            Map<HashCodeWrapper, Integer> hashMap = new LinkedHashMap<>();
            Map<Integer, List<OidEncoded>> hashCodeCollisionMap = new HashMap<>();
            Set<Integer> collidedHashCodes = new HashSet<>();
            AtomicInteger oidsCollided = new AtomicInteger();

            oidsEncoded.stream().forEach(oidEncoded -> {
                Integer hashCode = hashCodeImpl.apply(oidEncoded);
                HashCodeWrapper wrapper = new HashCodeWrapper(oidEncoded, hashCodeImpl);
                hashMap.put(wrapper, hashCode);

                // Groups OIDs by hash code. Each OID that arrives at an existing group counts as
                // one collision, so a hash shared by three OIDs adds two to oidsCollided, and
                // duplicate encodings count here as well.
                List<OidEncoded> oids = hashCodeCollisionMap.get(hashCode);
                if (oids == null) {
                    oids = new ArrayList<>();
                    hashCodeCollisionMap.put(hashCode, oids);
                } else {
                    oidsCollided.incrementAndGet();
                }
                oids.add(oidEncoded);
                // Records each hash code whose group has reached two or more OIDs; the set absorbs
                // repeats as the group keeps growing.
                if (oids.size() > 1) {
                    collidedHashCodes.add(hashCode);
                }
            });

            // Rehashes a fresh byte-for-byte copy of every distinct key and counts mismatches with
            // the stored hash. The content-based functions give zero mismatches; the two
            // Objects-based ones hash the array's identity, so the copy generally mismatches.
            AtomicInteger failedCount = new AtomicInteger();
            hashMap.forEach((k, v) -> {
                OidEncoded copy = new OidEncoded(Arrays.copyOf(k.oidEncoded.getEncoded(), k.oidEncoded.getEncoded().length));
                HashCodeWrapper wrapperCopy = new HashCodeWrapper(copy, k.hashCodeFunction);
                if (wrapperCopy.hashCode() != v) {
                    failedCount.incrementAndGet();
                }
            });

            Thread.sleep(TimeUnit.SECONDS.toMillis(5));
            LOGGER.info("--------------------------------------------");
            LOGGER.info(implementationType.name());
            LOGGER.info(SystemUtils.getStatsString());

            AtomicLong totalDurationNanos = new AtomicLong();
            Benchmark benchmark = new Benchmark();

            // Times each call on its own and sums the results, so the average includes the
            // overhead of the two System.nanoTime calls around each call.
            oidsEncoded.stream().forEach(oidEncoded -> {
                benchmark.start();
                hashCodeImpl.apply(oidEncoded);
                totalDurationNanos.addAndGet(benchmark.end());
            });

            long putAllDurationNanos = 0;
            // ORIGINAL times a single putAll and every other type times 100; the logged figure
            // divides the total by this count.
            int putAllIterations = implementationType == ImplementationType.ORIGINAL ? 1 : 100;
            for (int i = 0; i < putAllIterations; i++) {
                // A new map is used each round, so every putAll inserts all keys into an empty
                // table and recomputes each key's hash.
                Map<HashCodeWrapper, Integer> testHashMap = new LinkedHashMap<>();
                benchmark.start();
                testHashMap.putAll(hashMap);
                putAllDurationNanos += benchmark.end();
            }

            // While this is false, the four conditions below are true for every type; if it is set
            // to true, the get/put phases and their log lines are skipped for ORIGINAL only.
            boolean skipOriginalCase = false;

            Map<HashCodeWrapper, Integer> testHashMap = new LinkedHashMap<>(hashMap);
            Map<HashCodeWrapper, Integer> keyCopiesMap = new LinkedHashMap<>();

            if (!skipOriginalCase && implementationType == ImplementationType.ORIGINAL || implementationType != ImplementationType.ORIGINAL) {
                // Untimed pass that fills keyCopiesMap with copy-constructed keys and runs each
                // get and put once on testHashMap. testHashMap is then cleared and refilled, so
                // the timed phases start from the same contents as hashMap.
                hashMap.keySet().stream().forEach(key -> {
                    Integer hashCode = testHashMap.get(key);
                    HashCodeWrapper keyCopy = new HashCodeWrapper(key);
                    keyCopiesMap.put(keyCopy, hashCode);
                    testHashMap.put(key, hashCode);
                    testHashMap.put(key, hashCode);
                    testHashMap.get(keyCopy);
                });

                testHashMap.clear();
                testHashMap.putAll(hashMap);

                // Timed gets use the very key instances stored in the map, so HashMap matches them
                // by reference and never calls equals.
                benchmark.start();
                hashMap.entrySet().stream().forEach(entry -> {
                    Integer hashCode = testHashMap.get(entry.getKey());
                });
            }

            long getSameTotalTime = benchmark.end();

            if (!skipOriginalCase && implementationType == ImplementationType.ORIGINAL || implementationType != ImplementationType.ORIGINAL) {
                benchmark.start();
                // Puts the existing keys back with their own values; each put finds its entry and
                // replaces the value, so the map size does not change.
                hashMap.entrySet().stream().forEach(entry -> {
                    testHashMap.put(entry.getKey(), entry.getValue());
                });
            }

            long putSameTotalTime = benchmark.end();

            if (!skipOriginalCase && implementationType == ImplementationType.ORIGINAL || implementationType != ImplementationType.ORIGINAL) {
                benchmark.start();
                // Gets with the copy-constructed keys: same OidEncoded and hash, but a different
                // wrapper instance, so every entry found also costs a byte comparison in equals.
                keyCopiesMap.entrySet().stream().forEach(entry -> {
                    Integer hashCode = testHashMap.get(entry.getKey());
                });
            }

            long getTotalTime = benchmark.end();

            if (!skipOriginalCase && implementationType == ImplementationType.ORIGINAL || implementationType != ImplementationType.ORIGINAL) {
                benchmark.start();
                // Puts with the copied keys; HashMap keeps the key object already stored and
                // replaces only the value.
                keyCopiesMap.entrySet().stream().forEach(entry -> {
                    testHashMap.put(entry.getKey(), entry.getValue());
                });
            }

            long putTotalTime = benchmark.end();

            DecimalFormat df = new DecimalFormat("0.00");
            // Collision percentage is oidsCollided over all generated OIDs; for example, 500
            // collisions among 100000 OIDs logs 0.50%.
            LOGGER.info(String.format("Percentage of OIDs with collisions: %s%%", df.format(((double) oidsCollided.get() / (double) oidsEncoded.size()) * 100.0)));
            LOGGER.info(String.format("Avg nanoseconds per invocation (%d invocations): %s", oidsEncoded.size(), df.format(((double) totalDurationNanos.get() / (double) oidsEncoded.size()))));
            if (putAllIterations > 0) {
                LOGGER.info(String.format("Avg milliseconds per putAll() (%d invocations): %s", putAllIterations, df.format(TimeUnit.NANOSECONDS.toMillis(putAllDurationNanos / putAllIterations))));
            }
            if (!skipOriginalCase && implementationType == ImplementationType.ORIGINAL || implementationType != ImplementationType.ORIGINAL) {
                LOGGER.info(String.format("Avg nanoseconds per get() with same key instance (%d invocations): %s", hashMap.size(), df.format(getSameTotalTime / hashMap.size())));
                LOGGER.info(String.format("Avg nanoseconds per get() with different key instance (%d invocations): %s", hashMap.size(), df.format(getTotalTime / hashMap.size())));
                LOGGER.info(String.format("Avg nanoseconds per put() with same key instance (%d invocations): %s", hashMap.size(), df.format(putSameTotalTime / hashMap.size())));
                LOGGER.info(String.format("Avg nanoseconds per put() with different key instance (%d invocations): %s", hashMap.size(), df.format(putTotalTime / hashMap.size())));
            }
            // The mismatch percentage is taken over distinct keys, not over all generated OIDs.
            LOGGER.info(String.format("Percentage of hash codes not matching for same OID values: %s%%", df.format((double) failedCount.get() / (double) hashMap.keySet().size() * 100.0)));

            // Histogram keyed by how many OIDs share a hash, valued by how many hash codes have
            // that group size, sorted ascending; {2=40, 3=2} means 40 hashes are shared by two
            // OIDs each and 2 hashes by three.
            Map<Integer, Integer> duplicateCountsMap = new TreeMap<>();
            collidedHashCodes.stream().forEach(hashCode -> {
                List<OidEncoded> collidedOids = hashCodeCollisionMap.get(hashCode);
                Integer counts = duplicateCountsMap.get(collidedOids.size());
                if (counts == null) {
                    duplicateCountsMap.put(collidedOids.size(), 1);
                } else {
                    duplicateCountsMap.put(collidedOids.size(), ++counts);
                }
            });

            LOGGER.info("Numbers of duplicated hash codes: " + duplicateCountsMap);
            LOGGER.info(SystemUtils.getStatsString());
        }
    }
}
