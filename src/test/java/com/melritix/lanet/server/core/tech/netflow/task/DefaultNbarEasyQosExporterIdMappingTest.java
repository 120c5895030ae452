/*
 * Looks up the default NBAR mapping record for engine 3 and selector 53. It checks that the record
 * names the dns application with its traffic class and business relevance.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.lanet.commons.nbar.NbarUtils;

import org.junit.jupiter.api.Test;

class DefaultNbarEasyQosExporterIdMappingTest {

    /** The default mapping is read from nbar_taxonomy.xml beside Nbar2Constants, keyed by engine and selector id. */
    @Test
    void taxonomyProtocolsAreMappedByTheirNbarId() {
        // NbarUtils.getNbarIdLong builds the long key from engine and selector. A null result here
        // would mean no default record exists for that key.
        NbarEasyQosMappingRecord dns = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping().get(NbarUtils.getNbarIdLong(3, 53));
        assertNotNull(dns);
        assertEquals("dns", dns.getApplicationName());
        assertEquals("ops-admin-mgmt", dns.getTrafficClassName());
        assertEquals("business-relevant", dns.getBusinessRelevanceName());
    }
}
