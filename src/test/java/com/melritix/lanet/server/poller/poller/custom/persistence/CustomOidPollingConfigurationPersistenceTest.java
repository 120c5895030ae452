/*
 * Builds a configuration of two OIDs and writes it to an XML file in a JUnit temporary directory.
 * The first OID is a rate value multiplied by 8 and tied to two named devices; the second is a
 * plain value tied to all devices. The file is then read back, and the result must equal the
 * original as judged by CustomOidPollingConfiguration.equals.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.poller.poller.custom.AllDevicesOidAssociation;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.OidProperties;
import com.melritix.lanet.server.poller.poller.custom.OidResultProcessingType;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;
import com.melritix.lanet.server.poller.poller.custom.SpecificDevicesOidAssociation;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Custom OID configurations survive a save and load: properties, conversion and association.
 */
class CustomOidPollingConfigurationPersistenceTest {

    /**
     * A fresh directory for each test, so no earlier file can be read back by mistake.
     */
    @TempDir
    File dir;

    @Test
    void writtenConfigurationReadsBackEqual() throws Exception {
        // The first entry uses the OidProperties form with a conversion type and factor and the
        // second the form without one, so both shapes go through the round trip. The random UUIDs
        // differ every run, so equality holds only if they are written and read exactly.
        CustomOidPollingConfiguration configuration = new CustomOidPollingConfiguration(Arrays.asList(
                new SingleOidConfiguration(UUID.randomUUID(),
                        new OidProperties("In octets", new Oid("1.3.6.1.2.1.2.2.1.10.1"), "bps", OidResultProcessingType.RATE,
                                OidProperties.ConversionType.MULTIPLY, 8),
                        new SpecificDevicesOidAssociation(Arrays.asList(new DeviceSerial("FTX1"), new DeviceSerial("FTX2")))),
                new SingleOidConfiguration(UUID.randomUUID(),
                        new OidProperties("CPU", new Oid("1.3.6.1.4.1.9.9.109.1.1.1.1.8.1"), "%", OidResultProcessingType.NONE),
                        new AllDevicesOidAssociation())));

        CustomOidPollingConfigurationPersistence persistence = new CustomOidPollingConfigurationPersistence();
        // read below uses the same directory and file name, so it loads exactly this output.
        persistence.write(configuration, dir, "customOidConfiguration.xml");

        assertEquals(configuration, persistence.read(dir, "customOidConfiguration.xml"));
    }
}
