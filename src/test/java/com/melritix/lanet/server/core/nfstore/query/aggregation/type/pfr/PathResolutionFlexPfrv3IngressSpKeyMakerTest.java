package com.melritix.lanet.server.core.nfstore.query.aggregation.type.pfr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PathResolutionFlexPfrv3IngressSpKeyMakerTest {

    /**
     * A fresh copy keeps the service provider field in its key template.
     */
    @Test
    void makeNewKeepsServiceProviderKeyTemplate() {
        PathResolutionFlexPfrv3IngressSpKeyMaker keyMaker = new PathResolutionFlexPfrv3IngressSpKeyMaker();

        assertEquals(keyMaker.getKeyTemplate(), keyMaker.makeNew().getKeyTemplate());
    }
}
