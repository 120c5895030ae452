/*
 * Runs InfluxReportStreamProcessor.loadProcessor for the DSCP report against stubbed Influx, flow
 * store and schema manager. The flow-record iterator fails on its first next(). The test checks
 * that the exception escapes and that the iterator adapter still ends up disposed. The Influx stub
 * yields one row whose methods all answer the current time in nanoseconds, and this acts as the
 * last stored record. The schema manager points at one local query path, and the flow store hands
 * back the failing adapter for every call except getInstanceName.
 */
package com.melritix.lanet.server.core.tech.netflow.systemcache;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.AtomicModuloCounter;
import com.melritix.commons.influx.Influx;
import com.melritix.commons.influx.InfluxQueryResult;
import com.melritix.commons.influx.InfluxRecord;
import com.melritix.commons.time.TimeRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.server.core.tech.flow.store.DataSource;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.LongTermStoreSchemaManager;
import com.melritix.lanet.server.core.tech.netflow.systemcache.schema.QueryLocation;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class InfluxReportStreamProcessorTest {

    /**
     * The proxy answers each call by method name alone and ignores the arguments. One function
     * serves every method, so each answer must fit the return type of whatever method the code
     * under test calls by that name.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Function<String, Object> answerByMethodName) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> answerByMethodName.apply(method.getName()));
    }

    /** After a restart the 1h rollup replays the long-term flow store; a failed read must still release the store's iterator. */
    @Test
    void failedFlowStoreRecoveryClosesFlowRecordIterator() {
        // This iterator always claims another element but throws on every read, so recovery fails
        // on the first record it pulls.
        Iterator<DataRecord> failingRead = new Iterator<DataRecord>() {
            public boolean hasNext() {
                return true;
            }

            public DataRecord next() {
                throw new IllegalStateException("flow store read failed");
            }
        };
        // The adapter's other iterator is empty, so the failing iterator is its only source of
        // records. isDisposed on this adapter is what the final assertion checks.
        LongTermResourceIteratorAdapter<DataRecord> flowRecords =
                new LongTermResourceIteratorAdapter<>(CollectionUtils.<DataRecord>emptyIterator(), failingRead);
        // Every method of the record answers the current time in milliseconds times 1,000,000. For
        // example, 1,000 ms becomes 1,000,000,000, so any timestamp the processor reads from it is
        // recent.
        InfluxRecord lastFlowRecord = stub(InfluxRecord.class, name -> System.currentTimeMillis() * 1_000_000L);
        // Set once the single row has been handed out.
        AtomicBoolean read = new AtomicBoolean();
        // hasNext is true until next has been called once. next returns lastFlowRecord on its
        // first call and null after that, and every other method answers null.
        InfluxQueryResult oneRow = stub(InfluxQueryResult.class,
                name -> "hasNext".equals(name) ? !read.get() : "next".equals(name) && !read.getAndSet(true) ? lastFlowRecord : null);
        // getInstanceName reports raw, and every other call returns the same adapter, including
        // the query that recovery issues.
        FlowStore flowStore = stub(FlowStore.class, name -> "getInstanceName".equals(name) ? "raw" : flowRecords);
        // Every schema-manager call returns one local query location for the device's path over
        // the range 0 to 1.
        LongTermStoreSchemaManager schemaManager = stub(LongTermStoreSchemaManager.class, name -> Collections.singletonList(new QueryLocation(
                DataSource.LOCAL, RawFlowStoreSchemaManager.resolveQueryPathForDevices(new DeviceSerial("FTX1234")), new TimeRange(0L, 1L))));

        // The arguments are database livenx, the 1h retention policy, measurement dscp, an empty
        // schema, one-hour duration, a mapper returning null, aggregation through
        // InfluxReportStoreUtils and a counter built with 10. The Influx stub returns oneRow for
        // every call.
        InfluxReportStreamProcessor processor = new InfluxReportStreamProcessor(stub(Influx.class, name -> oneRow), "livenx",
                InfluxReportStoreImpl.RETENTION_POLICY_1H, "dscp", new InfluxReportSchema.Builder().build(), Duration.ofHours(1),
                record -> null, InfluxReportStoreUtils::aggregate, new AtomicModuloCounter(10), null, flowStore, schemaManager);

        // The read failure must reach the caller as the IllegalStateException thrown by the
        // iterator.
        assertThrows(IllegalStateException.class, () -> processor.loadProcessor(ReportTypeDto.DSCP));

        // Disposal after the throw shows the adapter was released on the failure path as well.
        assertTrue(flowRecords.isDisposed());
    }
}
