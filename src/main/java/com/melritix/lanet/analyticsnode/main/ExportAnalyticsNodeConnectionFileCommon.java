/*
 * Builds an analytics node connection file: a zip holding an application.properties with node
 * name, id, host and port, plus a nested zip of certificates. doExport parses the command line and
 * checks the data and config directories, then exportConnectionFile gathers identity from the
 * local entry in server.conf in server mode or from application properties in node mode.
 * generateAnalyticsNodeCertificate reads the remoting key, trust and archive stores in the data
 * dir, creating the analytics node key pair on first use and adding its certificate to the trust
 * store. An optional positional password turns the output into an AES-encrypted zip.
 */
package com.melritix.lanet.analyticsnode.main;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.security.cert.KeyStoreUtils;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.OsUtils;
import com.melritix.commons.util.PropertiesUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.service.MissingRequiredSettingsException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.util.LinuxUtils;
import com.melritix.lanet.server.config.AppPropNodeStore;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManagerImpl;
import com.melritix.lanet.server.log.LoggingUtils;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.management.backup.WinZipAesArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiver;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;
import com.melritix.lanet.server.node.NodeManagerImpl;

import de.idyl.crypto.zip.AesZipFileEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jcip.annotations.Immutable;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ExportAnalyticsNodeConnectionFileCommon {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Relative default; ParsedOptions.getDataDir resolves it against the work dir, while the
     * config default is already anchored there.
     */
    private static final File DEFAULT_DATA_DIR = new File("data");
    private static final File DEFAULT_CONFIG_DIR = new File(FileUtils.getWorkDir(), "config");

    private static final String DATA_DIR_OPTION = "DataDir";
    private static final String CONFIG_DIR_OPTION = "ConfigDir";

    /**
     * Built once at class load and shared by parseOptions and printUsage.
     */
    private static final Options OPTIONS = createOptions();

    private static final String REMOTING_SERVER_HOSTNAME_PROPERTY = "remoting.server.hostname";
    private static final String REMOTING_SERVER_PORT_PROPERTY = "remoting.server.port";

    private static final String REMOTING_NODE_HOSTNAME_PROPERTY = "remoting.node.hostname";
    private static final String REMOTING_NODE_PORT_PROPERTY = "remoting.node.port";
    private static final String REMOTING_NODE_NAME_PROPERTY = "remoting.node.name";
    private static final String REMOTING_NODE_ID_PROPERTY = "remoting.node.id";

    /**
     * All three stores sit in the data dir; the trust and archive stores may be written back
     * there.
     */
    private static final String KEYSTORE_FILENAME = "remoting.keystore";
    private static final String TRUSTSTORE_FILENAME = "remoting.truststore";
    private static final String ARCHIVE_KEYSTORE_FILENAME = "remotingarch.keystore";
    private static final String SERVER_ALIAS = "servercert";
    /**
     * Alias of the generated key pair in the archive store and of its certificate in the trust
     * store.
     */
    private static final String ANALYTICS_NODE_ALIAS = "analytics-node";

    /**
     * Output is always written directly inside the data dir under this name.
     */
    public static final String EXPORT_FILENAME = "analytics-node.conn";

    /**
     * Returns whatever exportConnectionFile returns, while directory problems are thrown. On a
     * command-line error it prints usage to standard error and ends the JVM with status 1, so the
     * code after the catch never runs with null options.
     */
    public static boolean doExport(boolean onServer, Class<?> mainClass, String... args) throws Exception {
        ParsedOptions options = null;
        try {
            options = parseOptions(args);
        } catch (ParseException pe) {
            PrintWriter out = new PrintWriter(System.err);
            printUsage(out, String.format("java %s [<password>]", mainClass.getName()));
            out.flush();
            System.exit(1);
        }

        LoggingUtils.logLiveNxVersion(LOGGER);
        LoggingUtils.logJavaVersionInformation(LOGGER);
        LoggingUtils.logHeapSize(LOGGER);

        final File resourceDir = FileUtils.getWorkDir();
        LOGGER.info("resource dir: " + resourceDir);

        LOGGER.info("data dir: " + options.getDataDir());
        // The data dir must be writable because the export file and any updated stores land there;
        // both directories are created when missing.
        initReadableWritableDir(options.getDataDir());

        LOGGER.info("config dir: " + options.getConfigDir());
        initReadableDir(options.getConfigDir());

        if (OsUtils.isLinuxOs()) {
            LinuxUtils.setSystemPreferencesRoot();
        }

        return exportConnectionFile(resourceDir, options.getDataDir(), options.getConfigDir(), options.getExportPassword(), onServer);
    }

    /**
     * Every failure is logged rather than thrown, and false is returned when no file was written.
     */
    private static boolean exportConnectionFile(File resourceDir, File dataDir, File configDir, String exportPassword, boolean onServer) {
        ValidationUtils.checkNull(resourceDir);
        ValidationUtils.checkNull(dataDir);

        try {
            // Initialises the application properties from the config and data dirs before the
            // required-property lookups below.
            ApplicationProperties.initialize(configDir, dataDir);

            String nodeName;
            NodeId nodeId;
            String serverOrNodeHostname;
            int serverOrNodePort;

            // Server mode takes id and name from server.conf and address from the remoting.server
            // keys; node mode takes all four values from the remoting.node keys, parsing the id as
            // a UUID.
            if (onServer) {
                ImmutablePair<NodeId, String> pair = getLocalNodeIdAndNameFromServerConf(dataDir);
                nodeName = pair.getSecond();
                nodeId = pair.getFirst();
                serverOrNodeHostname = ApplicationProperties.getRequiredProperty(REMOTING_SERVER_HOSTNAME_PROPERTY);

                if (!isValidIpAddress(serverOrNodeHostname)) {
                    throw new MissingRequiredSettingsException(String.format("Server IP setting is missing or invalid (%s). You should set this in your application.properties file.", REMOTING_SERVER_HOSTNAME_PROPERTY));
                }

                // A non-numeric port throws NumberFormatException, which the generic catch logs
                // with its stack trace.
                serverOrNodePort = Integer.parseInt(ApplicationProperties.getRequiredProperty(REMOTING_SERVER_PORT_PROPERTY));
            } else {
                nodeName = ApplicationProperties.getRequiredProperty(REMOTING_NODE_NAME_PROPERTY);
                // A malformed id makes UUID.fromString throw IllegalArgumentException, ending in
                // the generic catch.
                nodeId = new NodeId(UUID.fromString(ApplicationProperties.getRequiredProperty(REMOTING_NODE_ID_PROPERTY)));
                serverOrNodeHostname = ApplicationProperties.getRequiredProperty(REMOTING_NODE_HOSTNAME_PROPERTY);

                if (!isValidIpAddress(serverOrNodeHostname)) {
                    throw new MissingRequiredSettingsException(String.format("Node IP setting is missing or invalid (%s). You should set this in your application.properties file.", REMOTING_NODE_HOSTNAME_PROPERTY));
                }

                serverOrNodePort = Integer.parseInt(ApplicationProperties.getRequiredProperty(REMOTING_NODE_PORT_PROPERTY));
            }

            // Written under the remoting.node keys in both modes, so the file carries one key set
            // whichever mode produced it.
            Properties exportProperties = new Properties();
            exportProperties.put(REMOTING_NODE_NAME_PROPERTY, nodeName);
            exportProperties.put(REMOTING_NODE_ID_PROPERTY, nodeId.getUuid().toString());
            exportProperties.put(REMOTING_NODE_HOSTNAME_PROPERTY, serverOrNodeHostname);
            exportProperties.put(REMOTING_NODE_PORT_PROPERTY, String.valueOf(serverOrNodePort));

            // Runs before the export file is opened, so any store updates it makes remain even if
            // writing the archive later fails.
            byte[] remotingCerts = generateAnalyticsNodeCertificate(nodeId, dataDir, onServer);

            final File exportFile = new File(dataDir, EXPORT_FILENAME);

            // Closing the archiver completes the zip; a null or blank password yields a plain zip,
            // any other an AES-encrypted one.
            try (ZipArchiver archiver = createZipArchiver(exportFile, exportPassword)) {
                archiver.addStream(new ZipEntry("application.properties"), new ByteArrayInputStream(PropertiesUtils.writeToBytes(exportProperties)));
                archiver.addStream(new ZipEntry("remoting.certs"), new ByteArrayInputStream(remotingCerts));
            }

            LOGGER.info("Wrote analytics node connection file: " + exportFile);
            return true;
        } catch (MissingRequiredSettingsException mrse) {
            LOGGER.error("failed to export analytics node. " + mrse.getMessage());
        } catch (Exception e) {
            LOGGER.error("failed to export analytics node", e);
        }
        return false;
    }

    /**
     * Returns the first node flagged local as an (id, name) pair. The not-found exception is
     * thrown inside the try, so it is rewrapped too, and every failure surfaces as the same read
     * error with its cause attached.
     */
    private static ImmutablePair<NodeId, String> getLocalNodeIdAndNameFromServerConf(File dataDir) throws Exception {
        ValidationUtils.checkNull(dataDir);

        try {
            File serverConfFile = new File(dataDir, "server.conf");
            PropNode root = AppPropNodeStore.readFile(MachineKey.getInstance(), serverConfFile, null);
            NodeManagerImpl.Config config = NodeManagerImpl.readConfig(root);

            for (NodeManagerImpl.NodeConfig nodeConfig : config.getNodeConfigs()) {
                if (nodeConfig.isLocal()) {
                    return new ImmutablePair<>(nodeConfig.getNodeId(), nodeConfig.getName());
                }
            }

            throw new Exception("local node entry not found in server.conf");
        } catch (Exception e) {
            throw new Exception("failed to read node id and name from server.conf", e);
        }
    }

    private static ZipArchiver createZipArchiver(File file, String password) throws IOException {
        ValidationUtils.checkNull(file);

        // The password is tested trimmed but passed on untrimmed, so a lone space gives a plain
        // zip while " pw " keeps its spaces as the key.
        if (password == null || password.trim().isEmpty()) {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

            return new ZipArchiverImpl(zipOutputStream);
        } else {
            AesZipFileEncrypter encrypter = new AesZipFileEncrypter(file);

            return new WinZipAesArchiver(encrypter, password);
        }
    }

    /**
     * Returns an in-memory zip holding the server or node certificate, the analytics node
     * certificate and its private key. In node mode with node id X, the passwords come from
     * RemotingCertNodeManagerImpl and the node certificate is looked up under alias X; in server
     * mode the server manager's passwords and alias servercert are used.
     */
    private static byte[] generateAnalyticsNodeCertificate(NodeId nodeId, File dataDir, boolean onServer) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkNull(dataDir);

        File keyStoreFile = new File(dataDir, KEYSTORE_FILENAME);
        File keyStoreArchiveFile = new File(dataDir, ARCHIVE_KEYSTORE_FILENAME);
        File trustStoreFile = new File(dataDir, TRUSTSTORE_FILENAME);

        char[] kspwrd;
        char[] tspwrd;
        char[] ksarchpwrd;
        // The stores were written by the server's or the node's certificate manager.
        if (onServer) {
            kspwrd = RemotingCertServerManagerImpl.KEYSTORE_PASSWORD.toCharArray();
            tspwrd = RemotingCertServerManagerImpl.TRUSTSTORE_PASSWORD.toCharArray();
            ksarchpwrd = RemotingCertServerManagerImpl.ARCHIVE_KEYSTORE_PASSWORD.toCharArray();
        } else {
            kspwrd = RemotingCertNodeManagerImpl.KEYSTORE_PASSWORD.toCharArray();
            tspwrd = RemotingCertNodeManagerImpl.TRUSTSTORE_PASSWORD.toCharArray();
            ksarchpwrd = RemotingCertNodeManagerImpl.ARCHIVE_KEYSTORE_PASSWORD.toCharArray();
        }

        KeyStore keyStore = KeyStoreUtils.readKeyStore(keyStoreFile, kspwrd);
        KeyStore trustStore = KeyStoreUtils.readKeyStore(trustStoreFile, tspwrd);
        KeyStore keyStoreArchive = KeyStoreUtils.readKeyStore(keyStoreArchiveFile, ksarchpwrd);

        // The key pair is generated only when the archive store lacks it, then saved, so later
        // exports reuse the same key and certificate; 36500 days is roughly a hundred years of
        // validity.
        if (!keyStoreArchive.containsAlias(ANALYTICS_NODE_ALIAS)) {
            final int validityDays = 36500;

            KeyStoreUtils.genKeyPair(keyStoreArchive, ANALYTICS_NODE_ALIAS, "CN=Example Corp., O=Example Corp., L=Springfield, ST=Example State, C=US", ksarchpwrd, 2048, validityDays);
            KeyStoreUtils.writeKeyStore(keyStoreArchive, keyStoreArchiveFile, ksarchpwrd);
        }

        String nodeOrServerAlias = onServer ? SERVER_ALIAS : nodeId.getUuid().toString();

        Certificate nodeOrServerCert = keyStore.getCertificate(nodeOrServerAlias);
        Certificate analyticsNodeCert = keyStoreArchive.getCertificate(ANALYTICS_NODE_ALIAS);
        PrivateKey analyticsNodePrivateKey = (PrivateKey) keyStoreArchive.getKey(ANALYTICS_NODE_ALIAS, ksarchpwrd);

        // Adds the analytics node certificate to the trust store, or replaces a different one
        // under that alias; the file is rewritten only on such a change.
        if (!trustStore.containsAlias(ANALYTICS_NODE_ALIAS) || !trustStore.getCertificate(ANALYTICS_NODE_ALIAS).equals(analyticsNodeCert)) {
            trustStore.setCertificateEntry(ANALYTICS_NODE_ALIAS, analyticsNodeCert);
            KeyStoreUtils.writeKeyStore(trustStore, trustStoreFile, tspwrd);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Resources close in reverse order, archiver then stream, which finishes the zip before
        // toByteArray below; reading the bytes inside this block would give an incomplete archive.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(baos); ZipArchiver archiver = new ZipArchiverImpl(zipOutputStream)) {
            archiver.addStream(new ZipEntry("node.cert"), new ByteArrayInputStream(KeyStoreUtils.writeToBytes(nodeOrServerCert)));
            archiver.addStream(new ZipEntry("analytics-node.cert"), new ByteArrayInputStream(KeyStoreUtils.writeToBytes(analyticsNodeCert)));
            archiver.addStream(new ZipEntry("analytics-node.certx"), new ByteArrayInputStream(KeyStoreUtils.writeToBytes(analyticsNodePrivateKey)));
        }

        return baos.toByteArray();
    }

    private static boolean isValidIpAddress(String ipAddress) {
        return ipAddress != null && Ipv4Address.checkIsFormatted(ipAddress) && !ipAddress.trim().equals("0.0.0.0");
    }

    private static void initReadableWritableDir(File dir) throws IOException {
        // If mkdirs returns false yet the directory now exists, for example because another
        // process created it meanwhile, no error is raised.
        if (!dir.exists() && (!dir.mkdirs() || !dir.exists())) {
            throw new IOException(String.format("Failed to create directory: %s", dir));
        }

        // Also rejects a plain file sitting at this path.
        if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
            throw new IOException(String.format("Directory is not a readable/writable directory: %s", dir));
        }
    }

    private static void initReadableDir(File dir) throws IOException {
        if (!dir.exists() && (!dir.mkdirs() || !dir.exists())) {
            throw new IOException(String.format("Failed to create directory: %s", dir));
        }

        // Only readability is required because the config dir is read, not written, by this
        // export.
        if (!dir.isDirectory() || !dir.canRead()) {
            throw new IOException(String.format("Directory is not a readable directory: %s", dir));
        }
    }

    /**
     * Accepts -DataDir and -ConfigDir, each with one value, and at most one positional argument,
     * the export password. For example "-DataDir d secret" gives data dir d, no config dir and
     * password secret, while "a b" fails listing both. Commons CLI parse errors are rewrapped in
     * the project's ParseException.
     */
    private static ParsedOptions parseOptions(String... args) throws ParseException {
        try {
            CommandLineParser parser = new BasicParser();
            CommandLine commandLine = parser.parse(OPTIONS, args);

            String dataDirString = commandLine.getOptionValue(DATA_DIR_OPTION);
            String configDirString = commandLine.getOptionValue(CONFIG_DIR_OPTION);

            // Null means the option was absent, and ParsedOptions then substitutes the defaults.
            File dataDir = dataDirString != null ? new File(dataDirString) : null;
            File configDir = configDirString != null ? new File(configDirString) : null;

            String[] remainingArgs = commandLine.getArgs();

            String exportPassword = null;
            if (remainingArgs.length > 1) {
                throw new ParseException(String.format("invalid arguments: %s", StringUtils.join(Arrays.asList(remainingArgs), " ")));
            } else if (remainingArgs.length > 0) {
                exportPassword = remainingArgs[0];
            }

            return new ParsedOptions(dataDir, configDir, exportPassword);

        } catch (org.apache.commons.cli.ParseException pe) {
            throw new ParseException(pe);
        }
    }

    private static void printUsage(PrintWriter out, String program) {
        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp(out,
                120,                             // width
                program,                         // command
                "",                           // header
                OPTIONS,                      // options
                5,                               // left padding
                5,                               // desc padding
                ""                         // footer
        );
    }

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so each
     * block's calls must stay together directly before its create().
     */
    private static Options createOptions() {
        Options options = new Options();

        {
            OptionBuilder.withDescription("the node data directory");
            OptionBuilder.hasArg();
            OptionBuilder.withArgName("directory");

            options.addOption(OptionBuilder.create(DATA_DIR_OPTION));
        }

        {
            OptionBuilder.withDescription("the node config directory");
            OptionBuilder.hasArg();
            OptionBuilder.withArgName("directory");

            options.addOption(OptionBuilder.create(CONFIG_DIR_OPTION));
        }

        return options;
    }

    @Immutable
    private static class ParsedOptions {
        private final File dataDir;
        private final File configDir;
        private final String exportPassword;

        public ParsedOptions(File dataDir, File configDir, String exportPassword) {
            this.dataDir = dataDir;
            this.configDir = configDir;
            this.exportPassword = exportPassword;
        }

        /**
         * A relative path, the default included, is resolved against the work dir; for example
         * "nodes/a" with work dir /opt/app becomes /opt/app/nodes/a.
         */
        public File getDataDir() {
            File dir = dataDir != null ? dataDir : DEFAULT_DATA_DIR;
            if (!dir.isAbsolute()) {
                File baseDir = FileUtils.getWorkDir();
                dir = new File(baseDir, dir.getPath());
            }

            return dir;
        }

        /**
         * Returned as given, so a relative config dir stays relative to the JVM's current
         * directory.
         */
        public File getConfigDir() {
            return configDir != null ? configDir : DEFAULT_CONFIG_DIR;
        }

        /**
         * Null when no positional argument was given, which selects a plain zip.
         */
        public String getExportPassword() {
            return exportPassword;
        }
    }
}
