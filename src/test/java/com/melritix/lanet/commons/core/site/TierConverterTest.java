/*
 * Saves a tiers file with one categorization that has no categories and reads it back through the
 * same XML persister. It then converts the result to display mappers against one known tier
 * category. Together these check that an empty categorization survives both the file round trip
 * and the conversion.
 */
package com.melritix.lanet.commons.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TierConverterTest {

    @TempDir
    Path dir;

    @Test
    void categorizationSavedWithoutCategoriesIsReadBack() throws Exception {
        ConfigFilePersister<TiersXMLContainer> persister = ConfigFilePersisterFactory.makeXmlFilePersister(TiersXMLContainer.class);
        List<TierCategorizationXmlElement> categorizations = Collections.singletonList(
                new TierCategorizationXmlElement("c1", "Empty", new ArrayList<>()));
        persister.writeFile(dir.toFile(), "tiers.xml", new TiersXMLContainer(new CategorizationIdXmlElement("c1"),
                Collections.singletonList(new TiersXMLContainer.CategoryXmlElement("t1")), categorizations));
        // Only what was written to disk is converted, not the in-memory elements.
        TiersXMLContainer readBack = persister.readFile(dir.toFile(), "tiers.xml");

        // The known tier categories are given to the converter separately from the file contents.
        List<TierCategorizationDisplayMapper> mappers = TierConverter.convertToTierCategorizationDisplayMapperList(
                readBack.getTierCategorizationXmlElementsList(),
                Collections.singleton(new TierCategory("t1", new ArrayList<>())));

        // The categorization is kept even though it holds nothing.
        assertEquals(1, mappers.size());
        assertEquals("c1", mappers.get(0).getId());
        // With no categories saved, tier t1 has no display value.
        assertNull(mappers.get(0).getDisplayValue("t1"));
    }
}
