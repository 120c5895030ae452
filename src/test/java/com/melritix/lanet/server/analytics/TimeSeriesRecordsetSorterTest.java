/*
 * Checks that TimeSeriesRecordsetSorter.sort can run twice on the same recordset, with the same
 * definition and "sum" argument, and still yields both records. The recordset holds devices d1 and
 * d2, both at time 0, with values 1 and 5.
 */
package com.melritix.lanet.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class TimeSeriesRecordsetSorterTest {

    @Test
    void aSortedRecordsetCanBeSortedAgain() throws Exception {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef("device", "string"));
        recordset.addField(new FieldDef("time", "long"));
        recordset.addField(new FieldDef("value", "long"));
        RecordWriter appender = recordset.createAppender();
        // Each row is set and then committed, so the appender adds one record per loop pass.
        for (Object[] row : new Object[][] {{"d1", 0L, 1L}, {"d2", 0L, 5L}}) {
            appender.setFieldValues(row);
            appender.commit();
        }
        TimeSeriesRecordsetSorter.SeriesDefinition definition =
                new TimeSeriesRecordsetSorter.SeriesDefinition(Collections.singletonList("device"), "time", "value");

        // The first result is dropped. This call matters only for whatever it leaves on the input
        // before the second sort.
        TimeSeriesRecordsetSorter.sort(recordset, definition, "sum");
        Recordset sorted = TimeSeriesRecordsetSorter.sort(recordset, definition, "sum");

        // Both series remain: two records in, two out.
        assertEquals(2, sorted.size());
    }
}
