/*
 * Static helpers that show the client's modal Swing prompts and messages. Every file prompt goes
 * through createChooser, which limits a JFileChooser to one extension and opens it in a directory
 * looked up from ClientPreferences by the name of a DefaultDirectory constant. promptExport adds
 * an extension and overwrite loop for saving; promptLoad shows a single open dialog. The named
 * export, save and load methods only fix the title, directory key and file type. Message methods
 * wrap JOptionPane with fixed texts; the capability prompts add the exception's text and return
 * the button chosen.
 */
package com.melritix.lanet.client.ui.dialogs;

import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.ui.dialogs.SDFOverwriteConfirmDialog;
import com.melritix.lanet.commons.util.GenericFileFilter;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * The client's common prompts: file choosers for exports, imports and snapshots, and the messages
 * shown when the user lacks access. File prompts start in the directory the user set for that
 * kind of file in the preferences, and return null when the user cancels.
 */
public final class ClientDialogs {

    /**
     * Extensions are kept without the dot; promptExport adds the dot itself when it checks and
     * appends.
     */
    private static final String CSV_EXTENSION = "csv";
    private static final String CSV_DESCRIPTION = "CSV File (*.csv)";
    private static final String TEXT_EXTENSION = "txt";
    private static final String TEXT_DESCRIPTION = "Text File (*.txt)";
    private static final String XML_EXTENSION = "xml";
    private static final String XML_DESCRIPTION = "XML File (*.xml)";

    /**
     * Shared by the access messages and capability prompts; the IP SLA support, device limit and
     * DNS messages use their own titles.
     */
    private static final String ACCESS_DENIED_TITLE = "Access Denied";

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ClientDialogs() {
    }

    // ---- file prompts ----------------------------------------------------------------------

