/*
 * Imports a connection bundle into a node data directory and exits 0 on success or 1 on failure.
 * main parses an optional DataDir option and an optional positional password, prepares the data
 * directory, then calls importConnectionFile. That method extracts analytics-node.conn from the
 * data directory into a temporary directory, using the password if one is given. It then extracts
 * the nested remoting.certs archive into the same place and checks four required remoting
 * properties. It merges the imported properties over any existing application.properties, stores
 * the certificates and key in the remoting key and trust stores, writes everything back and
 * deletes the temporary directory.
 */
package com.melritix.lanet.analyticsnode.main;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.Log4jPattern;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.PropertiesUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.management.backup.ZipUnArchiver;
import com.melritix.lanet.commons.management.backup.ZipUnArchiverImpl;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.management.backup.WinZipAesUnArchiver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import net.jcip.annotations.Immutable;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ImportAnalyticsNodeConnectionFile {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Relative default that ParsedOptions.getDataDir resolves against the work directory when no
     * DataDir option is given.
     */
    private static final File DEFAULT_DATA_DIR = new File("data");
    /**
     * Same name is used to declare the option in createOptions and to read its value in
     * parseOptions.
     */
    private static final String DATA_DIR_OPTION = "DataDir";
    /**
     * Built once at class initialisation and shared by the parser and the usage printer;
     * DATA_DIR_OPTION is a compile-time constant, so it is already set when createOptions runs
     * here.
     */
    private static final Options OPTIONS = createOptions();

    /**
     * The four keys that getRequiredProperty checks in the imported properties; if any is absent
     * the import fails before anything is written.
     */
    private static final String REMOTING_NODE_HOSTNAME_PROPERTY = "remoting.node.hostname";
    private static final String REMOTING_NODE_PORT_PROPERTY = "remoting.node.port";
    private static final String REMOTING_NODE_NAME_PROPERTY = "remoting.node.name";
    private static final String REMOTING_NODE_ID_PROPERTY = "remoting.node.id";

    // The passwords of the analytics node's stores, which its certificate manager opens them with.
    public static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";
    public static final String TRUSTSTORE_PASSWORD = "TRUSTSTORE_PASSWORD_PLACEHOLDER";

    /**
     * Runs the import from the command line; the outer finally always ends the process, with
     * status 0 only when importConnectionFile returned true.
     */
    public static void main(String... args) {
        // Console logging is set up first so that option parsing and every later step can log.
        Log4jUtils.configureConsoleAppender(Level.INFO, Log4jPattern.FULL);
        ParsedOptions options = null;
        boolean importSucceeded = false;
        try {
            try {
                // A parse error prints usage and the stack trace to stderr and exits with status 1
                // before any directory is touched.
                options = parseOptions(args);
            } catch (ParseException pe) {
                PrintWriter out = new PrintWriter(System.err);
                printUsage(out, String.format("java %s [<password>]", ImportAnalyticsNodeConnectionFile.class.getName()));
                out.flush();
                pe.printStackTrace();
                System.exit(1);
            }
            LoggingUtils.logLiveNxVersion(LOGGER);
            LoggingUtils.logJavaVersionInformation(LOGGER);
            LoggingUtils.logHeapSize(LOGGER);
            LOGGER.info("data dir: " + options.getDataDir());
            // Creates the data directory if it is missing; a path that is not a readable and
            // writable directory throws IOException, which the outer catch logs.
            initReadableWritableDir(options.getDataDir());
            File resourceDir = FileUtils.getWorkDir();
            LOGGER.info("resource dir: " + resourceDir);
            initReadableWritableDir(options.getDataDir());
            if (OsUtils.isLinuxOs()) {
                LinuxUtils.setSystemPreferencesRoot();
            }

            // resourceDir is only null-checked inside importConnectionFile; every file it reads or
            // writes is under the data directory or the temporary directory.
            importSucceeded = importConnectionFile(resourceDir, options.getDataDir(), options.getImportPassword());
        } catch (Throwable t) {
            // Any Throwable, including errors from directory setup, is logged here, and the
            // finally then exits with status 1 because importSucceeded is still false.
            LOGGER.error("", t);
        } finally {
            LOGGER.info("done");
            System.exit(importSucceeded ? 0 : 1);
        }
    }

    /**
     * Returns true only when every step from extraction to the last store write completes; any
     * Exception is logged and yields false instead of propagating.
     */
    public static boolean importConnectionFile(File resourceDir, File dataDir, String importPassword) {
        ValidationUtils.checkNull(resourceDir);
        ValidationUtils.checkNull(dataDir);
        boolean importStatus = false;

        // The bundle name is fixed, so the caller must place analytics-node.conn directly in the
        // data directory.
        File importFile = new File(dataDir, "analytics-node.conn");
        LOGGER.info("Importing from: " + importFile);
        // Holds every extracted file; the finally removes it whether the import succeeds or fails.
        File tempDir = FileUtils.makeTempDir();
        try {
            ZipUnArchiver unarchiver = createZipUnarchiver(importFile, importPassword, tempDir);
            unarchiver.unzip();

            // The nested certificates archive is opened without a password and unpacked into the
            // same temporary directory as the outer bundle.
            ZipUnArchiver unarchiver2 = createZipUnarchiver(new File(tempDir, "remoting.certs"), null, tempDir);
            unarchiver2.unzip();

            File importPropertiesFile = new File(tempDir, "application.properties");
            File nodeCertFile = new File(tempDir, "node.cert");
            File analyticsNodeCertFile = new File(tempDir, "analytics-node.cert");
            File analyticsNodePrivateKeyFile = new File(tempDir, "analytics-node.certx");
            File keyStoreFile = new File(dataDir, "remoting.keystore");
            File trustStoreFile = new File(dataDir, "remoting.truststore");

            Properties importProperties = PropertiesUtils.readProperties(importPropertiesFile);
            // Return values are discarded; these calls act only as presence checks and throw
            // MissingRequiredSettingsException, which the catch below turns into a false result.
            getRequiredProperty(importProperties, REMOTING_NODE_ID_PROPERTY);
            getRequiredProperty(importProperties, REMOTING_NODE_NAME_PROPERTY);
            getRequiredProperty(importProperties, REMOTING_NODE_HOSTNAME_PROPERTY);
            getRequiredProperty(importProperties, REMOTING_NODE_PORT_PROPERTY);

            File destPropertiesFile = new File(dataDir, "application.properties");
            // Imported keys overwrite keys of the same name and all other existing keys are kept;
            // for example, an existing file with remoting.node.port=1 and foo=x, merged with an
            // import of remoting.node.port=2, ends with remoting.node.port=2 and foo=x.
            Properties destProperties = destPropertiesFile.exists()
                    ? PropertiesUtils.readProperties(destPropertiesFile)
                    : new Properties();
            destProperties.putAll(importProperties);

            Certificate nodeCert = KeyStoreUtils.readCertificate(nodeCertFile);
            Certificate analyticsNodeCert = KeyStoreUtils.readCertificate(analyticsNodeCertFile);
            PrivateKey analyticsNodePrivateKey = KeyStoreUtils.readPrivateKey(analyticsNodePrivateKeyFile);
            char[] kspwrd = KEYSTORE_PASSWORD.toCharArray();
            char[] tspwrd = TRUSTSTORE_PASSWORD.toCharArray();
            // Each store is passed through ensureKeyStore before it is read, and the same password
            // is used to read and later write it.
            KeyStoreUtils.ensureKeyStore(keyStoreFile, kspwrd);
            KeyStoreUtils.ensureKeyStore(trustStoreFile, tspwrd);
            KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
            KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);

            // Under the alias analytics-node, the private key is stored with its certificate as a
            // one-element chain and protected by the keystore password; KeyStore.setKeyEntry
            // replaces any entry already under that alias, so a repeated import overwrites the
            // previous key.
            keyStore.setKeyEntry("analytics-node", analyticsNodePrivateKey, kspwrd,
                    new Certificate[]{ analyticsNodeCert });
            // Trusts the node certificate under the alias node, replacing any earlier certificate
            // with that alias.
            trustStore.setCertificateEntry("node", nodeCert);

            // Files are written only after extraction, property checks and every certificate and
            // key read have succeeded.
            PropertiesUtils.writeProperties(destProperties, destPropertiesFile);
            KeyStoreUtils.writeKeyStore(keyStore, keyStoreFile, kspwrd);
            KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
            LOGGER.info("IMPORT SUCCESSFUL");
            importStatus = true;
        } catch (Exception e) {
            LOGGER.error("IMPORT FAILED!", e);
        } finally {
            FileUtils.deleteRecursively(tempDir);
        }
        return importStatus;
    }

    /**
     * A null, empty or whitespace-only password such as three spaces selects the plain unarchiver;
     * any other value selects the password-taking one. The exclusion list is empty, so nothing in
     * the archive is skipped.
     */
    private static ZipUnArchiver createZipUnarchiver(File file, String password, File outputDir) throws IOException {
        ValidationUtils.checkNull(file);
        ValidationUtils.checkNull(outputDir);

        List<String> excludedPaths = new ArrayList<>();
        if (password == null || password.trim().isEmpty()) {
            return new ZipUnArchiverImpl(file, outputDir, excludedPaths);
        } else {
            return new WinZipAesUnArchiver(file, outputDir, excludedPaths, password);
        }
    }

    /**
     * An empty string counts as present; only a key with no entry at all throws.
     */
    private static String getRequiredProperty(Properties props, String name) throws MissingRequiredSettingsException {
        ValidationUtils.checkNull(props);
        ValidationUtils.checkNull(name);

        String value = props.getProperty(name);
        if (value == null) {
            throw new MissingRequiredSettingsException("missing property: " + name);
        }
        return value;
    }

    /**
     * Creates the directory with its parents when missing, then rejects a path that is a regular
     * file or lacks read or write permission.
     */
    private static void initReadableWritableDir(File dir) throws IOException {
        if (!dir.exists()) {
            if (!dir.mkdirs() || !dir.exists()) {
                throw new IOException(String.format("Failed to create directory: %s", dir));
            }
        }
        if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
            throw new IOException(String.format("Directory is not a readable/writable directory: %s", dir));
        }
    }

    /**
     * Accepts the DataDir option plus at most one positional argument, taken as the import
     * password. For example, "-DataDir /x secret" gives /x and secret, while "a b" throws
     * ParseException. The commons-cli exception is wrapped so that main catches a single type.
     */
    private static ParsedOptions parseOptions(String... args) throws ParseException {
        try {
            CommandLine commandLine = new BasicParser().parse(OPTIONS, args);
            String dataDirString = commandLine.getOptionValue(DATA_DIR_OPTION);
            File dataDir = (dataDirString != null) ? new File(dataDirString) : null;

            String[] remainingArgs = commandLine.getArgs();
            String importPassword = null;
            if (remainingArgs.length > 1) {
                throw new ParseException(String.format("invalid arguments: %s",
                        StringUtils.join(Arrays.asList(remainingArgs), " ")));
            } else if (remainingArgs.length > 0) {
                importPassword = remainingArgs[0];
            }
            return new ParsedOptions(dataDir, importPassword);
        } catch (org.apache.commons.cli.ParseException pe) {
            throw new ParseException(pe);
        }
    }

    private static void printUsage(PrintWriter out, String program) {
        HelpFormatter formatter = new HelpFormatter();
        // Prints the help at a width of 120 columns, with 5 columns of left padding and 5 before
        // each description.
        formatter.printHelp(out, 120, program, "", OPTIONS, 5, 5, "");
    }

    /**
     * OptionBuilder keeps its settings in static state until create consumes them, so these calls
     * must run in this order with nothing in between.
     */
    private static Options createOptions() {
        Options options = new Options();
        OptionBuilder.withDescription("the node data directory");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("directory");
        options.addOption(OptionBuilder.create(DATA_DIR_OPTION));
        return options;
    }

    /**
     * Holds the raw parsed values; the data directory is resolved only when getDataDir is called.
     */
    @Immutable
    private static class ParsedOptions {

        private final File dataDir;
        private final String importPassword;

        public ParsedOptions(File dataDir, String importPassword) {
            this.dataDir = dataDir;
            this.importPassword = importPassword;
        }

        public File getDataDir() {
            // Without the option the result is workDir/data; "-DataDir logs/x" becomes
            // workDir/logs/x, and an absolute path is returned unchanged.
            File dir = (dataDir != null ? dataDir : DEFAULT_DATA_DIR);
            if (!dir.isAbsolute()) {
                File baseDir = FileUtils.getWorkDir();
                dir = new File(baseDir, dir.getPath());
            }
            return dir;
        }

        /**
         * Null when no positional argument was given, which selects the unarchiver that takes no
         * password.
         */
        public String getImportPassword() {
            return importPassword;
        }
    }
}
