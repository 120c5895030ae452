/*
 * Checks that the flows-sampled flag of FlexMetadataProcessorImpl survives aggregation from
 * another processor, and that metadata read after a later flag update reports that update.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FlexMetadataProcessorImplTest {

    @Test
    void aggregateKeepsTheOtherProcessorsSamplingFlag() {
        FlexMetadataProcessorImpl sampled = new FlexMetadataProcessorImpl();
        sampled.updateFlowsSampled(true);
        FlexMetadataProcessorImpl combined = new FlexMetadataProcessorImpl();
        // combined never sets the flag itself, so true can only come from sampled.
        combined.aggregate(sampled);
        assertTrue(combined.getMetadata().isFlowsSampled());
    }

    @Test
    void flagUpdateAfterGetMetadataIsReported() {
        FlexMetadataProcessorImpl processor = new FlexMetadataProcessorImpl();
        // The result is discarded; the call only makes metadata be read once before the flag
        // changes.
        processor.getMetadata();
        processor.updateFlowsSampled(true);
        assertTrue(processor.getMetadata().isFlowsSampled());
    }
}
