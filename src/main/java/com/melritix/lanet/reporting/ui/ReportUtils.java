/*
 * Helpers for producing HTML reports: picking an output folder through Swing dialogs, writing the
 * report text to a file, copying the CSS, JavaScript and image files it links to from the
 * classpath, and opening it in a browser. Other helpers format dates and times, set up chart
 * range-axis tick units, check a presentation mode, warn about cluster nodes that are not running,
 * and assemble interface metadata responses. Folder dialogs signal cancellation with an empty
 * File, which isValidDir detects. getFolder also records chosen folders in a static recent list
 * shared by every call.
 */
package com.melritix.lanet.reporting.ui;

import com.jidesoft.swing.FolderChooser;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartPanelUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.InterfaceHelperUtils;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.util.DirectoryFilter;
import com.melritix.lanet.reporting.model.ResourceStub;
import com.melritix.lanet.server.rest.InterfaceCapacityUtils;
import com.melritix.lanet.server.rest.reports.MetaDataField;
import com.melritix.lanet.server.rest.reports.MetadataResponseType;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InterfaceResource;
import com.melritix.lanet.server.rest.resources.InterfaceResourceFactory;
import com.melritix.lanet.server.rest.responses.MetaDataResponse;
import com.melritix.lanet.server.rest.responses.reporting.ReportGenericMetadataResponse;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;

public class ReportUtils {
    public static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the absolute paths of folders chosen through getFolder. The list is static, so it
     * persists and grows for the life of the class, and it is handed to every FolderChooser as its
     * recent list.
     */
    private static final List<String> RECENT_FOLDERS = new ArrayList<String>();
    /**
     * Shown when an interface has no description or no service provider.
     */
    private static final String NOT_APPLICABLE = "N/A";

    /**
     * Serves both as the subfolder name under the output directory and as a segment of the
     * classpath resource path.
     */
    public static final String CSS_FOLDER = "css";
    public static final String JS_FOLDER = "js";
    public static final String RESOURCES_FOLDER = "resources";
    public static final String DEFAULT_REPORT_DIR = "report";
    public static final String CHOOSER_TITLE = "Choose Report Location";

    private ReportUtils() {
    }

    /**
     * Same as the four-argument version, but with a throwaway recent list, so the chosen folder's
     * name is not kept anywhere.
     */
    public static File browseForDirectory(final Component parentComponent, final File defaultPath,
                                          final String title) {
        return browseForDirectory(parentComponent, defaultPath, title, new ArrayList<>());
    }

    /**
     * Opens a directories-only chooser that starts at defaultPath and returns the approved folder,
     * or an empty File on cancel or close. Only the approved folder's name, not its full path, is
     * appended to recentList. defaultPath must not be null, since its path is read.
     */
    public static File browseForDirectory(final Component parentComponent, final File defaultPath,
                                          final String title, final List<String> recentList) {
        final JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle(title);

        File selectedFile = defaultPath;
        // An empty default path is passed to setCurrentDirectory as it is; any other path is first
        // turned into a File by the chooser's file system view.
        if (defaultPath.getPath().length() > 0) {
            selectedFile = chooser.getFileSystemView().createFileObject(defaultPath.getPath());
        }

        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setCurrentDirectory(selectedFile);

        chooser.setFileFilter(new DirectoryFilter());
        final int response = chooser.showOpenDialog(parentComponent);
        if (response == JFileChooser.APPROVE_OPTION) {
            selectedFile = chooser.getSelectedFile();
            recentList.add(selectedFile.getName());
            return selectedFile;
        } else {
            // This empty File is the cancel marker that isValidDir checks for.
            return new File("");
        }
    }

