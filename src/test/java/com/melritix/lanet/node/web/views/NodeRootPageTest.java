/*
 * Renders the node's root page with license properties set to the defaults and checks that the
 * license type row reads None. First it writes a minimal application.properties into a temporary
 * config directory and initialises ApplicationProperties and file management from it. It then
 * fills a NodeWebLicenseServiceImpl with the default features and misc properties. The FreeMarker
 * configuration loads the "templates" folder relative to NodeLoginPage.
 */
package com.melritix.lanet.node.web.views;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.FileManagementUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.commons.core.license.LicenseConstants;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.node.web.NodeWebLicenseServiceImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The node's index page, shown after the web login, renders while no license is installed.
 */
class NodeRootPageTest {

    @TempDir
    Path tempDir;

    @Test
    void rendersWithTheNoLicenseState() throws Exception {
        final File configDir = tempDir.resolve("config").toFile();
        final File dataDir = tempDir.resolve("data").toFile();
        // Both directories are created before the properties file is written, since FileWriter
        // fails when the parent directory is missing.
        configDir.mkdirs();
        dataDir.mkdirs();
        try (Writer writer = new FileWriter(new File(configDir, "application.properties"))) {
            // The only property written is the remoting hostname, set to the loopback address.
            writer.write("remoting.server.hostname=127.0.0.1\n");
        }
        // Properties and file management are initialised before the page is built, so rendering
        // reads this configuration.
        ApplicationProperties.initialize(configDir, dataDir);
        FileManagementUtils.initFileManagement(dataDir, tempDir.resolve("shared").toFile(), tempDir.toFile(), configDir);

        // What NodeLicenseServiceImpl hands the web pages before any license check succeeds.
        final NodeWebLicenseServiceImpl licenseService = new NodeWebLicenseServiceImpl();
        licenseService.updateLicenseProperties(LicenseConstants.DEFAULT_LICENSE_FEATURES, LicenseConstants.DEFAULT_CLOUD_LICENSE_MISC_PROPERTIES);

        final String page = new NodeRootPage(FreeMarkerUtils.createConfig(NodeLoginPage.class, "templates"), false, licenseService)
                .generatePage();

        // The fragment is matched as exact markup with no whitespace between cells. The whole page
        // is passed as the failure message, so a failed run shows the rendered HTML.
        assertTrue(page.contains("<th align=\"left\">License type</th><td>None</td>"), page);
    }
}
