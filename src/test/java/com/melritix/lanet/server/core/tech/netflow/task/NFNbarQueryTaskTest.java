/*
 * Builds IPFIX options records that map an application id to a name, serves them from a proxy flow
 * store and runs NFNbarQueryTask over them. An id an exporter reports under a default name such as
 * dns must appear in that query's combined name-to-id map but must not carry over into the next
 * query. nbarRecord, storeWith and SERIAL are package-visible because NFOptionsQueryTaskTest
 * reuses them.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.service.LiveActionPerformanceInfoService;
import com.melritix.lanet.node.distribution.flow.RawFlowStoreSchemaManager;
import com.melritix.lanet.remote.netflow.result.NFNbarQueryResult;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.netflow.systemcache.LongTermResourceIteratorAdapter;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NFNbarQueryTaskTest {

    /**
     * The device whose query path both this test and NFOptionsQueryTaskTest pass to their tasks.
     */
    static final DeviceSerial SERIAL = new DeviceSerial("FTX1234");

    /** An options record mapping an application id to a name, as an exporter sends it. */
    static DataRecord nbarRecord(int applicationId, String applicationName) throws Exception {
        // The template holds only the application id and name fields, each at its maximum length.
        Template template = new Template.Builder(FlowVersion.IPFIX, 0)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_ID)
                .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME).build();
        DataRecordBuilder builder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), false);
        // The id is written as a 4-byte int into its own buffer, which becomes the field value.
        ArrayExpandableByteBuffer id = new ArrayExpandableByteBuffer(4);
        id.putInt(applicationId);
        builder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), id);
        builder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);
        // Interprets the built bytes against the same template on the all-devices band path.
        return DataRecord.interpret(template, builder.build(), ReportingConstants.ALL_DEVICES_BAND_PATH, 999L);
    }

    /** A flow store whose options query returns the given records. */
    static FlowStore storeWith(DataRecord... records) {
        // Every method of the store returns a new adapter over an empty iterator and the given
        // records. Repeated calls therefore each see all the records from the start.
        return (FlowStore) Proxy.newProxyInstance(FlowStore.class.getClassLoader(), new Class<?>[]{FlowStore.class},
                (proxy, method, args) -> new LongTermResourceIteratorAdapter<>(CollectionUtils.<DataRecord>emptyIterator(),
                        Arrays.asList(records).iterator()));
    }

    private static NFNbarQueryResult query(FlowStore store) {
        // A performance service stub that answers null to every call.
        LiveActionPerformanceInfoService performance = (LiveActionPerformanceInfoService) Proxy.newProxyInstance(
                LiveActionPerformanceInfoService.class.getClassLoader(), new Class<?>[]{LiveActionPerformanceInfoService.class},
                (proxy, method, args) -> null);
        // call() runs the task directly on this thread, with 1000 and the query path resolved for
        // SERIAL.
        return new NFNbarQueryTask(store, 1000L, RawFlowStoreSchemaManager.resolveQueryPathForDevices(SERIAL), performance).call();
    }

    /** An exporter's id for a default application name shows in its own query only, not in later ones. */
    @Test
    void recordNamedLikeDefaultLeavesLaterQueriesOnDefaults() throws Exception {
        // First query: the store holds a record naming id 424242 dns, so the dns entry must
        // contain 424242.
        assertTrue(query(storeWith(nbarRecord(424242, "dns"))).getCombinedNbarNameToIdMap().get("dns").contains(424242));

        // Second query over an empty store. dns must still be present, since contains would
        // otherwise throw, but without 424242. So the first query must not have added the
        // exporter's id to shared defaults.
        assertFalse(query(storeWith()).getCombinedNbarNameToIdMap().get("dns").contains(424242));
    }
}