    /**
     * Returns false only for a File equal to new File(""), the value the folder dialogs return on
     * cancel. A null argument and folders that do not exist both return true.
     */
    public static boolean isValidDir(final File file) {
        if (new File("").equals(file)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the folder that the report will be written to.
     *
     * @param preferences  Used to get the default report output location.
     * @param parentWindow Used for the folder chooser dialog's parent window.
     * @param title        Title of the folder chooser dialog box.
     * @param reportFileName The file name of the report that the folder will be chosen for
     * @return The folder that the report will be written to
     */
    public static File getFolder(final ClientPreferences preferences, final Component parentWindow,
                                 final String title, final String reportFileName) {
        // The dialog starts in the directory saved as the report directory preference.
        final File dir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_REPORT.name());

        final FolderChooser chooser = new FolderChooser();
        chooser.setCurrentDirectory(dir);
        chooser.setFileHidingEnabled(true);
        chooser.setDialogTitle(title);
        // Passing the shared static list lets the chooser offer folders picked in earlier calls.
        chooser.setRecentList(RECENT_FOLDERS);
        chooser.setApproveButtonText("Select");

        File selectedDir = new File("");

        // Loops until the user cancels the chooser, picks a folder that has no file named
        // reportFileName, or agrees to overwrite. For example, choosing a folder that already
        // holds the report and then pressing Cancel in the prompt brings the chooser back.
        while (true) {
            int result = chooser.showOpenDialog(parentWindow);
            if (result != JFileChooser.APPROVE_OPTION) {
                selectedDir = new File("");
                break;
            }
            selectedDir = chooser.getSelectedFile();

            if (!new File(selectedDir, reportFileName).exists()) {
                break;
            }

            // The prompt is given a null parent, so it is not placed relative to parentWindow.
            int overwriteReport = JOptionPane.showConfirmDialog(null, "Report already exists", "Overwrite Report?",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);

            // In Swing the OK result has the same value as YES_OPTION, so pressing OK accepts the
            // folder; pressing Cancel or closing the prompt goes round the loop again.
            if (overwriteReport == JOptionPane.YES_OPTION) {
                break;
            }
        }

        // Only a folder that exists is remembered. A cancelled choice yields the empty File, which
        // never exists, so nothing is added.
        if (selectedDir.exists()) {
            if (!RECENT_FOLDERS.contains(selectedDir.getPath())) {
                RECENT_FOLDERS.add(selectedDir.getAbsolutePath());
            }
        }

        return selectedDir;
    }

    /**
     * Classpath resource names always use a forward slash whatever the host system, so resource
     * paths are built with this and not with getFileSeparator.
     */
    public static String getJarFileSeparator() {
        return "/";
    }

    /**
     * Returns the host file-system separator, such as a backslash on Windows.
     */
    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }

    /**
     * Writes report to a file named reportName inside reportLocation, replacing any existing file,
     * and returns that File. The writer uses the platform default charset. If reportLocation is
     * null, the name is resolved against the working directory. A write failure propagates as an
     * IOException after the writer is closed.
     */
    public static File writeReportToWindowsFile(final String report, final String reportName, final File reportLocation) throws IOException {

        ValidationUtils.checkNull(report);
        ValidationUtils.checkNull(reportName);

        // Report is written to reportLocation with the given file name
        final File reportFile = new File(reportLocation, reportName);

        // Creates a FileWriter
        final FileWriter writer = new FileWriter(reportFile);

        // Writes the content to the file
        try {
            writer.write(report);
        } finally {
            writer.close();
        }

        // Return file
        return reportFile;
    }

    /**
     * Replaces each character in the list below with a period so the string can be used as a
     * Windows file name; for example "Q1/Q2: WAN?" becomes "Q1.Q2. WAN.". A period is not in the
     * list, so a replacement never creates another character to replace.
     */
    public static final String replaceWindowsIllegalChars(final String string) {
        ValidationUtils.checkNull(string);
        String returnString = string;
        final char[] illegalCharacters = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};