    /**
     * Asks where to save a file. The chooser starts in the directory preference named by
     * directoryKey, proposes defaultFileName when it is given, appends the extension when the
     * chosen name lacks it and asks before overwriting an existing file; answering no asks again.
     */
    public static File promptExport(ClientPreferences preferences, Component parent, String title,
            String directoryKey, String extension, String description, String defaultFileName) {
        // Read once before the chooser exists, because the same directory also anchors the
        // proposed file name.
        final File directory = preferences.getDirectoryPreference(directoryKey);
        final JFileChooser chooser = createChooser(title, directory, extension, description);
        if (defaultFileName != null) {
            // The default name is resolved against the preference directory, so the chooser opens
            // there with the name already in its field.
            chooser.setSelectedFile(new File(directory, defaultFileName));
        }

        // Each pass reshows the same chooser with its last selection. The loop returns a file once
        // it is new or overwrite is confirmed, and ends with null when the user cancels or closes
        // the dialog.
        while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // The absolute path is used so the rebuilt File keeps the chosen directory.
            final String path = file.getAbsolutePath();
            // With extension csv, "report" becomes "report.csv", and "report." becomes
            // "report.csv" rather than "report..csv".
            if (!path.endsWith("." + extension)) {
                file = new File(path.endsWith(".") ? path + extension : path + "." + extension);
            }
            // The existence check uses the name with the extension added, so the overwrite
            // question concerns the file that will be written; only OK counts as consent.
            if (!file.exists()
                    || SDFOverwriteConfirmDialog.showSDFOverwriteConfirmDialog(file.getName()) == SDFOverwriteConfirmDialog.OK_OPTION) {
                return file;
            }
        }
        return null;
    }

    /**
     * Asks for a file to open. The chooser starts in the directory preference named by
     * directoryKey and shows only files with the extension.
     */
    public static File promptLoad(ClientPreferences preferences, Component parent, String title,
            String directoryKey, String extension, String description) {
        // Unlike promptExport, the selection is returned as chosen, with no extension added and no
        // loop.
        final JFileChooser chooser = createChooser(title, preferences.getDirectoryPreference(directoryKey), extension,
                description);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile();
        }
        return null;
    }

    /**
     * Builds a chooser that offers just one file type, shared by save and open prompts.
     */
    private static JFileChooser createChooser(String title, File directory, String extension, String description) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);
        // With a null directory, JFileChooser falls back to its default directory.
        chooser.setCurrentDirectory(directory);
        final GenericFileFilter filter = new GenericFileFilter();
        filter.setExtension(extension);
        filter.setDescription(description);
        chooser.addChoosableFileFilter(filter);
        // Turning off the accept-all filter and then making the custom filter current leaves it as
        // the only choice, already selected when the dialog opens.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filter);
        return chooser;
    }

    /**
     * Shared by the report and statistics exports: CSV in the export directory, with no proposed
     * name.
     */
    private static File promptExportCsv(ClientPreferences preferences, Component parent, String title) {
        return promptExport(preferences, parent, title, DefaultDirectory.DIR_NAME_EXPORT.name(), CSV_EXTENSION,
                CSV_DESCRIPTION, null);
    }

    /**
     * This and the export methods that follow it differ only in their dialog title.
     */
    public static File promptExportAclStatisticsData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export ACL Statistics");
    }

    public static File promptExportAdjacencyData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Routing Adjacencies");
    }

    public static File promptExportForwardingTableData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Forwarding Table");
    }

    public static File promptExportIpSlaData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export IP SLA Data");
    }

    public static File promptExportLanReportData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export LAN Report");
    }

    public static File promptExportLegendData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Legend Data");
    }

    public static File promptExportNbarUnknownPorts(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Unknown Ports");
    }

    public static File promptExportQosReportData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export QoS Report");
    }

    public static File promptExportRouteMapStatisticsData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Route Map Statistics");
    }

    public static File promptExportRoutingReportData(ClientPreferences preferences, Component parent) {
        return promptExportCsv(preferences, parent, "Export Routing Report");
    }

    /** Alerts are saved as CSV in the alerts directory. */
    public static File promptSaveAlertsFile(ClientPreferences preferences, Component parent) {
        return promptExport(preferences, parent, "Save Alerts", DefaultDirectory.DIR_NAME_ALERTS.name(),
                CSV_EXTENSION, CSV_DESCRIPTION, null);
    }

    /**
     * Configuration exports use the export-config directory, while the matching loads read from
     * the separate DIR_LIVEACTION_CONFIG preference.
     */
    public static File promptExportToApplicationGroupFile(ClientPreferences preferences, Component parent) {
        return promptExport(preferences, parent, "Export Application Group Mappings",
                DefaultDirectory.DIR_LIVEACTION_EXPORT_CONFIG.name(), XML_EXTENSION, XML_DESCRIPTION, null);
    }

    /**
     * The blacklist and hosts-file exports both write plain text to the same directory; only the
     * title differs.
     */
    public static File promptExportToBlacklistFile(ClientPreferences preferences, Component parent) {
        return promptExport(preferences, parent, "Export IP Blacklist",
                DefaultDirectory.DIR_LIVEACTION_EXPORT_CONFIG.name(), TEXT_EXTENSION, TEXT_DESCRIPTION, null);
    }

    public static File promptExportToHostFile(ClientPreferences preferences, Component parent) {
        return promptExport(preferences, parent, "Export IP Mappings as Hosts File",
                DefaultDirectory.DIR_LIVEACTION_EXPORT_CONFIG.name(), TEXT_EXTENSION, TEXT_DESCRIPTION, null);
    }

    /**
     * Loads start in the config directory, not the export-config directory used when the same data
     * is exported.
     */
    public static File promptLoadApplicationGroupMappingFromFile(ClientPreferences preferences, Component parent) {
        return promptLoad(preferences, parent, "Load Application Group Mappings",
                DefaultDirectory.DIR_LIVEACTION_CONFIG.name(), XML_EXTENSION, XML_DESCRIPTION);
    }

    public static File promptLoadIpBlacklistMappingFromFile(ClientPreferences preferences, Component parent) {
        return promptLoad(preferences, parent, "Load IP Blacklist", DefaultDirectory.DIR_LIVEACTION_CONFIG.name(),
                TEXT_EXTENSION, TEXT_DESCRIPTION);
    }

    public static File promptLoadIpMappingFromFile(ClientPreferences preferences, Component parent) {
        return promptLoad(preferences, parent, "Load IP Mappings", DefaultDirectory.DIR_LIVEACTION_CONFIG.name(),
                TEXT_EXTENSION, TEXT_DESCRIPTION);
    }

    /**
     * Save and load of policies share the policy directory and XML type, so a saved policy is
     * offered again when loading.
     */
    public static File promptSavePolicySnapshot(ClientPreferences preferences, Component parent) {
        return promptExport(preferences, parent, "Save Policy", DefaultDirectory.DIR_NAME_POL.name(), XML_EXTENSION,
                XML_DESCRIPTION, null);
    }

    public static File promptLoadPolicySnapshot(ClientPreferences preferences, Component parent) {
        return promptLoad(preferences, parent, "Load Policy", DefaultDirectory.DIR_NAME_POL.name(), XML_EXTENSION,
                XML_DESCRIPTION);
    }

    /** The device's name (or address) is proposed as the file name. */
    public static File promptSaveRouterSnapshot(ClientPreferences preferences, Component parent, DeviceInfo deviceInfo) {
        // For a device shown as core1, the title ends in core1 and the field starts as core1.xml
        // in the snapshot directory.
        return promptExport(preferences, parent, "Save Device Snapshot - " + deviceInfo.getSystemNameOrAddress(),
                DefaultDirectory.DIR_NAME_SNAPSHOT.name(), XML_EXTENSION, XML_DESCRIPTION,
                deviceInfo.getSystemNameOrAddress() + "." + XML_EXTENSION);
    }

    public static File promptLoadRouterSnapshot(ClientPreferences preferences, Component parent, DeviceInfo deviceInfo) {
        // No proposed name here; the device only labels the title.
        return promptLoad(preferences, parent, "Load Device Snapshot - " + deviceInfo.getSystemNameOrAddress(),
                DefaultDirectory.DIR_NAME_SNAPSHOT.name(), XML_EXTENSION, XML_DESCRIPTION);
    }

    // ---- access and support messages -------------------------------------------------------

    public static void showUnauthorizedErrorDialog(Component parent) {
        // Refusals about one operation or one device use the error icon, while the messages about
        // some or all devices use the warning icon.
        JOptionPane.showMessageDialog(parent, "You are not authorized to perform this operation.",
                ACCESS_DENIED_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    public static void showUnauthorizedDeviceAccessErrorDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, "You are not authorized to configure this device.",
                ACCESS_DENIED_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    public static void showAllUnauthorizedDeviceAccessWarningDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, "You are not authorized to view any of the devices.",
                ACCESS_DENIED_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showMultipleUnauthorizedDeviceAccessWarningDialog(Component parent) {
        // The text reports the devices as already left out, so it fits calls made after the device
        // list has been filtered.
        JOptionPane.showMessageDialog(parent,
                "You are not authorized to access some of the devices. They have been left out.",
                ACCESS_DENIED_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showMultipleUnauthorizedDeviceAccessConfigureWarningDialog(Component parent) {
        JOptionPane.showMessageDialog(parent,
                "You are not authorized to configure some of the devices. They have been left out.",
                ACCESS_DENIED_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showAllUnauthorizedDeviceAccessIpSlaSystemTestWarningDialog(Component parent) {
        JOptionPane.showMessageDialog(parent,
                "You are not authorized to configure any of the IP SLA capable devices.",
                ACCESS_DENIED_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showMultipleUnauthorizedDeviceAccessIpSlaSystemTestWarningDialog(Component parent) {
        // The message spans two lines, split by the embedded line break.
        JOptionPane.showMessageDialog(parent,
                "You are not authorized to configure some of the devices in these IP SLA system tests.\n"
                        + "Those devices have been left out.",
                ACCESS_DENIED_TITLE, JOptionPane.WARNING_MESSAGE);
    }

    public static void showNoConfigurableDevicesIpSlaSystemTestWarningDialog(Component parent) {
        // It has its own title because it concerns device support, not permissions.
        JOptionPane.showMessageDialog(parent, "There are no devices that support IP SLA system tests.",
                "IP SLA System Tests", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * This is an error about the device's capability, titled "IP SLA" rather than as an access
     * message.
     */
    public static void showIpslaNotSupportedErrorDialog(Component parent) {
        JOptionPane.showMessageDialog(parent, "IP SLA is not supported on this device.", "IP SLA",
                JOptionPane.ERROR_MESSAGE);
    }

    public static void showMaxDevicesReachedWarningDialog(Component parent) {
        // The text names removing a device or upgrading the license as ways out; the dialog itself
        // offers only OK.
        JOptionPane.showMessageDialog(parent,
                "The maximum number of devices allowed by the license has been reached.\n"
                        + "Remove a device or upgrade the license to add more devices.",
                "Device Limit Reached", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Warns that resolving flow addresses to names sends DNS queries for every address shown.
     * Returns JOptionPane.OK_OPTION when the user goes ahead.
     */
    public static int showEnableDnsResolutionWarningDialog(Component parent) {
        // Returns the button index; closing the window gives JOptionPane.CLOSED_OPTION, which
        // counts as not going ahead unless compared with OK_OPTION.
        return JOptionPane.showConfirmDialog(parent,
                "With DNS resolution on, the server looks up a name for every IP address shown,\n"
                        + "which adds DNS traffic and can slow down flow views on large networks.\n"
                        + "Enable DNS resolution?",
                "Enable DNS Resolution", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    /** The exception's message names the capabilities that another user is holding. */
    public static void showCapabilityAccessNotAvailableErrorDialog(Component parent, AuthorizationException ae) {
        // When describe returns an empty string, the message ends with its line break and shows no
        // detail.
        JOptionPane.showMessageDialog(parent, "Access to this operation is currently not available.\n" + describe(ae),
                ACCESS_DENIED_TITLE, JOptionPane.ERROR_MESSAGE);
    }

    /** Returns JOptionPane.YES_OPTION when the user chooses to continue with read-only access. */
    public static int showCapabilityAccessNotAvailableContinuePrompt(Component parent, AuthorizationException ae) {
        // Closing the window returns CLOSED_OPTION rather than NO_OPTION, so only a YES_OPTION
        // result means continue.
        return JOptionPane.showConfirmDialog(parent,
                "Access to this operation is currently not available.\n" + describe(ae)
                        + "\nContinue with read-only access?",
                ACCESS_DENIED_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    /** Returns JOptionPane.YES_OPTION when the user chooses to continue with the access granted. */
    public static int showPartialCapabilityAccessNotAvailableContinuePrompt(Component parent, AuthorizationException ae) {
        // Same structure as the read-only prompt, but the wording limits the read-only part to the
        // settings that are not available.
        return JOptionPane.showConfirmDialog(parent,
                "Access to some of these settings is currently not available.\n" + describe(ae)
                        + "\nContinue? Those settings will be read-only.",
                ACCESS_DENIED_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
    }

    private static String describe(AuthorizationException ae) {
        // Null-safe, so a missing exception or one without a message leaves the detail line empty
        // instead of throwing.
        return (ae == null || ae.getMessage() == null) ? "" : ae.getMessage();
    }
}
