/*
 * Standalone driver that checks a coordinator under test against the exact answer from
 * BasicTopKCoordinator. Each scenario builds TopKNodeImpl instances over Record values and asks
 * BASIC for the full aggregated ranking, with k set to Integer.MAX_VALUE. It then asks TPUT or
 * TPUT_NO_LOGGING for the top k and passes both lists to assertTopK, followed by a size check.
 * Handler sums the values of records that share a name, and Record accepts only positive values,
 * so TopKNodeImpl drops none of them. Failures surface as RuntimeException and are logged by main.
 */
package com.melritix.lanet.reporting.distributed_topk;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestTopK {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Handler HANDLER = new Handler();
    private static final TopKCoordinator BASIC = new BasicTopKCoordinator();
    /**
     * The two TputTopKCoordinator instances differ only in their second constructor argument; the
     * scenarios compare the output of both with BASIC.
     */
    private static final TopKCoordinator TPUT = new TputTopKCoordinator("", true, true);
    private static final TopKCoordinator TPUT_NO_LOGGING = new TputTopKCoordinator("", false, true);

    /**
     * Configures console logging and runs only random1. A Throwable from it is logged, and the
     * finally block logs completion and calls System.exit(0) whether or not the run failed.
     */
    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        try {
            random1();

        } catch (Throwable t) {
            LOGGER.error("", t);

        } finally {
            LOGGER.info("done");
            System.exit(0);
        }
    }

    /**
     * Three nodes of seven records each over nine keys. The totals are o6 22, o1 20, o3 20, o4 19,
     * o2 18, o7 13, o5 8, o9 8 and o8 6, so the global first, o6, is first on no single node.
     */
    private static void example1() throws TopKException {
        TopKNode<Record, String> node1 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 10),
                new Record("o3", 8),
                new Record("o5", 8),
                new Record("o6", 8),
                new Record("o2", 7),
                new Record("o4", 5),
                new Record("o9", 1)
        ));
        TopKNode<Record, String> node2 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o2", 10),
                new Record("o4", 9),
                new Record("o6", 8),
                new Record("o8", 6),
                new Record("o7", 5),
                new Record("o3", 2),
                new Record("o1", 1)
        ));
        TopKNode<Record, String> node3 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o3", 10),
                new Record("o1", 9),
                new Record("o7", 8),
                new Record("o9", 7),
                new Record("o6", 6),
                new Record("o4", 5),
                new Record("o2", 1)
        ));
        List<TopKNode<Record,String>> nodes = Arrays.asList(node1, node2, node3);

        // Integer.MAX_VALUE makes BASIC return every key ranked by total, and that ranking is the
        // reference for each k.
        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        // k runs from 1 to the key count, here 1 to 9, so the size check expects exactly k records
        // each time.
        for (int k = 1; k <= trueTopK.size(); ++k) {
            LOGGER.info("top {}:", k);
            List<Record> topK = TPUT.getTopKRecords(HANDLER, nodes, k);
            assertTopK(topK, trueTopK, HANDLER);
            assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
            LOGGER.info(topK.stream().map(Object::toString).collect(Collectors.joining("\n")));
            LOGGER.info("");
        }
    }

    /**
     * Every node holds the same seven keys. The totals are o1 30, o3 24, o2 23, o4 22, o5 14, o6
     * 11 and o7 10, while o2, o3 and o4 change places from node to node.
     */
    private static void example2() throws TopKException {
        TopKNode<Record, String> node1 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 10),
                new Record("o2", 8),
                new Record("o3", 8),
                new Record("o4", 8),
                new Record("o5", 7),
                new Record("o6", 5),
                new Record("o7", 1)
        ));
        TopKNode<Record, String> node2 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 10),
                new Record("o3", 9),
                new Record("o4", 8),
                new Record("o2", 6),
                new Record("o6", 5),
                new Record("o5", 2),
                new Record("o7", 1)
        ));
        TopKNode<Record, String> node3 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 10),
                new Record("o2", 9),
                new Record("o7", 8),
                new Record("o3", 7),
                new Record("o4", 6),
                new Record("o5", 5),
                new Record("o6", 1)
        ));
        List<TopKNode<Record,String>> nodes = Arrays.asList(node1, node2, node3);

        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        for (int k = 1; k <= trueTopK.size(); ++k) {
            LOGGER.info("top {}:", k);
            List<Record> topK = TPUT.getTopKRecords(HANDLER, nodes, k);
            assertTopK(topK, trueTopK, HANDLER);
            assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
            LOGGER.info(topK.stream().map(Object::toString).collect(Collectors.joining("\n")));
            LOGGER.info("");
        }
    }

    /**
     * Keeps the key orders of example2 but puts each node on its own scale, 31 to 40, 11 to 20 and
     * 1 to 10. The first node then dominates the totals: o1 70, o3 64, o2 63, o4 62, o5 54, o6 51,
     * o7 50.
     */
    private static void example3() throws TopKException {
        TopKNode<Record, String> node1 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 40),
                new Record("o2", 38),
                new Record("o3", 38),
                new Record("o4", 38),
                new Record("o5", 37),
                new Record("o6", 35),
                new Record("o7", 31)
        ));
        TopKNode<Record, String> node2 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 20),
                new Record("o3", 19),
                new Record("o4", 18),
                new Record("o2", 16),
                new Record("o6", 15),
                new Record("o5", 12),
                new Record("o7", 11)
        ));
        TopKNode<Record, String> node3 = new TopKNodeImpl<>(HANDLER, Arrays.asList(
                new Record("o1", 10),
                new Record("o2", 9),
                new Record("o7", 8),
                new Record("o3", 7),
                new Record("o4", 6),
                new Record("o5", 5),
                new Record("o6", 1)
        ));
        List<TopKNode<Record,String>> nodes = Arrays.asList(node1, node2, node3);

        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        for (int k = 1; k <= trueTopK.size(); ++k) {
            LOGGER.info("top {}:", k);
            List<Record> topK = TPUT.getTopKRecords(HANDLER, nodes, k);
            assertTopK(topK, trueTopK, HANDLER);
            assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
            LOGGER.info(topK.stream().map(Object::toString).collect(Collectors.joining("\n")));
            LOGGER.info("");
        }
    }

    /**
     * Builds three nodes over the twelve keys a to l, keeping each key on a node with probability
     * 0.9 and giving it a value from 1 to 100, then checks only k = 3.
     */
    private static void random1() throws TopKException {
        int nodeCount = 3;
        int recordCount = 12;
        int range = 100;
        double vacancy = 0.1;
        // The fixed seed makes every run draw the same nodes. One Random serves all nodes and
        // draws a value only for kept keys, so changing vacancy or range shifts every later draw.
        Random random = new Random(46446L);

        List<TopKNode<Record,String>> nodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; ++i) {
            LOGGER.info("building node " + i);
            // some nodes may not contain all objects
            ImmutableListBuilder<Record> records = new ImmutableListBuilder<>(recordCount);
            for (int j = 0; j < recordCount; ++j) {
                // A draw of 0.05 drops the key, so that node has no record for it and adds nothing
                // to its total.
                if (random.nextDouble() >= vacancy) {
                    String key = String.valueOf((char) ('a' + j));
                    // nextInt(100) yields 0 to 99, so values run from 1 to 100 and stay positive
                    // as Record requires.
                    int value = 1 + random.nextInt(range);
                    Record record = new Record(key, value);
                    records.add(record);
                }
            }
            TopKNode<Record, String> node = new TopKNodeImpl<>(HANDLER, records.freeze());
            nodes.add(node);
            // Logs each node's records in the descending order that TopKNodeImpl keeps.
            node.getTopKRecords(Integer.MAX_VALUE).stream().forEach(LOGGER::info);
        }

        LOGGER.info("");

        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        int k = 3;
        LOGGER.info("top {}:", k);
        List<Record> topK = TPUT.getTopKRecords(HANDLER, nodes, k);
        assertTopK(topK, trueTopK, HANDLER);
        assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
        LOGGER.info(topK.stream().map(Object::toString).collect(Collectors.joining("\n")));
        LOGGER.info("");
    }

    /**
     * 100 nodes over keys o0 to o999, where the value falls with j and gains a jitter of 0 to 4.
     * For example, o0 gets 1000 to 1004 and o999 gets 1 to 5, so neighbours such as o10 (990 to
     * 994) and o12 (988 to 992) can swap places on a node.
     */
    private static void largeExample1() throws TopKException {
        int nodeCount = 100;
        int recordCount = 1000;
        int variance = 5;
        double vacancy = 0.1;
        Random random = new Random(142342345L);

        List<TopKNode<Record,String>> nodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; ++i) {
            LOGGER.info("building node " + i);
            // some nodes may not contain all objects
            ImmutableListBuilder<Record> records = new ImmutableListBuilder<>(recordCount);
            for (int j = 0; j < recordCount; ++j) {
                if (random.nextDouble() >= vacancy) {
                    int value = (recordCount - j) + random.nextInt(variance);
                    Record record = new Record("o" + j, value);
                    records.add(record);
                }
            }
            nodes.add(new TopKNodeImpl<>(HANDLER, records.freeze()));
        }

        LOGGER.info("");

        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        // k starts at 0, where an empty result is expected and assertTopK passes because
        // minSelected is positive infinity, and it stops one below the key count.
        for (int k = 0; k < trueTopK.size(); ++k) {
            LOGGER.info("top {}:", k);
            // Only the checks run for each k; the result lists are not logged.
            List<Record> topK = TPUT_NO_LOGGING.getTopKRecords(HANDLER, nodes, k);
            assertTopK(topK, trueTopK, HANDLER);
            assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
            LOGGER.info("");
        }
    }

    /**
     * Values shrink as 1/(j+1) times a random factor in [0, 0.25), so o0 reaches up to 0.25 and o3
     * stays below 0.0625. A draw of 0.1 for o1 gives 0.0125, while a draw of 0.9 for o9 gives
     * 0.0225, so the order on each node departs widely from key order.
     */
    private static void largeExampleZipf() throws TopKException {
        int nodeCount = 100;
        int recordCount = 1000;
        double maxVariance = 0.25;
        double vacancy = 0.1;
        Random random = new Random(142342345L);

        List<TopKNode<Record,String>> nodes = new ArrayList<>();
        for (int i = 0; i < nodeCount; ++i) {
            LOGGER.info("building node " + i);
            // some nodes may not contain all objects
            ImmutableListBuilder<Record> records = new ImmutableListBuilder<>(recordCount);
            for (int j = 0; j < recordCount; ++j) {
                if (random.nextDouble() >= vacancy) {
                    double value = (1.0 / (j + 1)) * (maxVariance * random.nextDouble());
                    Record record = new Record("o" + j, value);
                    records.add(record);
                }
            }
            nodes.add(new TopKNodeImpl<>(HANDLER, records.freeze()));
        }

        LOGGER.info("");

        List<Record> trueTopK = BASIC.getTopKRecords(HANDLER, nodes, Integer.MAX_VALUE);

        for (int k = 0; k < trueTopK.size(); ++k) {
            LOGGER.info("top {}:", k);
            List<Record> topK = TPUT_NO_LOGGING.getTopKRecords(HANDLER, nodes, k);
            assertTopK(topK, trueTopK, HANDLER);
            assertEquals("result size", Math.min(k, trueTopK.size()), topK.size());
            LOGGER.info("");
        }
    }

    /**
     * Checks that the result has no duplicate keys, that every key is in the reference, that
     * each value matches the reference total within 1e-11, and that no omitted key has a higher
     * reference total. List length and order are not compared.
     */
    public static <R extends Serializable, K extends Serializable> void assertTopK(List<R> records, List<R> trueTopK, TopKDataHandler<R, K> handler) throws AssertionError {
        ValidationUtils.checkNull(records);
        ValidationUtils.checkNull(trueTopK);
        ValidationUtils.checkNull(handler);

        // Both lists are keyed by handler.extractKey, so the records are compared by key rather
        // than by position.
        Map<K, R> recordsMap = records.stream().collect(Collectors.toMap(handler::extractKey, Function.identity()));
        Map<K, R> trueTopKMap = trueTopK.stream().collect(Collectors.toMap(handler::extractKey, Function.identity()));

        assertEquals("no duplicates", records.size(), recordsMap.size());
        assertTrue("valid keys", trueTopKMap.keySet().containsAll(recordsMap.keySet()));

        for (Map.Entry<K, R> entry : recordsMap.entrySet()) {
            K key = entry.getKey();
            double value = handler.extractFieldValue(entry.getValue());
            // This lookup is non-null because of the key-subset check above. The 1e-11 tolerance
            // lets totals summed in a different order differ in their last bits.
            double trueValue = handler.extractFieldValue(trueTopKMap.get(key));
            assertEquals("same values", trueValue, value, 1e-11);
        }

        // Compares reference totals: the lowest total among returned keys must not fall below the
        // highest total among omitted keys. In example1 with k = 2, the result holds o6 (22) and
        // one of o1 or o3 (20); the omitted tie member still meets 20 >= 20 - 1e-11, so either
        // choice passes.
        double minSelected = recordsMap.keySet().stream()
                .mapToDouble(key -> handler.extractFieldValue(trueTopKMap.get(key)))
                .min().orElse(Double.POSITIVE_INFINITY);
        // When every reference key is returned, the maximum defaults to negative infinity and the
        // check passes.
        double maxOmitted = trueTopKMap.entrySet().stream()
                .filter(e -> !recordsMap.containsKey(e.getKey()))
                .mapToDouble(e -> handler.extractFieldValue(e.getValue()))
                .max().orElse(Double.NEGATIVE_INFINITY);
        assertTrue("top values", minSelected >= maxOmitted - 1e-11);
    }

    /**
     * These helpers throw RuntimeException, so they fire whether or not JVM assertions are
     * enabled.
     */
    private static void assertTrue(String message, boolean value) {
        if (!value) {
            throw new RuntimeException(String.format("assertion failed: %s (%s)", message, value));
        }
    }

    /**
     * Objects.equals compares the boxed Integer sizes passed by the size checks.
     */
    private static void assertEquals(String message, Object o1, Object o2) {
        if (!Objects.equals(o1, o2)) {
            throw new RuntimeException(String.format("assertion failed: %s (%s != %s)", message, o1, o2));
        }
    }

    private static void assertEquals(String message, double v1, double v2, double delta) {
        if (Math.abs(v1 - v2) > delta) {
            throw new RuntimeException(String.format("assertion failed: %s (%s != %s)", message, v1, v2));
        }
    }

    ////////////////////////
    // classes
    ////////////////////////

    private static class Record implements Serializable {
        private final String name;
        private final double value;

        /**
         * A key name with a strictly positive value. Zero or negative values are rejected with
         * IllegalArgumentException, so TopKNodeImpl never drops a test record.
         */
        public Record(String name, double value) {
            ValidationUtils.checkNull(name);
            if (value <= 0) {
                throw new IllegalArgumentException("value must be non-zero positive; was: " + value);
            }

            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public double getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "Record[name=" + name + ",value=" + value + "]";
        }
    }

    /**
     * Keys records by name, ranks them by value and aggregates by adding the values into a new
     * Record.
     */
    private static class Handler implements TopKDataHandler<Record, String> {

        @Override
        public String extractKey(Record record) {
            return record.getName();
        }

        @Override
        public double extractFieldValue(Record record) {
            return record.getValue();
        }

        @Override
        public Record aggregate(Record record1, Record record2) {
            // Different names throw IllegalArgumentException. Equal names give a new Record
            // holding the sum, for example o1 at 10 and 1 gives 11.
            if (!record1.getName().equals(record2.getName())) {
                throw new IllegalArgumentException(String.format("records don't have same key (%s != %s)", record1.getName(), record2.getName()));
            }

            return new Record(record1.getName(), record1.getValue() + record2.getValue());
        }
    }
}