        for (char illegalChar : illegalCharacters) {
            final String illegalString = "" + illegalChar;
            // Testing the original string is enough, because earlier replacements only insert
            // periods.
            if (string.contains(illegalString)) {
                returnString = returnString.replace(illegalString, ".");
            }
        }
        return returnString;
    }

    /**
     * Failures are only logged, and the caller is not told whether the browser opened.
     */
    public static void openReportInBrowser(final File file) {
        ValidationUtils.checkNull(file);
        // Checks if the specified file exists
        if (file.exists()) {
            // Opens the file in the users default browser
            try {
                UiUtils.openFileInBrowser(file);
            } catch (final IOException e) {
                LOGGER.error("Unable to get browser", e);
            }
        } else {
            LOGGER.error(file.getName() + " does not exist.");
        }
    }

    /**
     * Copies the CSS, JavaScript and image files the report pages need into css, js, js/plugins
     * and images under outputDir. The first copy that fails throws and stops the rest.
     */
    public static void copyReportResources(final File outputDir) throws IOException {
        ValidationUtils.checkNull(outputDir);
        copyCssDir(outputDir);

        copyJavascriptDir(outputDir);

        copyImagesDir(outputDir);
    }

    /**
     * Deletes resourceDir and everything under it; a folder that does not exist is left alone.
     */
    public static void cleanUpDirectory(final File resourceDir) {
        ValidationUtils.checkNull(resourceDir);
        if (resourceDir.exists()) {
            FileUtils.deleteRecursively(resourceDir);
        }
    }

    /**
     * Copies each listed file from the classpath folder resources/css to outputDir/css.
     * copyResource creates the folder if it is missing.
     */
    public static void copyCssDir(final File outputDir) throws IOException {
        ValidationUtils.checkNull(outputDir);

        // Path to specified css directory
        final File destFolder = new File(outputDir, CSS_FOLDER);
        final String resource = RESOURCES_FOLDER + getJarFileSeparator() + CSS_FOLDER;

        // Copies the css resources to destFolder
        copyResource(destFolder, resource, "grid.css");
        copyResource(destFolder, resource, "ie.css");
        copyResource(destFolder, resource, "ie6.css");
        copyResource(destFolder, resource, "layout.css");
        copyResource(destFolder, resource, "nav.css");
        copyResource(destFolder, resource, "reset.css");
        copyResource(destFolder, resource, "styles.css");
        copyResource(destFolder, resource, "text.css");
        copyResource(destFolder, resource, "print.css");
    }

    /**
     * Copies each listed image from resources/images on the classpath to outputDir/images.
     */
    public static void copyImagesDir(final File outputDir) throws IOException {
        ValidationUtils.checkNull(outputDir);
        // Path to specified images directory
        final File destFolder = new File(outputDir, "images");
        final String resource = RESOURCES_FOLDER + getJarFileSeparator() + "images";

        // Copies the image resources to destFolder
        copyResource(destFolder, resource, "apn_background.png");
        copyResource(destFolder, resource, "apn_header.png");
        copyResource(destFolder, resource, "apn_menubackground.png");
        copyResource(destFolder, resource, "la_logo.gif");
    }

    /**
     * Copies the script files into outputDir/js and the plugin scripts into outputDir/js/plugins,
     * each from the matching folder under resources on the classpath.
     */
    public static void copyJavascriptDir(final File outputDir) throws IOException {
        ValidationUtils.checkNull(outputDir);
        // Path to specified js directory
        File destFolder = new File(outputDir, "js");
        String resource = RESOURCES_FOLDER + getJarFileSeparator() + JS_FOLDER;

        // Copies the js resources to destFolder
        copyResource(destFolder, resource, "jquery-1.3.2.min.js");
        copyResource(destFolder, resource, "jquery-fluid16.js");
        copyResource(destFolder, resource, "jquery-ui.js");

        // Path to specified js/plugins directory
        String pluginDir = getJarFileSeparator() + "plugins";
        // pluginDir begins with a forward slash, which gives js/plugins under outputDir;
        // java.io.File accepts a forward slash as a separator on Windows too.
        destFolder = new File(outputDir, JS_FOLDER + pluginDir);
        resource = RESOURCES_FOLDER + getJarFileSeparator() + JS_FOLDER + pluginDir;

        // Copies the js/plugins resources to destFolder
        copyResource(destFolder, resource, "jquery.floatheader.js");
        copyResource(destFolder, resource, "table-ui.js");
    }

    /**
     * Creates outputDir if needed, then copies the classpath resource location/fileName to
     * outputDir/fileName. The name has no leading slash, so Class.getResourceAsStream resolves it
     * relative to the package of ResourceStub. The stream is closed whether or not the copy
     * succeeds.
     */
    public static void copyResource(final File outputDir,
                                    final String location, final String fileName) throws IOException {
        ValidationUtils.checkNull(outputDir);

        outputDir.mkdirs();
        final File newFile = new File(outputDir, fileName);

        try (InputStream stream = ResourceStub.class.getResourceAsStream(location + getJarFileSeparator() + fileName)) {
            FileUtils.copyFile(stream, newFile);
        }
    }

    /**
     * @param time in milliseconds that is sent to the string
     */
    public static String createDate(final long time) {
        // Uses the default locale and time zone with the locale's full date style, which includes
        // the weekday and month name.
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        return dateFormat.format(new Date(time));
    }

    /**
     * @param time in milliseconds that is sent to the string
     */
    public static String createShortDate(final long time) {
        // Uses the default locale's short date style, which is usually all digits.
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return dateFormat.format(new Date(time));
    }

    /**
     * @param time in milliseconds that is sent to the string
     */
    public static String createTime(final long time) {
        final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Appends the short name of the default time zone in effect at that time, e.g. "3:30 PM
        // PDT" during daylight time.
        return dateFormat.format(new Date(time)) + " " + dateFormat.getTimeZone().getDisplayName(dateFormat.getTimeZone().inDaylightTime(new Date(time)), TimeZone.SHORT);
    }

    /**
     * @param time in milliseconds that is sent to the string
     */
    public static String createShortTime(final long time) {
        // Gives the same short time as createTime but without the time zone name.
        final DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        return dateFormat.format(new Date(time));
    }

    /**
     * Builds one WARNING advisory, keyed by node id, for each node that is failed, stopped,
     * stopping or starting; nodes in any other state add nothing. The message uses the state's
     * display name in lower case, so a STOPPED node whose display name is "Stopped" yields "Node
     * is stopped and was not queried for result". A null nodeManager gives an empty list.
     */
    public static List<ReportAdvisory> generatePrequeryReportAdvisories(final NodeManager nodeManager) {
        List<ReportAdvisory> advisories = new ArrayList<>();

        if (nodeManager != null) {
            for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {
                String messageString = null;
                NodeState state = nodeInfo.getState();
                switch (state) {
                    case FAILED:
                        messageString = "Node has " + nodeInfo.getStateDisplayName().toLowerCase();
                        break;
                    case STOPPED:
                        messageString = "Node is " + nodeInfo.getStateDisplayName().toLowerCase();
                        break;
                    case STOPPING:
                        messageString = "Node is " + nodeInfo.getStateDisplayName().toLowerCase();
                        break;
                    case STARTING:
                        // Reaching default from here only leaves the switch, so the message set
                        // above is kept.
                        messageString = "Node is " + nodeInfo.getStateDisplayName().toLowerCase();
                    default:
                        break;
                }
                if (messageString != null) {
                    ReportAdvisory advisory = new ReportAdvisory(Severity.WARNING, nodeInfo.getNodeId(),
                            messageString + " and was not queried for result");
                    advisories.add(advisory);
                }
            }
        }

        return advisories;
    }

    /**
     * Installs 40 tick sizes, 1 and 5 times each power of ten from 10^0 to 10^19 (1, 5, 10, 50,
     * ... 5e19), from which the axis picks a spacing. Each label is formatted for dataType by
     * NetFlowChartPanelUtil. Tick sizes below 1 are not offered.
     */
    public static void setupRangeAxis(final NumberAxis rangeAxis, final TotalDataSortBy dataType) {
        ValidationUtils.checkNull(rangeAxis);

        TickUnits standardUnits = new TickUnits();
        for (int i = 0; i < 20; i++) {
            double pow = Math.pow(10, i);

            standardUnits.add(new CustomTickUnit(pow, dataType));
            standardUnits.add(new CustomTickUnit(pow * 5, dataType));
        }
        rangeAxis.setStandardTickUnits(standardUnits);
    }

    /**
     * A tick unit whose label text comes from the data-type formatter instead of a plain number.
     */
    private static class CustomTickUnit extends NumberTickUnit {

        private final TotalDataSortBy dataType;

        public CustomTickUnit(final double size, final TotalDataSortBy dataType) {
            super(size);
            this.dataType = dataType;
        }

        @Override
        public String valueToString(final double value) {
            return NetFlowChartPanelUtil.getFormattedValueText(value, this.dataType);
        }
    }

    /**
     * @param presentationMode the presentationMode query param used to determine whether server should print human friendly
     *                         values or raw (computer destined) values. Empty and null values are valid.
     *                         See {@link ReportingConstants#PRESENTATION_MODE_PARAMETER_VALUES} for valid values.
     * @return true if valid presentation mode was supplied; false otherwise.
     */
    public static boolean isValidPresentationMode(final String presentationMode) {
        // null and an empty string count as valid. Any other value not in
        // PRESENTATION_MODE_PARAMETER_VALUES is invalid.
        boolean isValidPresentationMode = true;
        if ((presentationMode != null) && (!presentationMode.isEmpty()
                && !ReportingConstants.PRESENTATION_MODE_PARAMETER_VALUES.contains(
                presentationMode))) {
            isValidPresentationMode = false;
        }

        return isValidPresentationMode;
    }

    /**
     * Builds one metadata response per entry of metaDataFieldsList, in list order. A field listed
     * twice appears twice, and unhandled fields are skipped. Returns null, not an empty list, when
     * no InterfaceResource can be built for the device and interface. A missing description or
     * service provider becomes "N/A", and a missing site becomes the unspecified-site name.
     */
    public static List<MetaDataResponse> generateMetadata(
            DeviceSerial deviceSerial, final String interfaceName,
            final UserDefinedEntityProperties userDefinedEntityProperties,
            final CapacityService capacityService,
            final List<MetaDataField> metaDataFieldsList, final HierarchyMonitorModel hierarchyModel) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkEmptyCollection(metaDataFieldsList);
        ValidationUtils.checkNull(hierarchyModel);
        ValidationUtils.checkNull(capacityService);

        List<MetaDataResponse> metadataResponseList = new ArrayList<>();

        // The interface resource is used only as a check that the interface resolves and as the
        // source of its description.
        InterfaceResourceFactory interfaceResourceFactory = new InterfaceResourceFactory(hierarchyModel);
        final InterfaceResource interfaceResource = interfaceResourceFactory.generateInterfaceResource(userDefinedEntityProperties, hierarchyModel, capacityService,
                deviceSerial, interfaceName);

        if (interfaceResource == null) {
            return null;
        }

        for (MetaDataField metaDataField : metaDataFieldsList) {
            switch (metaDataField) {
                case INTERFACE_CAPACITY:
                    // add interface response
                    final MetaDataResponse interfaceCapacityResponse =
                            InterfaceCapacityUtils.createInterfaceCapacityMetadata(deviceSerial,
                                    interfaceName, capacityService);
                    metadataResponseList.add(interfaceCapacityResponse);
                    break;
                // Tags are sent as one comma-separated string, which is empty when the interface
                // has no tags.
                case TAGS:
                    // add tag response
                    metadataResponseList.add(new MetaDataResponse(
                            MetadataResponseType.GENERIC.getFieldName(), new ReportGenericMetadataResponse(MetaDataField.TAGS.getFieldName(),
                            getStringTags(deviceSerial, interfaceName, userDefinedEntityProperties))));
                    break;
                case INTERFACE_DESCRIPTION:
                    String interfaceDescription = interfaceResource.getDescription();
                    if (interfaceDescription == null) {
                        interfaceDescription = NOT_APPLICABLE;
                    }
                    metadataResponseList.add(new MetaDataResponse(
                            MetadataResponseType.GENERIC.getFieldName(),
                            new ReportGenericMetadataResponse(
                                    MetaDataField.INTERFACE_DESCRIPTION.getFieldName(),
                                    interfaceDescription)));
                    break;

                case SERVICE_PROVIDER:
                    String serviceProvider = InterfaceHelperUtils.getServiceProviderForInterface(deviceSerial,
                            interfaceName, userDefinedEntityProperties);

                    if (serviceProvider == null) {
                        serviceProvider = NOT_APPLICABLE;
                    }
                    metadataResponseList.add(new MetaDataResponse(
                            MetadataResponseType.GENERIC.getFieldName(),
                            new ReportGenericMetadataResponse(
                                    MetaDataField.SERVICE_PROVIDER.getFieldName(),
                                    serviceProvider)));
                    break;

                case SITE:
                    // The site is looked up per device, not per interface.
                    String site = SiteHelperUtils.getSiteForDevice(deviceSerial, userDefinedEntityProperties);
                    if (site == null) {
                        site = SiteConstants.UNSPECIFIED_SITE.getSiteName();
                    }
                    metadataResponseList.add(new MetaDataResponse(
                            MetadataResponseType.GENERIC.getFieldName(),
                            new ReportGenericMetadataResponse(
                                    MetaDataField.SITE.getFieldName(),
                                    site)));
                    break;
                default:
            }
        }
        return metadataResponseList;
    }

    /**
     * Joins the display names of the interface's STR-type tags with ", ", skipping null names and
     * ignoring other tag types. For example, STR tags named "wan" and "backup" give "wan, backup",
     * in the set's iteration order. A null tag set gives an empty string.
     */
    private static String getStringTags(final DeviceSerial deviceSerial,
                                        String interfaceName,
                                        final UserDefinedEntityProperties userDefinedEntityProperties) {

        ValidationUtils.checkAllNull(deviceSerial, interfaceName, userDefinedEntityProperties);

        // gets the tag set for the interface
        Set<EntityTag> tagSet =
                userDefinedEntityProperties.getTagsForEntityId(new InterfaceEntityId(
                        deviceSerial, interfaceName));
        if (tagSet != null) {

            return tagSet.stream().filter(tag -> EntityTag.EntityTagType.STR.equals(tag.getType()))
                    .map(EntityTag::getDisplayName)
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining(", "));
        } else {
            return "";
        }
    }

    /**
     * Appends genericMetadataResponse to each resource's metadata. The list is copied before the
     * add, so the list getMetadata returned is not changed, and a null list starts empty. The same
     * response object is shared by all the resources.
     */
    public static void injectGenericMetaDataResponse(List<AggregationResultsResource> aggregationResultsResources, ReportGenericMetadataResponse genericMetadataResponse) {
        ValidationUtils.checkAllNull(aggregationResultsResources, genericMetadataResponse);

        for (AggregationResultsResource aggregationResultsResource : aggregationResultsResources) {
            List<MetaDataResponse> metaDataResponseList = aggregationResultsResource.getMetadata();
            metaDataResponseList = (metaDataResponseList == null) ? new ArrayList<>() : new ArrayList<>(metaDataResponseList);
            metaDataResponseList.add(new MetaDataResponse(MetadataResponseType.GENERIC.getFieldName(), genericMetadataResponse));
            aggregationResultsResource.setMetadata(metaDataResponseList);
        }
    }
}
