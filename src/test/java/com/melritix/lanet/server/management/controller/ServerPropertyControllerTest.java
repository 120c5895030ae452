package com.melritix.lanet.server.management.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.management.ui.property.ServerPropertyBean;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPropertyControllerTest {

    @TempDir
    Path tempDir;

    /**
     * A configuration import rewrites the user properties file while the console runs; applying a
     * later edit keeps the imported values instead of writing back the ones read at start.
     */
    @Test
    void applyKeepsValuesWrittenToTheUserFileSinceItWasRead() throws Exception {
        final File configDir = Files.createDirectories(tempDir.resolve("config")).toFile();
        final File dataDir = Files.createDirectories(tempDir.resolve("data")).toFile();
        Files.write(new File(configDir, "application.properties").toPath(), "httpserver.port=443\n".getBytes());
        final File userFile = new File(dataDir, "application.properties");
        Files.write(userFile.toPath(), "file.version=1\nhttpserver.port=8443\n".getBytes());
        final ServerPropertyController controller = new ServerPropertyController(new File(configDir, "application.properties"), dataDir);
        controller.readFile();

        // the import restores the user file of the backup
        Files.write(userFile.toPath(), "file.version=1\ntelemetry.enabled=true\n".getBytes());

        controller.updateProperty(ServerPropertyBean.getServerPropertyBean("remoting.server.port", "7026"));
        controller.applyChangesToProperties();

        final PropertiesConfiguration written = new PropertiesConfiguration(userFile);
        assertEquals(null, written.getString("httpserver.port"));
        assertEquals("true", written.getString("telemetry.enabled"));
        assertEquals("7026", written.getString("remoting.server.port"));
    }
}
