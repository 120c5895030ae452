/*
 * Starts ServerHeadlessShutdownMain in a separate JVM and waits for it to write its machine key
 * under the work directory's .systemPrefs folder. The test runs only on Linux. The child gets the
 * test's own classpath, data and shared directories inside the temporary folder, and a config
 * directory whose application.properties sets the management console port to one just released.
 * The child's output goes to out.txt in the temporary folder. The child is always killed and
 * awaited at the end, whether or not the key appeared.
 */
package com.melritix.lanet.server.service;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.melritix.commons.util.OsUtils;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerHeadlessShutdownMainTest {

    @TempDir
    Path tempDir;

    /**
     * Run from a work directory named SDFClient, the server keeps its machine key in that directory's
     * system preferences; the headless shutdown must read its key from there too.
     */
    @Test
    void machineKeyIsReadFromTheServersPreferences() throws Exception {
        assumeTrue(OsUtils.isLinuxOs());
        final Path workDir = Files.createDirectories(tempDir.resolve("SDFClient"));
        final Path serverPrefs = Files.createDirectories(workDir.resolve(".systemPrefs"));
        final Path configDir = Files.createDirectories(tempDir.resolve("config"));
        final int closedPort;
        // Binding port 0 lets the OS pick a free port. Closing the socket at once leaves the
        // console port that the config names with nothing of the test's listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Files.write(configDir.resolve("application.properties"), ("management.console.port=" + closedPort + "\n").getBytes());

        final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                ServerHeadlessShutdownMain.class.getName(), "-DataDir", tempDir.resolve("data").toString(),
                "-ConfigDir", configDir.toString(), "-SharedDataDir", tempDir.resolve("shared").toString())
                .directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(tempDir.resolve("out.txt").toFile()).start();
        try {
            final Path machineKey = serverPrefs.resolve("com/melritix/livenx/server/config/prefs.xml");
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            // Stops waiting once the key appears, the child exits, or 60 seconds pass, so a child
            // that exits early without writing a key fails the check below at once.
            while (!Files.exists(machineKey) && process.isAlive() && System.nanoTime() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(Files.exists(machineKey), "no machine key in " + serverPrefs);
        } finally {
            process.destroyForcibly().waitFor();
        }
    }
}
