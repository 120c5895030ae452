/*
 * Checks that grouping a RecordsetQuery by a field left out of the select list still yields one
 * row per key.
 */
package com.melritix.commons.recordset.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.RecordWriter;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.recordset.RecordsetProvider;
import com.melritix.commons.recordset.ex.RecordsetException;

import org.junit.jupiter.api.Test;

class RecordsetQueryTest {

    @Test
    void groupByFieldThatIsNotSelectedStillSplitsGroups() throws RecordsetException {
        Recordset source = RecordsetProvider.getDefaultProvider().createRecordset();
        source.addField(new FieldDef("k", "string"));
        source.addField(new FieldDef("v", "int"));
        RecordWriter appender = source.createAppender();
        // Key a appears twice, so its two rows must merge into one group.
        for (Object[] row : new Object[][] {{"a", 1}, {"b", 2}, {"a", 3}}) {
            appender.setFieldValues(row);
            appender.commit();
        }

        // Only sum(v) is selected; grouping on k gives a: 1 + 3 = 4 and b: 2, so two rows.
        Recordset result = RecordsetQuery.select().aggField("sum", "v").as("s").from(source).groupBy("k").toRecordset();

        assertEquals(2, result.size());
    }
}
