/*
 * Checks that the aggregation CSV writer puts a result name containing a comma into one
 * double-quoted cell on the first line. The result has an empty summary list and the other two
 * arguments are null. The whole CSV is passed as the failure message.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.server.rest.resources.AggregationResultsResource;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class AggregationDataCsvUtilsTest {

    @Test
    void aResultNameWithACommaIsQuotedInOneCell() {
        AggregationResultsResource result = new AggregationResultsResource();
        result.setName("Top Apps, Branch");
        result.setSummaryFieldData(Collections.emptyList());

        String csv = AggregationDataCsvUtils.createAggregationCsvFile(Collections.singletonList(result), null, null);

        assertTrue(csv.startsWith("\"Top Apps, Branch\"" + System.lineSeparator()), csv);
    }
}
