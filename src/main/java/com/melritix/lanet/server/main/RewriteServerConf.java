/*
 * Command-line tool that converts a server configuration between an XML file and the binary form
 * that AppPropNodeStore reads and writes with the MachineKey instance. main checks for exactly
 * three arguments (command, source, dest), sets up console logging and, on Linux, the system
 * preferences root, then runs the "encrypt" or "decrypt" conversion. Decrypt reads the binary
 * source and writes it out as XML; encrypt reads XML and writes the binary file.
 */
package com.melritix.lanet.server.main;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeSerializer;
import com.melritix.commons.propnode.XmlPropNodeSerializer;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.machinekey.MachineKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RewriteServerConf {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) throws Exception {
        // Starts as failure and is set to 0 only after the chosen branch returns without throwing.
        int status = 1;
        try {
            if (args.length != 3) {
                showUsage();
                // The early return still passes through finally, so a wrong argument count exits
                // with status 1.
                return;
            }

            // Logging is configured only after the argument check, so usage errors go to
            // System.err alone.
            Log4jUtils.configureConsoleAppender();
            if (OsUtils.isLinuxOs()) {
                // Runs before either conversion obtains the MachineKey; on other systems this step
                // is skipped.
                LinuxUtils.setSystemPreferencesRoot();
            }

            final String command = args[0];
            final File source = new File(args[1]);
            final File dest = new File(args[2]);

            switch (command) {
                case "encrypt":
                    encryptServerConf(source, dest);
                    LOGGER.info("Encrypted to " + dest);
                    break;
                case "decrypt":
                    decryptServerConf(source, dest);
                    LOGGER.info("Decrypted to " + dest);
                    break;
                default:
                    showUsage();
            }
            status = 0;
        } catch (Exception e) {
            // Any failure, such as a missing or unreadable source, prints its stack trace and
            // leaves status at 1.
            e.printStackTrace();
        } finally {
            // This runs on every path; the exit status is 0 only when every step completed.
            System.exit(status);
        }
    }

    private static void decryptServerConf(File source, File dest) throws Exception {
        final MachineKey machineKey = MachineKey.getInstance();
        final PropNodeSerializer serializer = new XmlPropNodeSerializer(true);
        // The whole tree is read before dest is opened, so a failed read leaves any existing dest
        // file untouched.
        final PropNode root = AppPropNodeStore.readBinaryFile(machineKey, source);
        try (
                FileOutputStream fout = new FileOutputStream(dest);
                BufferedOutputStream bout = new BufferedOutputStream(fout);
        ) {
            // Try-with-resources closes bout before fout, flushing the buffered XML into dest.
            serializer.write(bout, root);
        }
    }

    private static void encryptServerConf(File source, File dest) throws Exception {
        final MachineKey machineKey = MachineKey.getInstance();
        final PropNodeSerializer serializer = new XmlPropNodeSerializer(true);

        final PropNode root;
        try (
                FileInputStream fin = new FileInputStream(source);
                BufferedInputStream bin = new BufferedInputStream(fin);
        ) {
            // The input streams are closed before the binary write starts, and are also closed if
            // read throws.
            root = serializer.read(bin);
        }

        AppPropNodeStore.writeBinaryFile(machineKey, root, dest);
    }

    private static void showUsage() {
        System.err.println(String.format("Usage: java %s [encrypt|decrypt] <source> <dest>", RewriteServerConf.class.getName()));
    }
}
