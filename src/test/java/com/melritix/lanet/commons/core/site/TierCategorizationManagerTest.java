/*
 * Writes a tiers file that names a selected categorization id but holds no categories and no
 * categorizations. It loads the file through the manager and checks that the manager falls back to
 * its built-in categorizations and selection.
 */
package com.melritix.lanet.commons.core.site;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TierCategorizationManagerTest {

    @TempDir
    Path dir;

    @Test
    void tiersFileWithoutCategorizationsFallsBackToTheBuiltInOnes() throws Exception {
        // The selected id refers to no categorization in the file, and both lists are empty.
        ConfigFilePersisterFactory.makeXmlFilePersister(TiersXMLContainer.class).writeFile(dir.toFile(), TiersManager.TIERS_XML_FILE,
                new TiersXMLContainer(new CategorizationIdXmlElement("gone"), new ArrayList<>(), new ArrayList<>()));
        TierCategorizationManager manager = new TierCategorizationManager(new FileLocationsImpl(dir.toFile()));

        // The empty set passed to load gives the manager no extra input beyond the file.
        manager.load(Collections.emptySet());

        // The selection falls back to a fixed built-in id, and two built-in categorizations are
        // offered.
        assertEquals("419acc35-af4b-41be-8ce7-736a6f6d0559", manager.getSelectedId());
        assertEquals(2, manager.getAllTierCategorizations().size());
    }
}
