/*
 * Checks that the missing-point inserter handles a recordset with a field beyond the series key,
 * time and value. One record for device d1 at time 0 is filled with the arguments 0, 2000 and
 * 1000, and the result is expected to hold two records.
 */
package com.melritix.lanet.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class TimeSeriesRecordsetMissingPointInserterTest {

    @Test
    void aRecordsetWithAnExtraFieldIsFilled() throws Exception {
        Recordset recordset = RecordsetProvider.getDefaultProvider().createRecordset();
        recordset.addField(new FieldDef("device", "string"));
        recordset.addField(new FieldDef("time", "long"));
        recordset.addField(new FieldDef("value", "long"));
        // label is the field outside the series definition. The extra true argument is passed to
        // FieldDef as given.
        recordset.addField(new FieldDef("label", "string", true));
        RecordWriter appender = recordset.createAppender();
        // Values follow the field order: device d1, time 0, value 5, label "edge".
        appender.setFieldValues(new Object[] {"d1", 0L, 5L, "edge"});
        appender.commit();

        Recordset filled = TimeSeriesRecordsetMissingPointInserter.insert(recordset,
                new TimeSeriesRecordsetMissingPointInserter.SeriesDefinition(Collections.singletonList("device"), "time", "value"),
                0L, 2000L, 1000L);

        // Two records are expected, the original at time 0 and one more added by the call.
        assertEquals(2, filled.size());
    }
}
