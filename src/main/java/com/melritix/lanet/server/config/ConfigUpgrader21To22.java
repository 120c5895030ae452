/*
 * Converts a server's stored data into a newer layout: a config tree in a binary file read and
 * written with a machine key, and a topology layout text file. The file entry points read their
 * input, pass it to the in-memory converters and write the result. The tree converter stamps the
 * current version onto a new root, copies whole sections through the copyChild helpers, and splits
 * each source user into four parallel user lists through the typed copy*Property helpers. Topology
 * layouts are upgraded by literal substitution of fully qualified class names. A Swing main method
 * and a dialog-driven method run the file conversions from a desktop.
 */
package com.melritix.lanet.server.config;

import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.server.machinekey.MachineKey;
import com.melritix.lanet.server.machinekey.MachineKeyUnavailableException;
import com.melritix.lanet.server.management.backup.ConfigBackupVersions;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigUpgrader21To22 {

    /**
     * Used only by main, to log look-and-feel failures without stopping the conversion.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name given to the root of the new tree that the file-based convertConfig builds before
     * filling it.
     */
    private static final String PROP_NODE_ROOT_NAME = "config";

    /**
     * Holds only static methods, so no instances are made.
     */
    private ConfigUpgrader21To22() {
    }

    /**
     * Runs read, convert, write in that order: the source is parsed with the machine key,
     * converted into a new empty root, and written back with the same key. The XML file is
     * optional and is not null-checked: passing null skips it.
     */
    public static void convertConfig(final MachineKey machineKey, final File sourceFile, final File destFile, final File destFileXml) throws PropNodeStoreException {
        if (machineKey == null) {
            throw new IllegalArgumentException("machineKey is null");
        }

        if (sourceFile == null) {
            throw new IllegalArgumentException("sourceFile is null");
        }

        if (destFile == null) {
            throw new IllegalArgumentException("destFile is null");
        }

        final PropNode source = AppPropNodeStore.readBinaryFile(machineKey, sourceFile);
        final PropNode dest = new PropNodeImpl(PROP_NODE_ROOT_NAME);
        convertConfig(source, dest);
        // The binary file is written before the XML copy, so if the XML write throws, the binary
        // destination has already been written.
        AppPropNodeStore.writeBinaryFile(machineKey, dest, destFile);

        if (destFileXml != null) {
            AppPropNodeStore.writeXmlFile(dest, destFileXml);
        }
    }

    /**
     * Reads the whole file into memory, rewrites class names through the String overload, and
     * writes the result to destFile. Source and destination may be different files.
     */
    public static void convertTopologyLayout(final File sourceFile, final File destFile) throws IOException {
        if (sourceFile == null) {
            throw new IllegalArgumentException("sourceFile is null");
        }

        if (destFile == null) {
            throw new IllegalArgumentException("destFile is null");
        }

        // The no-charset String constructor and getBytes() both use the platform default charset,
        // so decoding and encoding match on one machine.
        String source = new String(Files.readAllBytes(sourceFile.toPath()));
        source = convertTopologyLayout(source);
        Files.write(destFile.toPath(), source.getBytes());
    }

    public static String convertTopologyLayout(final String sourceLayout) {
        if (sourceLayout == null) {
            throw new IllegalArgumentException("sourceLayout is null");
        }

        // Each pair maps an old fully qualified class name to its new one, and they are applied in
        // list order. No new name contains an old one, so later pairs cannot undo earlier ones.
        List<Pair<String, String>> replacements = Arrays.asList(
                ImmutablePair.makePair("com.lanvoto.sdf.device.DeviceSerial",
                        "com.lanvoto.liveaction.common.domain.device.DeviceSerial"),
                ImmutablePair.makePair("com.lanvoto.sdf.device.InterfaceId",
                        "com.lanvoto.liveaction.common.domain.device.InterfaceId"),
                ImmutablePair.makePair("com.lanvoto.sdf.qosobject.Ipv4Address",
                        "com.lanvoto.liveaction.common.domain.ip.Ipv4Address"),
                ImmutablePair.makePair("com.lanvoto.sdf.qosobject.Ipv4Subnet",
                        "com.lanvoto.liveaction.common.domain.ip.Ipv4Subnet")
        );

        String result = sourceLayout;

        for (Pair<String, String> replacement : replacements) {
            // Pattern.quote makes the dots match only literal dots, and quoteReplacement keeps any
            // '$' or '\' in the new name literal. Matching is by substring, so a longer name that
            // starts with an old name is rewritten too, keeping its suffix.
            result = result.replaceAll(
                    Pattern.quote(replacement.getFirst()),
                    Matcher.quoteReplacement(replacement.getSecond()));
        }

        return result;
    }

    /**
     * Fills destRoot from sourceRoot in place. Sections read with copyChild are taken as present,
     * and copyChildIfExists skips a section the source lacks. The users section of the source
     * feeds four destination lists, users, storedAuthentication/users,
     * ldapAuthenticationProperties/users and login/users, each keyed by the same user node names.
     */
    public static void convertConfig(final PropNode sourceRoot, final PropNode destRoot) {
        if (sourceRoot == null) {
            throw new IllegalArgumentException("sourceRoot is null");
        }

        if (destRoot == null) {
            throw new IllegalArgumentException("destRoot is null");
        }

        // The version is taken from ConfigBackupVersions.CURRENT, not from the source, so the
        // output always carries the running version's name.
        destRoot.putString("version", ConfigBackupVersions.CURRENT.getVersionName());

        // devices
        copyChild(sourceRoot, destRoot, "devices");
        // connectionInfos is removed from the copied device nodes under destRoot, after the copy,
        // so it is absent from the output.
        for (PropNode deviceNode : destRoot.getChild("devices")) {
            deviceNode.removeChild("connectionInfos");
        }

        // groups
        copyChildIfExists(sourceRoot, destRoot, "groups");

        // Strips the collapse state and saved positions from every copied group and from each
        // device node inside it.
        for (PropNode groupNode : destRoot.getChild("groups")) {
            groupNode.removeProperty("isCollapsed");
            groupNode.removeProperty("collapsedX");
            groupNode.removeProperty("collapsedY");

            for  (PropNode deviceNode : groupNode) {
                deviceNode.removeProperty("collapsedX");
                deviceNode.removeProperty("collapsedY");
                deviceNode.removeProperty("originalY");
                deviceNode.removeProperty("originalX");
            }
        }

        // miscMibPolling
        copyChild(sourceRoot, destRoot, "miscMibPolling");

        // genericNetworkObjects
        copyChild(sourceRoot, destRoot, "genericNetworkObjects");

        // statusReportConfig
        copyChildIfExists(sourceRoot, destRoot, "statusReportConfig");

        // sampleBaseConfig
        copyChild(sourceRoot, destRoot, "sampleBaseConfig");

        // hdf5SampleBaseConfig
        copyChild(sourceRoot, destRoot, "hdf5SampleBaseConfig");

        // defaultCliConnectionSettings
        copyChildIfExists(sourceRoot, destRoot, "defaultCliConnectionSettings");

        // defaultSnmpConnectionSettings
        copyChildIfExists(sourceRoot, destRoot, "defaultSnmpConnectionSettings");

        // userConnectionSettings
        copyChild(sourceRoot, destRoot, "userConnectionSettings");

        // users
        final PropNode destUsersNode = destRoot.addOrReplaceChild("users");
        // First pass: keeps only the role and the access list, which is renamed from accessList to
        // deviceAccess.
        for (PropNode sourceUserNode : sourceRoot.getChild("users")) {
            final PropNode destUserNode = destUsersNode.addChild(sourceUserNode.getName());
            copyStringProperty(sourceUserNode, destUserNode, "role");
            copyChild(sourceUserNode, destUserNode, "accessList", "deviceAccess");
        }

        // The password store is rebuilt from two places: the global limits come from the source
        // authentication node, and the hashes come from the users in the second pass below.
        final PropNode destStoredAuthenticationNode = destRoot.addOrReplaceChild("storedAuthentication");
        final PropNode destPasswordConstraintsNode = destStoredAuthenticationNode.addChild("passwordConstraints");
        final PropNode destAuthUsersNode = destStoredAuthenticationNode.addChild("users");

        // This node is read both here and by the login section below, where it supplies the
        // attempt limits and periods.
        final PropNode sourceAuthenticationPropertiesNode = sourceRoot.getChild("authenicationProperties");
        // storedPasswords becomes maxStoredPreviousPasswords, raised to at least 0: a source value
        // of -3 is written as 0, and 5 stays 5.
        copyIntProperty(sourceAuthenticationPropertiesNode, destStoredAuthenticationNode, new MinIntTransformer(0), "storedPasswords", "maxStoredPreviousPasswords");
        copyIntProperty(sourceAuthenticationPropertiesNode, destPasswordConstraintsNode, "upperCase");
        copyIntProperty(sourceAuthenticationPropertiesNode, destPasswordConstraintsNode, "lowerCase");
        copyIntProperty(sourceAuthenticationPropertiesNode, destPasswordConstraintsNode,"numeric");
        copyIntProperty(sourceAuthenticationPropertiesNode, destPasswordConstraintsNode, "nonAlphaNumeric");
        copyIntProperty(sourceAuthenticationPropertiesNode, destPasswordConstraintsNode, "reqLength");

        // Second pass: each user's hash goes to storedAuthentication/users under the same name as
        // in the first pass.
        for (PropNode sourceUserNode : sourceRoot.getChild("users")) {
            final PropNode destUserNode = destAuthUsersNode.addChild(sourceUserNode.getName());
            copyStringProperty(sourceUserNode, destUserNode, "hashedPassword");

            // A zero lastPasswordChange is left out, so lastPasswordChangedTime exists only for
            // users with a recorded change.
            if (sourceUserNode.getLong("lastPasswordChange") != 0) {
                copyLongProperty(sourceUserNode, destUserNode, "lastPasswordChange", "lastPasswordChangedTime");
            }

            // The previous-password history starts empty for every user, since the source holds no
            // history to copy.
            destUserNode.addChild("previousHashedPasswords");
        }

        final PropNode destLdapAuthPropsNode = destRoot.addOrReplaceChild("ldapAuthenticationProperties");
        final PropNode sourceLdapAuthPropsNode = sourceRoot.getChild("ldapAuthProperties");

        // port is copied with the string accessor, so it stays a string property in the new tree.
        copyStringProperty(sourceLdapAuthPropsNode, destLdapAuthPropsNode, "serverString");
        copyStringProperty(sourceLdapAuthPropsNode, destLdapAuthPropsNode, "port");
        copyBooleanProperty(sourceLdapAuthPropsNode, destLdapAuthPropsNode, "useSLLorTSL");
        copyStringProperty(sourceLdapAuthPropsNode, destLdapAuthPropsNode, "baseDN");
        copyStringProperty(sourceLdapAuthPropsNode, destLdapAuthPropsNode, "mapUserTo");
        // baseDnList is created empty, so the new tree has the list even though the source has
        // none to copy.
        destLdapAuthPropsNode.addChild("baseDnList");

        final PropNode destLdapUsersNode = destLdapAuthPropsNode.addChild("users");
        // Third pass: an LDAP user node is created for every user, but customDn is copied only for
        // users whose source node has that string, so the others get an empty node.
        for (PropNode sourceUserNode : sourceRoot.getChild("users")) {
            final PropNode destUserNode = destLdapUsersNode.addChild(sourceUserNode.getName());
            if (sourceUserNode.hasString("customDn")) {
                copyStringProperty(sourceUserNode, destUserNode, "customDn");
            }
        }

        // login
        final PropNode destLoginNode = destRoot.addOrReplaceChild("login");
        copyIntProperty(sourceAuthenticationPropertiesNode, destLoginNode, "loginAttempts");
        copyBooleanProperty(sourceAuthenticationPropertiesNode, destLoginNode, "showResults");
        // failLoginRestrictionPeriod is written under the new name failedLoginRestrictionPeriod,
        // and the other periods keep their names.
        copyLongProperty(sourceAuthenticationPropertiesNode, destLoginNode, "failLoginRestrictionPeriod", "failedLoginRestrictionPeriod");
        copyLongProperty(sourceAuthenticationPropertiesNode, destLoginNode, "passwordRestrictionPeriod");
        copyLongProperty(sourceAuthenticationPropertiesNode, destLoginNode, "passwordLifetime");
        // The LDAP on/off switch moves from the LDAP node into the login node as
        // ldapAuthenticationEnabled.
        copyBooleanProperty(sourceLdapAuthPropsNode, destLoginNode, "useLDAP", "ldapAuthenticationEnabled");

        final PropNode destLoginUsersNode = destLoginNode.addChild("users");

        // Fourth pass: copies per-user login flags and timestamps, renaming lockout to lockedOut.
        for (PropNode sourceUserNode : sourceRoot.getChild("users")) {
            final PropNode destUserNode = destLoginUsersNode.addChild(sourceUserNode.getName());
            copyBooleanProperty(sourceUserNode, destUserNode, "activated");
            copyBooleanProperty(sourceUserNode, destUserNode, "shouldChangePassword");
            copyBooleanProperty(sourceUserNode, destUserNode, "lockout", "lockedOut");
            copyBooleanProperty(sourceUserNode, destUserNode, "lastLoginSuccessful");
            copyLongProperty(sourceUserNode, destUserNode, "lastLoginAttempt");
            copyLongProperty(sourceUserNode, destUserNode, "lastSuccessfulLogin");
            // The failed-attempt counter is reset to 0 and its list starts empty for each user,
            // whatever the source held.
            destUserNode.putInt("numberOfFailedLoginAttempts", 0);
            destUserNode.addChild("failedLoginAttempts");
        }
    }

    /**
     * Copies the named child only when the source has it, so optional sections do not reach
     * copyChild.
     */
    private static void copyChildIfExists(final PropNode source, final PropNode dest, final String childName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (childName == null) {
            throw new IllegalArgumentException("childName is null");
        }

        if (source.hasChild(childName)) {
            copyChild(source, dest, childName);
        }
    }

    private static void copyChild(final PropNode source, final PropNode dest, final String childName) {
        copyChild(source, dest, childName, childName);
    }

    /**
     * Replaces any existing child named newChildName on dest with a new one, then fills it from
     * the source child named childName. Because the child is replaced, a repeated call leaves one
     * child.
     */
    private static void copyChild(final PropNode source, final PropNode dest, final String childName, final String newChildName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (childName == null) {
            throw new IllegalArgumentException("childName is null");
        }

        if (newChildName == null) {
            throw new IllegalArgumentException("newChildName is null");
        }

        final PropNode devices = dest.addOrReplaceChild(newChildName);
        devices.copyFrom(source.getChild(childName));
    }

    /**
     * Copies a string property under the same name.
     */
    private static void copyStringProperty(final PropNode source, final PropNode dest, final String propertyName) {
        copyStringProperty(source, dest, propertyName, propertyName);
    }

    /**
     * Reads the string named propertyName from source and writes it to dest as newPropertyName.
     */
    private static void copyStringProperty(final PropNode source, final PropNode dest, final String propertyName, final String newPropertyName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName is null");
        }

        if (newPropertyName == null) {
            throw new IllegalArgumentException("newPropertyName is null");
        }

        dest.putString(newPropertyName, source.getString(propertyName));
    }

    private static void copyIntProperty(final PropNode source, final PropNode dest, final String propertyName) {
        // A null transformer means the value is written unchanged.
        copyIntProperty(source, dest, null, propertyName, propertyName);
    }

    private static void copyIntProperty(final PropNode source, final PropNode dest, final String propertyName, final String newPropertyName) {
        copyIntProperty(source, dest, null, propertyName, newPropertyName);
    }

    /**
     * Reads the int, optionally passes it through valueTransformer, and writes it under
     * newPropertyName. Only the clamping of storedPasswords passes a transformer.
     */
    private static void copyIntProperty(final PropNode source, final PropNode dest, final Function<Integer, Integer> valueTransformer, final String propertyName, final String newPropertyName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName is null");
        }

        if (newPropertyName == null) {
            throw new IllegalArgumentException("newPropertyName is null");
        }

        int value = source.getInt(propertyName);

        if (valueTransformer != null) {
            value = valueTransformer.apply(value);
        }

        dest.putInt(newPropertyName, value);
    }

    /**
     * Copies a long property under the same name.
     */
    private static void copyLongProperty(final PropNode source, final PropNode dest, final String propertyName) {
        copyLongProperty(source, dest, propertyName, propertyName);
    }

    private static void copyLongProperty(final PropNode source, final PropNode dest, final String propertyName, final String newPropertyName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName is null");
        }

        if (newPropertyName == null) {
            throw new IllegalArgumentException("newPropertyName is null");
        }

        dest.putLong(newPropertyName, source.getLong(propertyName));
    }

    /**
     * Copies a boolean property under the same name.
     */
    private static void copyBooleanProperty(final PropNode source, final PropNode dest, final String propertyName) {
        copyBooleanProperty(source, dest, propertyName, propertyName);
    }

    private static void copyBooleanProperty(final PropNode source, final PropNode dest, final String propertyName, final String newPropertyName) {
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }

        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }

        if (propertyName == null) {
            throw new IllegalArgumentException("propertyName is null");
        }

        if (newPropertyName == null) {
            throw new IllegalArgumentException("newPropertyName is null");
        }

        dest.putBoolean(newPropertyName, source.getBoolean(propertyName));
    }

    /**
     * Clamps a value from below: it returns minValue for anything smaller and the value unchanged
     * otherwise.
     */
    private static class MinIntTransformer implements Function<Integer, Integer> {

        private final int minValue;

        public MinIntTransformer(final int minValue) {
            this.minValue = minValue;
        }

        @Override
        public Integer apply(final Integer value) {
            // With minValue 0, an input of -1 returns 0, and inputs 0 and 7 are returned as given.
            return value >= this.minValue ? value : this.minValue;
        }
    }

    /**
     * Sets up console logging and a native look and feel, then converts one topology layout file
     * to a second file at fixed paths.
     */
    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();

        try {
            // The Mac branch sets a second look and feel over the system one, and any failure is
            // only logged, so the conversion below still runs.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            if (SystemInfo.isMacOSX()) {
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        } catch (final ClassNotFoundException cnfe) {
            LOGGER.error("ClassNotFoundException", cnfe);
        } catch (final InstantiationException ie) {
            LOGGER.error("InstantiationException", ie);
        } catch (final IllegalAccessException iae) {
            LOGGER.error("IllegalAccessException", iae);
        } catch (final UnsupportedLookAndFeelException ulfe) {
            LOGGER.error("UnsupportedLookAndFeelException", ulfe);
        }

        convertTopologyLayout(new File("c:\\dev\\sdf\\data\\2.1\\data\\SystemTopologyLayout.xml"), new File("c:\\dev\\sdf\\data\\2.1\\data\\SystemTopologyLayout22.xml"));
    }

    /**
     * Dialog-driven version of the file conversion. It asks for the source, then the destination,
     * confirms any overwrite, then converts. Cancelling or a failed check at any step returns
     * before anything is written.
     */
    private static void convertConfigInteractive(Window parent, File initialDir, boolean xml) throws PropNodeStoreException {
        // Choose source file
        final JFileChooser chooser = (initialDir != null) ? new JFileChooser(initialDir) : new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        // Both filters also accept directories so the user can browse into folders. They differ
        // only in the description shown for each dialog.
        FileFilter importFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".conf");
            }

            @Override
            public String getDescription() {
                return "LiveAction 2.1 conf file";
            }
        };

        FileFilter saveFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() || file.getName().endsWith(".conf");
            }

            @Override
            public String getDescription() {
                return "LiveAction 2.2 conf file";
            }
        };

        chooser.setDialogTitle("Choose Source File");
        chooser.setFileFilter(importFilter);

        if (chooser.showDialog(parent, "Import") != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final File sourceFile = chooser.getSelectedFile();
        // The file is checked as existing and readable before the second dialog opens, so a bad
        // source stops the flow early.
        if (!sourceFile.exists() || !sourceFile.canRead()) {
            final String title = "Can't Read File";
            final String message = "The selected file does not exist or cannot be read.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Choose dest file
        chooser.setDialogTitle("Choose Destination File");
        chooser.setFileFilter(saveFilter);
        // Suggests server.conf next to the source file as the destination name.
        chooser.setSelectedFile(new File(sourceFile.getParentFile(), "server.conf"));

        if (chooser.showDialog(null, "Save") != JFileChooser.APPROVE_OPTION) {
            return;
        }

        final File destFile = chooser.getSelectedFile();
        // An existing destination is rejected if not writable, and otherwise needs an explicit OK
        // to overwrite.
        if (destFile.exists()) {
            if (!destFile.canWrite()) {
                final String title = "Can't Write";
                final String message = "The selected file exists and cannot be overwritten.";
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }

            final String title = "File Exists";
            final String message = "The destination file exists.  Do you want to overwrite?";
            if (JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return;
            }
        }

        File destFileXml = null;
        if (xml) {
            // The XML copy sits beside the destination with ".xml" appended, so server.conf gives
            // server.conf.xml.
            destFileXml = new File(destFile.getParentFile(), destFile.getName() + ".xml");
            if (destFileXml.exists()) {
                final String title = "XML File Exists";
                final String message = "The XML destination file exists.  Do you want to overwrite?";
                if (JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                    return;
                }
            }
        }

        try {
            final MachineKey machineKey = MachineKey.getInstance();
            convertConfig(machineKey, sourceFile, destFile, destFileXml);
            final String title = "File Imported";
            final String message = "Import completed successfully.";
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
        } catch (MachineKeyUnavailableException mkue) {
            // A missing machine key is wrapped so callers handle only PropNodeStoreException.
            throw new PropNodeStoreException("", mkue);
        }
    }
}
