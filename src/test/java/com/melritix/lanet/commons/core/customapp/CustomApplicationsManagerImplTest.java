/*
 * Checks that port assignments found in a legacy SDFPortAssignments.xml beside the custom
 * applications file are still listed after a second manager starts on the same file.
 */
package com.melritix.lanet.commons.core.customapp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomApplicationsManagerImplTest {

    @Test
    void legacyPortAssignmentsSurviveARestart(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("SDFPortAssignments.xml"), ("<port-assignments><assignment l4-protocol=\"tcp\" decimal=\"8080\">"
                + "<applications><application keyword=\"legacy-web\"/></applications></assignment></port-assignments>").getBytes());
        File file = dir.resolve("customApplications.xml").toFile();
        // The first manager is started and shut down before the second starts, which is the
        // restart in the test name.
        new CustomApplicationsManagerImpl(file).shutdown();

        CustomApplicationsManagerImpl restarted = new CustomApplicationsManagerImpl(file);
        // The test accepts the legacy entry however the second start obtains it, matching on the
        // application keyword "legacy-web".
        assertTrue(restarted.getCustomApplications().stream().anyMatch(app -> app.getName().equals("legacy-web")));
        restarted.shutdown();
    }
}
