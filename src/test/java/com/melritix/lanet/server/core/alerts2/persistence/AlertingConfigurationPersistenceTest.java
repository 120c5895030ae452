/*
 * Writes an alerting configuration holding one DEVICE_CPU identifier to an XML file in a temporary
 * directory and reads it back with the same persistence object. It then checks that the id
 * survives and that the filter stays null.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlertingConfigurationPersistenceTest {

    /** The server saves its alert identifiers on every start; most of them carry no display filter. */
    @Test
    void identifierWithoutFilterIsSavedAndReadBack(@TempDir File dir) throws Exception {
        // Only DEVICE_CPU has a converter here, which is the one identifier type the test writes.
        AlertingConfigurationPersistence persistence = new AlertingConfigurationPersistence(
                Collections.singletonMap(AlertIdentifierType.DEVICE_CPU, new SingleThresholdIdentifierXmlConverter()));
        List<LabeledAlertThreshold<?>> thresholds =
                Collections.singletonList(new LabeledAlertThreshold<>(null, null, DefaultAlertLabel.CRITICAL, null, 5));
        // Several optional fields are passed as null, the filter among them, as the assertion
        // below expects.
        AlertIdentifierConfig identifier = new AlertIdentifierConfig(UUID.randomUUID(), "CPU", AlertIdentifierType.DEVICE_CPU,
                thresholds, Collections.emptyList(), true, true, 1, null, null, null, null, 90, null, null);

        // The configuration holds the identifier list, an empty second list and null; write and
        // read use the same file name constant.
        persistence.write(new AlertingConfigurationImpl(Collections.singletonList(identifier), Collections.emptyList(), null),
                dir, AlertingConfigurationPersistence.ALERT_IDENTIFIER_XML_FILE_NAME);
        AlertIdentifierConfig readBack = persistence.read(dir, AlertingConfigurationPersistence.ALERT_IDENTIFIER_XML_FILE_NAME)
                .getIdentifiers().get(0);

        // The first identifier read back is matched to the written one by id.
        assertEquals(identifier.getAlertIdentifierId(), readBack.getAlertIdentifierId());
        assertNull(readBack.getFilter());
    }
}
