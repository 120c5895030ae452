/*
 * Runs FilteredFirstUniqueNQuery over a fixed list of NetFlow v9 records and checks which entries
 * it returns. record builds each record from a two-field template. query wraps the records in a
 * proxy iterator that a proxy flow store hands out, and each test asserts on the query's result
 * entries. The first test checks that a start marker stops skipping once a later record appears,
 * and the second checks that identical flows collapse into one counted entry.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.ResourceIterator;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.QueryPath;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilteredFirstUniqueNQueryTest {

    /**
     * Window start shared by the records and the query; the query window runs from here to one
     * minute later.
     */
    private static final long START = 1_700_000_000_000L;

    /** NetFlow v9 record with source and destination address at the given time. */
    private static DataRecord record(int source, int destination, long time) throws Exception {
        // The template has id 256 and two fields, types 8 and 12, each four bytes long, so the two
        // ints written below fill a record exactly; in NetFlow v9 those types are the IPv4 source
        // and destination address.
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        template.putShort(256);
        template.putShort(2);
        template.putShort(8);
        template.putShort(4);
        template.putShort(12);
        template.putShort(4);
        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        record.putInt(source);
        record.putInt(destination);
        return DataRecord.interpret(NF9Utils.parseTemplate(0, template.freeze(), false), record.freeze(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), time, 600_000L);
    }

    private static List<NetFlowEntry> query(NetFlowEntry startMarker, DataRecord... records) {
        Iterator<DataRecord> iterator = Arrays.asList(records).iterator();
        // Only hasNext, next and isDisposed get real answers. Any other method returns null, which
        // works for void methods but would throw NullPointerException for one with a primitive
        // return type.
        ResourceIterator<DataRecord> resourceIterator = (ResourceIterator<DataRecord>) Proxy.newProxyInstance(FilteredFirstUniqueNQueryTest.class.getClassLoader(),
                new Class<?>[] {ResourceIterator.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "hasNext": return iterator.hasNext();
                        case "next": return iterator.next();
                        case "isDisposed": return false;
                        default: return null;
                    }
                });
        // Every FlowStore method returns the same one-pass iterator, so the query can read the
        // records only once, however it asks for them.
        FlowStore flowStore = (FlowStore) Proxy.newProxyInstance(FilteredFirstUniqueNQueryTest.class.getClassLoader(), new Class<?>[] {FlowStore.class},
                (proxy, method, args) -> resourceIterator);
        // The window is START to START plus 60 000 ms, the filter accepts every flow, and the
        // interface map is empty.
        return new FilteredFirstUniqueNQuery(flowStore, 10, QueryPath.forAllNodes(), START, startMarker, START + 60_000L, null, new AcceptAllFilter(),
                FlowTechnologyType.NETFLOW.getDefinition(), InterfaceInfoMap.getEmptyInstance(), false,
                FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION, Extractor.forFunction(r -> null)).call().getEntries();
    }

    @Test
    void firstEntryNewerThanTheStartEndsSkippingAndIsReturned() throws Exception {
        // The marker stands for the flow from 1 to 2 at START, the point after which the query
        // resumes.
        NetFlowEntry marker = new FlexFlowEntryFlowRecordImpl(record(1, 2, START));
        // The only record, from 3 to 4, is 1000 ms after START and differs from the marker, so
        // skipping ends there and it comes back as the single entry.
        assertEquals(1, query(marker, record(3, 4, START + 1000L)).size());
    }

    @Test
    void threeEqualFlowsMergeIntoOneWithCountThree() throws Exception {
        List<NetFlowEntry> entries = query(null, record(1, 2, START), record(1, 2, START), record(1, 2, START));
        // Three records with the same addresses and the same time yield one entry whose flow
        // record count is 3.
        assertEquals(3L, entries.get(0).getFlowRecordCount());
    }
}
