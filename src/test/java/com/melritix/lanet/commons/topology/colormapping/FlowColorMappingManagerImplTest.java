/*
 * Checks that performance colour mappings are written to the mappings file and read back by a new
 * manager. One of these mappings has no performance type and no threshold. The other mapping kinds
 * are passed through unchanged from the current settings.
 */
package com.melritix.lanet.commons.topology.colormapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlowColorMappingManagerImplTest {

    @Test
    void aPerformanceMappingWithoutTypeSurvivesSaveAndReload(@TempDir Path dir) {
        File file = dir.resolve(FlowColorMappingManagerImpl.FILE_NAME).toFile();
        FlowColorMappingManagerImpl manager = new FlowColorMappingManagerImpl(file);
        NetflowColorMappings current = manager.getNetflowColorMappings();
        PerformanceColorMappings performance = new PerformanceColorMappings(List.of(
                new PerformanceColorMapping(PerformanceType.JITTER, PerformanceType.JITTER.getThesholdValue(), Color.RED),
                new PerformanceColorMapping(null, null, Color.BLUE)), Color.GREEN);
        // Every other mapping kind is taken from the current settings, so only the performance
        // part changes.
        manager.setNetflowColorMappings(current.getDscpColorMappings(), current.getPortColorMappings(),
                current.getIpAddressColorMappings(), current.getByteCountColorMappings(),
                current.getRateColorMappings(), performance);
        manager.shutdown();

        // The second manager reads the file only after the first one has been shut down.
        List<PerformanceColorMapping> reloaded = new FlowColorMappingManagerImpl(file).getNetflowColorMappings()
                .getPerformanceColorMappings().getColorMappings();

        // Both count and order must hold after the reload: JITTER first, then the typeless blue
        // mapping.
        assertEquals(2, reloaded.size());
        assertEquals(PerformanceType.JITTER, reloaded.get(0).getPerformanceType());
        assertNull(reloaded.get(1).getPerformanceType());
        assertEquals(Color.BLUE, reloaded.get(1).getColor());
    }
}
