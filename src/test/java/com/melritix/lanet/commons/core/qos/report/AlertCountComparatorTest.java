/*
 * Builds flex data entries that each carry one count in the total-flows field, and checks that the
 * alert count comparator puts the larger count first. The helper builds each entry the way decoded
 * records are built: an IPFIX template with one field, a record builder filled against it, then
 * interpretation into a data record wrapped as a flex entry.
 */
package com.melritix.lanet.commons.core.qos.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntryImpl;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class AlertCountComparatorTest {

    private static FlexDataEntry entryWithAlertCount(long count) throws Exception {
        // A template with the total-flows field as its only field, so the record holds nothing but
        // the count.
        Template template = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP)
                .build();
        DataRecordBuilder builder = new DataRecordBuilder(template,
                CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(template)), true);
        // The single value fills the template's only field, wrapped as an unsigned long.
        builder.addFieldValue(new UnsignedLong(count));
        // The exporter path and the 0 export time are only needed to interpret the record; the
        // comparator reads the count.
        return new FlexDataEntryImpl(DataRecord.interpret(template, builder.build(),
                new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1})), 0L));
    }

    @Test
    void higherAlertCountSortsFirst() throws Exception {
        // A positive result means the first argument sorts after the second, so 150 goes after
        // 200: higher counts come first.
        assertTrue(new AlertCountComparator().compare(entryWithAlertCount(150), entryWithAlertCount(200)) > 0);
    }
}
