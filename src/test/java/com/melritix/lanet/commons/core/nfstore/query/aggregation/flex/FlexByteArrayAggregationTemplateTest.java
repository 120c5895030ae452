/*
 * Checks that FlexByteArrayAggregationTemplate can lay out a NetFlow V9 record against an
 * aggregation definition keyed by the IPFIX id of the same element.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import org.junit.jupiter.api.Test;

class FlexByteArrayAggregationTemplateTest {

    @Test
    void aNetflowV9RecordIsLaidOutForAnIpfixAggregationDefinition() {
        // The template holds a single IN_BYTES field in its NetFlow V9 form, at its maximum
        // length.
        Template template = new Template.Builder(FlowVersion.NETFLOW_V9, 0)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.IN_BYTES)).build();
        // The definition sums IN_BYTES under its IPFIX id, so the aggregation template must relate
        // the two ids to find the field.
        FlexAggregationAlgorithmDefinition definition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.IN_BYTES.getId(), FlexAggregationAlgorithms.SUM).build();

        FlexByteArrayAggregationTemplate aggregationTemplate = new FlexByteArrayAggregationTemplate(
                new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap()), definition);

        // The record can be aggregated directly as bytes.
        assertTrue(aggregationTemplate.isByteArrayAggregationCompatible());
        // The SUM pair gives one entry per summed field: most significant byte at 0 and least
        // significant at 7. This fits an eight-byte field at the very start of the record.
        assertArrayEquals(new int[] {0}, aggregationTemplate.getMsbLsbPositions(FlexAggregationAlgorithms.SUM).getFirst());
        assertArrayEquals(new int[] {7}, aggregationTemplate.getMsbLsbPositions(FlexAggregationAlgorithms.SUM).getSecond());
    }
}
