/*
 * Checks the total row of the CSV export for outbound destinations when the current column is
 * hidden: the total must come from the average column, giving 5.0 for the two destinations.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QosDestinationTableModelTest {

    @Test
    void theExportTotalsTheAverageColumnWhenCurrentIsHidden(@TempDir File dir) throws Exception {
        // Every config manager call returns null, so the model runs without stored settings.
        SdfConfigManager configManager = (SdfConfigManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SdfConfigManager.class}, (proxy, method, args) -> null);
        QosDestinationTableModel model = new QosDestinationTableModel(configManager, null, Arrays.asList(
                new Destination("site", null, "Gi0/1", "", "a", 1000, 1000, 100, 2000, 3000),
                new Destination("site", null, "Gi0/2", "", "b", 1000, 1000, 100, 3000, 4000)), false);
        // The direction is set before the export because the total checked here belongs to the
        // outbound view.
        model.setDirection("Outbound");
        File file = new File(dir, "export.csv");

        model.saveData(file);

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The total row is the last line of the file, with empty fields in the columns that carry
        // no total.
        assertEquals("Total,,,5.0", lines.get(lines.size() - 1));
    }
}
