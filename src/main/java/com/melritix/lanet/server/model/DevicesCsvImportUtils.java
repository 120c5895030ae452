/*
 * Turns a devices CSV file into an ExtendedDiscoveryModel of groups, sites, devices, interfaces
 * and VLANs, and collects the syntax and consistency issues found along the way. The header row is
 * matched to column titles regardless of case. Each data row is then checked by a per-row
 * CsvRowValidator according to its Type cell, and the resulting entities are gathered by three
 * manager objects keyed by group name, site name and device serial. Row order matters: a Group row
 * sets the group and site for the device rows after it whose type starts with ':', and each
 * Interface or L2VLAN row belongs to the last valid device row above it. Problems do not stop the
 * import; they are gathered in a CsvSyntaxIssuesBuilder and returned with a model, which is null
 * when the file could not be used at all.
 */
package com.melritix.lanet.server.model;

import static com.melritix.commons.collection.CollectionUtils.emptyImmutableList;
import static com.melritix.commons.collection.CollectionUtils.emptyImmutableSet;
import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkEmptyString;
import static com.melritix.commons.util.ValidationUtils.checkNull;
import static com.melritix.lanet.commons.device.vendor.Vendor.NON_SNMP;
import static com.melritix.lanet.commons.device.vendor.Vendor.UNKNOWN;
import static com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap.getVendor;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.io.CsvReader;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.DeviceInfoModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.DeviceSettingsModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDeviceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryObjectModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedGroupModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedSiteModel;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedVlanDiscoveryModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.snmp.SnmpCredentialStoreConnectionSettingsSpec;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.wan.WanType;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.commons.domain.device.IfNodeForVirtualDeviceDto;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.server.rest.responses.device.CellSyntaxIssue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DevicesCsvImportUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Maps the lower-cased text of every accepted header to its column, so that createColumnsMap
     * can match headers regardless of case. It is filled once in the static block below and then
     * frozen.
     */
    private static final ImmutableMap<String, ColumnTitle> LOWER_CASE_COLUMN_TITLE_TO_ENUM_MAP;

    static {
        ImmutableMapBuilder<String, ColumnTitle> lowerCaseColumnTitleToEnumMap = new ImmutableMapBuilder<>();

        for (ColumnTitle columnTitle : DevicesCsvUtils.COLUMNS) {
            String columnTitleString = DevicesCsvUtils.createColumnTitleString(columnTitle);
            lowerCaseColumnTitleToEnumMap.put(columnTitleString.toLowerCase(), columnTitle);
        }

        // Besides the COLUMNS list, three more keys are registered: the poll interval name
        // followed by " (SEC)", and the generated titles for CAPACITY and GROUP. Headers written
        // in these forms therefore also map to their columns.
        String columnTitleString = ColumnTitle.POLL_INTERVAL.getName() + " (SEC)";
        lowerCaseColumnTitleToEnumMap.put(columnTitleString.toLowerCase(), ColumnTitle.POLL_INTERVAL);

        columnTitleString = DevicesCsvUtils.createColumnTitleString(ColumnTitle.CAPACITY);
        lowerCaseColumnTitleToEnumMap.put(columnTitleString.toLowerCase(), ColumnTitle.CAPACITY);

        columnTitleString = DevicesCsvUtils.createColumnTitleString(ColumnTitle.GROUP);
        lowerCaseColumnTitleToEnumMap.put(columnTitleString.toLowerCase(), ColumnTitle.GROUP);

        LOWER_CASE_COLUMN_TITLE_TO_ENUM_MAP = lowerCaseColumnTitleToEnumMap.freeze();
    }

    /**
     * Named flags for the isRequired argument of the validate methods, so call sites read
     * IS_REQUIRED or NOT_REQUIRED instead of a bare true or false.
     */
    private static final boolean IS_REQUIRED = true;
    private static final boolean NOT_REQUIRED = false;

    /**
     * Reads the whole file in one pass. An empty file, a header-only file, missing required
     * headers or any exception inside the try block gives a result with a null model and only
     * issues. A file with data gives a model even when row issues were found, so callers must
     * check hasSyntaxIssues as well as the model. The streams are closed by try-with-resources on
     * every path.
     */
    public static ExtendedDiscoveryModelResult constructExtendedDiscoveryModelFromFile(File file,
                                                                                       NodeManager nodeManager,
                                                                                       DynamicVendorMap dynamicVendorMap) {

        checkNull(file);
        checkNull(nodeManager);

        // Collects every issue for this import. It is replaced only when missing headers are
        // detected, so that the missing-header message is the only issue returned.
        CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

        try (
                InputStream inputStream = new FileInputStream(file);
                BufferedInputStream buffInStream = new BufferedInputStream(inputStream)) {

            CsvReader csvReader = new CsvReader(buffInStream, false);

            // The first record is always treated as the header row; if no record follows it, the
            // file is reported as containing only headers.
            if (csvReader.hasNext()) {
                List<String> headers = csvReader.next();

                if (csvReader.hasNext()) {
                    boolean hasData = false;
                    // Header positions are resolved once and shared by every row validator.
                    // Headers that match no known title are ignored.
                    Map<ColumnTitle, Integer> columnsMap = createColumnsMap(headers);
                    // Starts at 1 for the header and is incremented before each data row is read,
                    // so the first data row is reported as row 2, matching spreadsheet row
                    // numbers. Blank rows still advance the count.
                    int rowNum = 1;

                    GroupModelManager groupModelManager = new GroupModelManager();
                    SiteModelManager siteModelManager = new SiteModelManager();
                    DeviceModelsManager deviceModelsManager = new DeviceModelsManager();

                    // State carried from row to row. The last valid Group row and its site apply
                    // to the ':'-prefixed device rows that follow. The last valid device applies
                    // to the Interface and L2VLAN rows that follow.
                    EntityValidationResult<ExtendedGroupModel> parentGroupResult = null;
                    EntityValidationResult<Site> parentGroupSiteResult = null;
                    ExtendedDeviceDiscoveryModel parentDevice = null;

                    do {
                        rowNum++;
                        List<String> rowValues = csvReader.next();
                        // A row counts only if at least one cell is non-empty. Rows with every
                        // cell empty, such as trailing blank lines, are skipped without issues.
                        boolean hasValues = rowValues.stream()
                                .anyMatch(cellValue -> !StringUtils.isNullOrEmptyString(cellValue));

                        if (hasValues) {
                            hasData = true;
                            // A new validator is built for each row; it only reads that row's
                            // cells and the shared column map.
                            CsvRowValidator validator = new CsvRowValidator(rowNum,
                                    columnsMap,
                                    rowValues,
                                    dynamicVendorMap,
                                    nodeManager);

                            CellValidationResult<String> typeResult = validator.validateType();
                            if (issuesBuilder.addCellSyntaxIssue(typeResult.getCellSyntaxIssue())) {
                                continue; // Type cell is missing or invalid
                            }

                            // This is the trimmed raw cell text, not the canonical name. A leading
                            // ':' therefore survives for the group-member check below, and
                            // getDeviceType strips it again when resolving the device type.
                            String type = typeResult.getCellValue();

                            // A Group row with any group or site issue is skipped, and the
                            // previous parent group and site stay in effect for the rows after it.
                            if ("Group".equalsIgnoreCase(type)) {
                                // GROUP

                                EntityValidationResult<ExtendedGroupModel> groupResult = validator.validateGroupEntity();
                                EntityValidationResult<Site> siteResult = validator.validateSiteEntity();

                                if (issuesBuilder.addValidationResults(groupResult, siteResult)) {
                                    // An error case
                                    continue;
                                }

                                // Remembered so that the following device rows typed with a
                                // leading ':' are placed in this group and, when one is given, in
                                // this site.
                                parentGroupResult = groupResult;
                                Site site = siteResult.getEntity();
                                // site is null when the Site cell is empty or absent; the group is
                                // then registered without a site.
                                String siteName = site != null ? site.getSiteName() : null;
                                parentGroupSiteResult = siteResult;

                                // There shouldn't be issues like duplicate groups defined on different rows but further field validation will detect this

                                String generalIssueString = groupModelManager.addGroupEntityValidationResult(groupResult);
                                // addGeneralIssue ignores the null returned when the group name is
                                // new or its properties match the earlier definition.
                                issuesBuilder.addGeneralIssue(generalIssueString);

                                // Linking the group name to the site lets getSiteModelMap later
                                // add every selected device of this group to the site.
                                if (siteName != null) {
                                    siteModelManager.addSiteGroup(siteName, parentGroupResult.getEntity().getName());

                                    generalIssueString = siteModelManager.addSiteEntityValidationResult(siteResult);
                                    issuesBuilder.addGeneralIssue(generalIssueString);
                                }

                            } else if (isDeviceType(type)) {

                                // DEVICES

                                if (!type.startsWith(":")) {
                                    // A new device that is not a group member
                                    parentGroupResult = null;
                                    parentGroupSiteResult = null;
                                }

                                // Every device row validates its own site cells, even when it then
                                // inherits the group's site.
                                EntityValidationResult<Site> deviceSiteResult = validator.validateSiteEntity();

                                // Site issues are recorded but do not stop the row; the device is
                                // still validated, only without a site of its own.
                                issuesBuilder.addValidationResults(deviceSiteResult);

                                // When both the parent group and the device row name sites and the
                                // two sites differ, an issue is reported; the group's site is
                                // still used below.
                                if (isGroupAndDeviceSiteConflict(parentGroupSiteResult, deviceSiteResult)) {

                                    issuesBuilder.addGeneralIssue(String.format("Site \"%s\" defined for device at row %s, but " +
                                                    "group site \"%s\" is already defined for this device at row %s.",
                                            deviceSiteResult.getEntity().getSiteName(),
                                            deviceSiteResult.getRowNum(),
                                            parentGroupSiteResult.getEntity().getSiteName(),
                                            parentGroupSiteResult.getRowNum()));
                                }

                                // True only when the device uses its own site. Devices that
                                // inherit the group's site reach that site through the group link
                                // made on the Group row.
                                boolean addDeviceToSite = false;

                                // The parent group's site takes precedence over the device's own
                                // site cells.
                                if (parentGroupSiteResult != null && parentGroupSiteResult.getEntity() != null) {
                                    deviceSiteResult = parentGroupSiteResult;
                                } else if (deviceSiteResult.getEntity() != null) {
                                    addDeviceToSite = true;
                                }

                                // A device row may also name a group in its optional Group column.
                                CellValidationResult<String> groupResult = validator.validateStringCell(ColumnTitle.GROUP, NOT_REQUIRED);

                                issuesBuilder.addValidationResults(groupResult);

                                // There shouldn't be issues creating the group entity from the 'group name' at the next step as it has alreay been validated above
                                EntityValidationResult<ExtendedGroupModel> deviceGroupResult = createGroupValidationResultFromName(groupResult.getParsedCellValue(), rowNum);

                                // Only group names are compared, so a device row that names the
                                // same group as its parent Group row is not a conflict.
                                if (isParentGroupAndDeviceGroupConflict(parentGroupResult, deviceGroupResult)) {

                                    issuesBuilder.addGeneralIssue(String.format("Group \"%s\" defined for device at row %s, but " +
                                                    "group \"%s\" is already defined for this device at row %s.",
                                            deviceGroupResult.getEntity().getName(),
                                            deviceGroupResult.getRowNum(),
                                            parentGroupResult.getEntity().getName(),
                                            parentGroupResult.getRowNum()));
                                }

                                String deviceGroupName = null;

                                // The parent Group row takes precedence, and the device's own
                                // group is registered only when there is no parent group. A group
                                // built from a device row has an empty description, so if a Group
                                // row defines the same name with another description, the manager
                                // reports the two rows as having different properties.
                                if (parentGroupResult != null && parentGroupResult.getEntity() != null) {
                                    deviceGroupName = parentGroupResult.getEntity().getName();
                                } else if (deviceGroupResult.getEntity() != null) {
                                    deviceGroupName = deviceGroupResult.getEntity().getName();

                                    // Add the group found for the device

                                    String generalIssueString = groupModelManager.addGroupEntityValidationResult(deviceGroupResult);
                                    issuesBuilder.addGeneralIssue(generalIssueString);
                                }

                                // getDeviceType strips the ':' marker, so ':X' and 'X' give the
                                // same device type.
                                DeviceType deviceType = getDeviceType(type);
                                EntityValidationResult<ExtendedDeviceDiscoveryModel> deviceResult =
                                        validator.validateDeviceEntity(deviceType, deviceSiteResult);

                                // Cell issues of the device row are recorded here; the device is
                                // registered only if there were none.
                                issuesBuilder.addValidationResults(deviceResult);

                                // A valid device becomes the parent of the Interface and L2VLAN
                                // rows that follow, even when its Select cell is false. An invalid
                                // device clears the parent, so the rows after it are reported as
                                // not associated with a device.
                                if (!deviceResult.hasIssues()) {
                                    ExtendedDeviceDiscoveryModel extDeviceModel = deviceResult.getEntity();

                                    parentDevice = extDeviceModel;

                                    // There shouldn't be issues like duplicate devices defined on different rows but further field validation will detect this

                                    String generalIssueString = deviceModelsManager.addDeviceEntityValidationResult(deviceResult);
                                    issuesBuilder.addGeneralIssue(generalIssueString);

                                    // The serial is the key that links the device to its group,
                                    // its site, its interfaces and its VLANs.
                                    DeviceSerial serial = extDeviceModel.getDeviceModel().getDeviceInfoModel().getSerial();

                                    // Unselected devices are kept in the device manager but are
                                    // not added to any group or site membership.
                                    if (deviceGroupName != null && extDeviceModel.isSelected()) {
                                        groupModelManager.addGroupDevice(deviceGroupName, serial);
                                    }

                                    // The device's own site is registered only for selected
                                    // devices, so a site named only on unselected device rows is
                                    // left out of the site map.
                                    if (addDeviceToSite) {
                                        Site site = deviceSiteResult.getEntity();

                                        if (site != null && extDeviceModel.isSelected()) {

                                            generalIssueString = siteModelManager.addSiteEntityValidationResult(deviceSiteResult);
                                            issuesBuilder.addGeneralIssue(generalIssueString);

                                            siteModelManager.addSiteDevice(site.getSiteName(), serial);
                                        }
                                    }
                                } else {
                                    // Invalid device row
                                    parentDevice = null;
                                }

                            } else if ("Interface".equalsIgnoreCase(type)) {

                                // INTERFACES

                                EntityValidationResult<ExtendedInterfaceDiscoveryModel> interfaceEntityResult =
                                        validator.validateInterfaceEntity(parentDevice);

                                // validateInterfaceEntity reports a missing parent device as an
                                // issue, so getting past this check also means parentDevice is not
                                // null below.
                                if (issuesBuilder.addValidationResults(interfaceEntityResult)) {
                                    // An error case
                                    continue;
                                }

                                DeviceSerial parentDeviceSerial = parentDevice.getSerial();

                                // Interfaces are keyed by name within the parent device. A
                                // repeated name replaces the earlier row and returns a duplicate
                                // message.
                                String generalIssueString = deviceModelsManager.addInterfaceEntityValidationResult(parentDeviceSerial, interfaceEntityResult);

                                // A duplicate interface is not added to a virtual device's
                                // interface node map.
                                if (issuesBuilder.addGeneralIssue(generalIssueString)) {
                                    // An error case
                                    continue;
                                }

                                DeviceSettingsModel parentDeviceSettingsModel = parentDevice.getDeviceModel().getDeviceSettingsModel();

                                // Only non-SNMP devices are marked virtual by
                                // validateDeviceSettingsEntity, and only they get a manual
                                // interface node entry for each interface row.
                                if (parentDeviceSettingsModel.isVirtualDevice()) {

                                    // Add virtual interface node DTO to parent device

                                    Map<String, IfNodeForVirtualDeviceDto> ifNameToInterfaceNodeDtoMap = parentDeviceSettingsModel.getManualIfNodeDtoMap();

                                    ExtendedInterfaceDiscoveryModel interfaceModel = interfaceEntityResult.getEntity();

                                    // immutablePut gives a map with this interface's entry under
                                    // its name. The interface name also fills both of the first
                                    // two DTO arguments.
                                    Map<String, IfNodeForVirtualDeviceDto> newIfNameToInterfaceNodeDtoMap =
                                            CollectionUtils.immutablePut(ifNameToInterfaceNodeDtoMap,
                                                    interfaceModel.getName(),
                                                    new IfNodeForVirtualDeviceDto(interfaceModel.getName(),
                                                            interfaceModel.getName(),
                                                            interfaceModel.getIfIndex(),
                                                            interfaceModel.getIpAddressString(),
                                                            interfaceModel.getSubnetMaskString(),
                                                            interfaceModel.getDescription()));

                                    // The new map is attached by building a settings model with
                                    // withManualIfNodeDtoMap and setting it back on the parent
                                    // device.
                                    parentDevice.getDeviceModel().setDeviceSettingsModel(
                                            parentDeviceSettingsModel.withManualIfNodeDtoMap(newIfNameToInterfaceNodeDtoMap));
                                }

                            } else if ("L2VLAN".equalsIgnoreCase(type)) {

                                // VLANS

                                EntityValidationResult<ExtendedVlanDiscoveryModel> vlanEntityResult = validator.validateVlanEntity(parentDevice);

                                // As with interface rows, a VLAN row with issues is skipped,
                                // including a row with no valid parent device.
                                if (issuesBuilder.addValidationResults(vlanEntityResult)) {
                                    // An error case
                                    continue;
                                }

                                DeviceSerial parentDeviceSerial = parentDevice.getSerial();

                                // VLANs are keyed by their parsed index within the parent device,
                                // so names such as 'Vlan10' and 'vl10' on the same device count as
                                // duplicates.
                                String generalIssueString = deviceModelsManager.addVlanEntityValidationResult(parentDeviceSerial, vlanEntityResult);

                                issuesBuilder.addGeneralIssue(generalIssueString);
                            }
                        }
                    } while (csvReader.hasNext());

                    // hasData is false when every row after the header was blank, and that case is
                    // reported like a header-only file.
                    if (hasData) {

                        // When cell issues exist, this checks whether they come from required
                        // columns that are absent from the header. If so, all collected issues are
                        // replaced by one "Missing Headers" message listing those columns, instead
                        // of one issue per row and column.
                        if (!issuesBuilder.getCellSyntaxIssues().isEmpty()) {

                            Set<ColumnTitle> missingColumns = validateHeaders(columnsMap.keySet(), issuesBuilder.getCellSyntaxIssues());

                            if (!missingColumns.isEmpty()) {
                                // Starting a new builder discards every issue gathered from the
                                // rows.
                                issuesBuilder = new CsvSyntaxIssuesBuilder();

                                String missingHeadersString = missingColumns.stream()
                                        .map(ColumnTitle::getName)
                                        .collect(Collectors.joining(", "));

                                issuesBuilder.addGeneralIssue("Missing Headers: " + missingHeadersString);

                                return new ExtendedDiscoveryModelResult(null, issuesBuilder.build());
                            }
                        }

                        // Order matters here: the group device sets built from selected device
                        // rows are passed to the site manager, so sites linked to groups pick up
                        // those devices.
                        Map<String, ExtendedGroupModel> groupModelMap = groupModelManager.getGroupModelMap();

                        Map<String, Set<DeviceSerial>> groupDevicesMap = groupModelManager.getGroupDevicesMap();
                        Map<String, ExtendedSiteModel> siteModelMap = siteModelManager.getSiteModelMap(groupDevicesMap);

                        // Only selected devices reach the model, and only the selected interfaces
                        // and VLANs of those devices.
                        Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels = deviceModelsManager.getDeviceModelsMap();
                        Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = deviceModelsManager.getDeviceInterfaceModelsMap();
                        Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlanModelsMap = deviceModelsManager.getDeviceVlanModelsMap();

                        ExtendedDiscoveryModel extendedDiscoveryModel = new ExtendedDiscoveryModel(groupModelMap, extDeviceModels,
                                deviceInterfaceModelsMap, deviceVlanModelsMap, siteModelMap, false);

                        // A model is returned even when issues such as duplicates or group and
                        // site conflicts were recorded; those issues travel with it.
                        return new ExtendedDiscoveryModelResult(extendedDiscoveryModel, issuesBuilder.build());

                    } else {
                        // Issue with header row
                        issuesBuilder.addGeneralIssue("CSV file contains only headers.");
                        return new ExtendedDiscoveryModelResult(null, issuesBuilder.build());
                    }

                } else {
                    // Issue with header row
                    issuesBuilder.addGeneralIssue("CSV file contains only headers.");
                }

            } else {
                // Issue with header row
                issuesBuilder.addGeneralIssue("CSV file is empty");
            }

        } catch (Exception e) {
            // Any exception while reading or building becomes a general issue that quotes its
            // message, and it is logged. Examples are an I/O failure or a VLAN number too large
            // for an int. Control then falls through to return a null model.
            issuesBuilder.addGeneralIssue(String.format("An unexpected exception occurred: %s", e.getMessage()));
            LOGGER.warn("Exception while importing devices CSV file.", e);
        }

        // Reached after the empty-file case, the header-only case and the exception case, each
        // with a null model.
        return new ExtendedDiscoveryModelResult(null, issuesBuilder.build());
    }

    /**
     * True when the text, after one leading ':' is removed, is the display name of a DeviceType.
     */
    public static boolean isDeviceType(String type) {
        checkNull(type);
        DeviceType deviceType = getDeviceType(type);
        return deviceType != null;
    }

    /**
     * Returns null for text that is not a device type display name; whether the match ignores case
     * depends on DeviceType.getEnumFromDisplayName.
     */
    public static DeviceType getDeviceType(String type) {
        checkNull(type);
        String modifiedType = stripGroupMemberMarker(type);
        return DeviceType.getEnumFromDisplayName(modifiedType);
    }

    /**
     * Returns the trimmed cell at the index, or null when the index is negative or past the end of
     * the row. For example, index 4 of a 3-cell row gives null, and " abc " gives "abc".
     * validateCell reports such a null as "<column> is null".
     */
    public static String getStringValueAtIndex(int index, List<String> values) {
        checkNull(values);

        String value = null;
        if (index > -1 && index < values.size()) {
            value = values.get(index);
        }

        if (value != null) {
            value = value.trim();
        }

        return value;
    }

    /**
     * Accepts "yes", "y" and "t" in any case as true, then falls back to Boolean.parseBoolean,
     * which is true only for "true" ignoring case. Any other text, such as "no", "1" or "maybe",
     * returns false rather than failing.
     */
    public static boolean parseBooleanValue(String value) {
        checkNull(value);

        if (value.equalsIgnoreCase("yes")
                || value.equalsIgnoreCase("y")
                || value.equalsIgnoreCase("t"))
        {
            return true;
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Takes the trailing run of digits that follows at least one non-digit. "Vlan100" gives 100
     * and "Vl1an20" gives 20. "100" gives null because no non-digit comes before the digits, and
     * "Vlan10a" gives null because the digits are not at the end. A digit run too large for an int
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static Integer parseVlanIndexFromString(String vlanName) {
        checkNull(vlanName);

        Pattern p = Pattern.compile("[^0-9]+([0-9]+)$");
        Matcher m = p.matcher(vlanName);

        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }

        return null;
    }

    /**
     * A conflict needs both sites to be present; they are compared as whole Site objects with
     * equals rather than by name.
     */
    private static boolean isGroupAndDeviceSiteConflict(EntityValidationResult<Site> parentGroupSiteResult,
                                                        EntityValidationResult<Site> deviceSiteResult) {
        checkNull(deviceSiteResult);

        return parentGroupSiteResult != null && parentGroupSiteResult.getEntity() != null
                && deviceSiteResult.getEntity() != null
                && !parentGroupSiteResult.getEntity().equals(deviceSiteResult.getEntity());
    }

    /**
     * A conflict needs both groups to be present and is decided on group names alone.
     */
    private static boolean isParentGroupAndDeviceGroupConflict(EntityValidationResult<ExtendedGroupModel> parentGroupResult,
                                                               EntityValidationResult<ExtendedGroupModel> deviceGroupResult) {
        checkNull(deviceGroupResult);

        return parentGroupResult != null && parentGroupResult.getEntity() != null
                && deviceGroupResult.getEntity() != null
                && !parentGroupResult.getEntity().getName().equals(deviceGroupResult.getEntity().getName());
    }

    /**
     * Builds a bare group, with an empty description and no members, from a device row's Group
     * cell. A null or empty name gives a result with no entity and no issues, which callers treat
     * as no group.
     */
    private static EntityValidationResult<ExtendedGroupModel> createGroupValidationResultFromName(String groupName, int rowNum) {
        if (!StringUtils.isNullOrEmptyString(groupName)) {
            return new EntityValidationResult<>(
                    new ExtendedGroupModel(groupName, "", CollectionUtils.emptyImmutableSet()),
                    rowNum,
                    CsvSyntaxIssues.emptyInstance());
        }

        return new EntityValidationResult<>(null, rowNum, CsvSyntaxIssues.emptyInstance());
    }

    /**
     * Prefix of the issue that validateCell creates when a required column is absent from the
     * header. validateHeaders recognises those issues by the same prefix, so both must use this
     * constant.
     */
    private static final String MISSING_COLUMN_MESSAGE = "Missing column value for";

    /**
     * Returns the columns that some row reported as missing and that are indeed not in the header.
     * Issues are mapped back to columns through their display names, and a name that does not
     * resolve is only logged. For example, if the header lacks Node, each device row reports
     * 'Missing column value for "Node"' and the result is {NODE}. Issues of the "is null" or "is
     * an empty string" kind are never counted.
     */
    private static Set<ColumnTitle> validateHeaders(Set<ColumnTitle> columnHeaders, List<CellSyntaxIssue> cellSyntaxIssues) {
        checkNull(columnHeaders);
        checkNull(cellSyntaxIssues);

        Set<ColumnTitle> missingColumns = new HashSet<>();

        for (CellSyntaxIssue cellSyntaxIssue : cellSyntaxIssues) {

            if (cellSyntaxIssue.getDescription().startsWith(MISSING_COLUMN_MESSAGE)) {
                ColumnTitle columnTitle = ColumnTitle.getEnumFromDisplayName(cellSyntaxIssue.getColumnName());

                if (columnTitle != null) {
                    missingColumns.add(columnTitle);
                } else {
                    LOGGER.warn("Unable to look-up column title \"{}\"", cellSyntaxIssue.getColumnName());
                }
            }
        }

        if (!missingColumns.isEmpty()) {
            return CollectionUtils.setDifference(missingColumns, columnHeaders);
        }

        return emptyImmutableSet();
    }

    /**
     * Maps each recognised column to its zero-based position in the header. The index also
     * advances for unrecognised headers, so positions stay aligned with row cells. For headers
     * "Type, Foo, Name", the map holds TYPE at 0 and NAME at 2.
     */
    private static Map<ColumnTitle, Integer> createColumnsMap(List<String> headers) {
        checkNull(headers);
        ImmutableMapBuilder<ColumnTitle, Integer> columnsMap = new ImmutableMapBuilder<>();

        int index = 0;

        for (String header : headers) {
            ColumnTitle column = LOWER_CASE_COLUMN_TITLE_TO_ENUM_MAP.get(header.toLowerCase());

            if (column != null) {
                columnsMap.put(column, index);
            }

            index++;
        }

        return columnsMap;
    }

    /**
     * Speeds and capacities are entered in kbps and stored in bps: 1544 becomes 1544000, and null
     * stays null.
     */
    private static Long convertKbpsToBps(Long kbps) {
        return kbps != null ? 1000 * kbps : null;
    }

    private static String trimNonNullString(String string) {
        return string != null ? string.trim() : null;
    }

    /**
     * Removes a single leading ':' only, so ":X" gives "X" and "::X" gives ":X".
     */
    private static String stripGroupMemberMarker(String string) {
        checkNull(string);
        String updatedString = string;
        if (updatedString.startsWith(":") && updatedString.length() > 0) {
            updatedString = updatedString.substring(1);
        }
        return updatedString;
    }

    private DevicesCsvImportUtils() {
    }

    /**
     * Validates the cells of one row. Each validate method looks up its column through columnsMap
     * and reads the trimmed cell. It returns a result holding the text, the parsed value and any
     * issue, rather than throwing. Entity methods validate all their cells before building
     * anything, so a row reports every bad cell at once.
     */
    private static class CsvRowValidator {

        private final int rowNum;
        private final Map<ColumnTitle, Integer> columnsMap;
        private final List<String> rowValues;
        private final DynamicVendorMap dynamicVendorMap;
        private final NodeManager nodeManager;

        public CsvRowValidator(int rowNum,
                               Map<ColumnTitle, Integer> columnsMap,
                               List<String> rowValues,
                               DynamicVendorMap dynamicVendorMap,
                               NodeManager nodeManager) {
            checkNull(columnsMap);
            checkNull(rowValues);
            checkNull(nodeManager);

            this.rowNum = rowNum;
            this.columnsMap = columnsMap;
            this.rowValues = rowValues;
            // dynamicVendorMap is not checked here; validateVendor falls back to UNKNOWN when it
            // is null.
            this.dynamicVendorMap = dynamicVendorMap;
            this.nodeManager = nodeManager;
        }

        /**
         * The Name cell is required; the description and tags are optional. Tags are stored on the
         * group as the trimmed Tags cell text, and only when it holds at least one tag.
         */
        private EntityValidationResult<ExtendedGroupModel> validateGroupEntity() {

            CellValidationResult<String> nameResult = validateStringCell(ColumnTitle.NAME, IS_REQUIRED);
            CellValidationResult<String> descriptionResult = validateStringCell(ColumnTitle.DESCRIPTION, NOT_REQUIRED);
            CellValidationResult<List<EntityTag>> tagsResult = validateTags();

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            issuesBuilder.addValidationResults(nameResult, descriptionResult, tagsResult);

            if (!issuesBuilder.hasIssues()) {
                String groupName = nameResult.getParsedCellValue();
                String description = descriptionResult.getParsedCellValue();

                ExtendedGroupModel extendedGroupModel = new ExtendedGroupModel(groupName, description, emptyImmutableSet());


                if (!tagsResult.getParsedCellValue().isEmpty()) {
                    extendedGroupModel.setStringTags(tagsResult.getCellValue());
                }

                return new EntityValidationResult<>(extendedGroupModel, rowNum, CsvSyntaxIssues.emptyInstance());
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * Builds a device to discover from the row's IP, name, serial, vendor, model, OS,
         * description, node, tags, site and polling settings. Select, Name, Serial, IP, Node and
         * all polling cells are required. Non-SNMP devices take a fixed vendor.
         */
        private EntityValidationResult<ExtendedDeviceDiscoveryModel> validateDeviceEntity(DeviceType deviceType, EntityValidationResult<Site> siteEntityResult) {
            checkNull(deviceType);

            CellValidationResult<Boolean> selectedResult = validateBooleanCell(ColumnTitle.SELECT, IS_REQUIRED);
            CellValidationResult<String> nameResult = validateStringCell(ColumnTitle.NAME, IS_REQUIRED);
            CellValidationResult<DeviceSerial> deviceSerialResult = validateDeviceSerial();
            CellValidationResult<Ipv4Address> ipResult = validateIpv4AddressCell(ColumnTitle.IP, IS_REQUIRED);
            CellValidationResult<Vendor> vendorResult = validateVendor(deviceType);
            CellValidationResult<String> modelResult = validateStringCell(ColumnTitle.MODEL, NOT_REQUIRED);
            CellValidationResult<String> osResult = validateStringCell(ColumnTitle.IOS, NOT_REQUIRED);
            CellValidationResult<String> descriptionResult = validateStringCell(ColumnTitle.DESCRIPTION, NOT_REQUIRED);
            CellValidationResult<NodeInfo> nodeResult = validateNode();
            CellValidationResult<List<EntityTag>> tagsResult = validateTags();
            EntityValidationResult<DeviceSettingsModel> deviceSettingsEntityResult = validateDeviceSettingsEntity(deviceType);

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            issuesBuilder.addValidationResults(
                    selectedResult, nameResult, deviceSerialResult, ipResult, vendorResult, modelResult,
                    osResult, descriptionResult, nodeResult, tagsResult, deviceSettingsEntityResult);

            if (!issuesBuilder.hasIssues()) {
                // The discovery model starts from the row's IPv4 address and the credential-store
                // SNMP settings instance. Its info model is then replaced by one carrying the
                // row's values.
                DeviceModel deviceModel = DeviceModel.buildModelToDiscover(ipResult.getParsedCellValue().getIpv4Address(),
                        SnmpCredentialStoreConnectionSettingsSpec.getInstance(), null, null);

                Vendor vendor = vendorResult.getParsedCellValue();
                String model = modelResult.getParsedCellValue();

                VendorProduct vendorProduct = new VendorProduct(vendor, model, deviceType);
                // A leading ':' is also stripped from the OS text before BaseOS.parse interprets
                // it for the vendor.
                String osVersionString = osResult.getParsedCellValue() != null
                        ? stripGroupMemberMarker(osResult.getParsedCellValue()) : null;
                OS osVersion = BaseOS.parse(vendor, osVersionString);

                DeviceInfoModel deviceInfoModel = deviceModel.getDeviceInfoModel()
                        .withSystemName(nameResult.getParsedCellValue())
                        .withSerial(deviceSerialResult.getParsedCellValue())
                        .withVendorProduct(vendorProduct)
                        .withOsVersion(osVersion)
                        .withSystemDescription(descriptionResult.getParsedCellValue());

                deviceModel.setDeviceInfoModel(deviceInfoModel);
                deviceModel.setDeviceSettingsModel(deviceSettingsEntityResult.getEntity());

                NodeInfo nodeInfo = nodeResult.getParsedCellValue();
                // Select is a required cell, so when there are no issues its parsed value is not
                // null here.
                boolean isSelected = selectedResult.getParsedCellValue();

                ExtendedDeviceDiscoveryModel deviceDiscoveryModel = new ExtendedDeviceDiscoveryModel(deviceModel, nodeInfo, isSelected);

                // The site is the one chosen by the caller, which may be the parent group's site.
                // Its ranges are formatted with IpAddressRange.format and joined with commas.
                Site site = siteEntityResult.getEntity();

                if (site != null) {
                    deviceDiscoveryModel.setSite(site.getSiteName());
                    deviceDiscoveryModel.setSiteIpRanges(
                            site.getIpRanges().stream()
                                    .map(IpAddressRange::format)
                                    .collect(Collectors.joining(",")));
                    deviceDiscoveryModel.setDataCenterSite(site.getIsDataCenter());
                }

                // Tags are stored as the trimmed Tags cell text; this is null when the Tags column
                // is absent.
                String tagsString = tagsResult.getCellValue();
                deviceDiscoveryModel.setStringTags(tagsString);

                return new EntityValidationResult<>(deviceDiscoveryModel, rowNum, issuesBuilder.build());
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * parentDevice is the last valid device row above, or null. The Interface Index is
         * required only for virtual (non-SNMP) parents. The Subnet Mask is required only when such
         * an interface also has an IP.
         */
        private EntityValidationResult<ExtendedInterfaceDiscoveryModel> validateInterfaceEntity(ExtendedDeviceDiscoveryModel parentDevice) {

            CellValidationResult<Boolean> selectedResult = validateBooleanCell(ColumnTitle.SELECT, IS_REQUIRED);
            CellValidationResult<String> nameResult = validateStringCell(ColumnTitle.NAME, IS_REQUIRED);
            CellValidationResult<Ipv4Address> ipResult = validateIpv4AddressCell(ColumnTitle.IP, NOT_REQUIRED);
            CellValidationResult<String> descriptionResult = validateStringCell(ColumnTitle.DESCRIPTION, NOT_REQUIRED);
            CellValidationResult<Long> speedResult = validateLongCell(ColumnTitle.SPEED, IS_REQUIRED);
            CellValidationResult<Boolean> wanResult = validateBooleanCell(ColumnTitle.WAN, IS_REQUIRED);
            CellValidationResult<Boolean> xConResult = validateBooleanCell(ColumnTitle.XCON, NOT_REQUIRED);
            CellValidationResult<String> serviceProviderResult = validateStringCell(ColumnTitle.SERVICE_PROVIDER, NOT_REQUIRED);
            CellValidationResult<List<EntityTag>> tagsResult = validateTags();

            // parentDevice may be null which indicates the device row is invalid and therefore has errors - the following
            // cells may need more specific validation results to support this...

            boolean isParentNonSnmpDevice = parentDevice != null && parentDevice.getDeviceModel().getDeviceSettingsModel().isVirtualDevice();

            boolean isRequired = isParentNonSnmpDevice;
            CellValidationResult<Integer> ifIndexResult = validateIntegerCell(ColumnTitle.INTERFACE_INDEX, isRequired);

            // ipResult holds null both for an empty IP cell and for one that failed to parse, so a
            // bad IP does not also make the subnet mask required.
            isRequired = isParentNonSnmpDevice && ipResult.getParsedCellValue() != null;
            CellValidationResult<Ipv4Address> subnetResult = validateIpv4AddressCell(ColumnTitle.SUBNET_MASK, isRequired);

            CellValidationResult<Long> capacityResult = validateLongCell(ColumnTitle.CAPACITY, NOT_REQUIRED);
            CellValidationResult<Long> inputCapacityResult = validateLongCell(ColumnTitle.INPUT_CAPACITY, NOT_REQUIRED);
            CellValidationResult<Long> outputCapacityResult = validateLongCell(ColumnTitle.OUTPUT_CAPACITY, NOT_REQUIRED);
            CellValidationResult<String> labelResult = validateStringCell(ColumnTitle.LABEL, NOT_REQUIRED);

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            // Interface rows before any device row, or after an invalid one, are reported here
            // along with their own cell issues.
            if (parentDevice == null) {
                // This interface does not follow a device row
                issuesBuilder.addGeneralIssue(String.format("Interface at row %s is not associated with a device.", rowNum));
            }

            issuesBuilder.addValidationResults(
                    selectedResult, nameResult, ipResult, descriptionResult, speedResult,
                    wanResult, xConResult, serviceProviderResult, tagsResult, ifIndexResult, subnetResult,
                    capacityResult, inputCapacityResult, outputCapacityResult, labelResult);

            Boolean isWan = wanResult.getParsedCellValue();
            Boolean isXCon = xConResult.getParsedCellValue();

            // WAN and XCon cannot both be true. XCon is optional and is null when its cell is
            // empty or its column is absent.
            if (isWan != null && isWan && isXCon != null && isXCon) {
                issuesBuilder.addGeneralIssue(String.format("Interface at row %s is both tagged as WAN and XCon. " +
                        "Only one of these can be set to TRUE for an interface.", rowNum));
            }

            // Capacity sets both directions, and the Input and Output Capacity cells each override
            // one of them. For example, Capacity 1000 with Input Capacity 500 gives input 500 and
            // output 1000 kbps, stored as 500000 and 1000000 bps.
            if (!issuesBuilder.hasIssues()) {
                Long inputCapacity = null;
                Long outputCapacity = null;

                if (capacityResult.getParsedCellValue() != null) {
                    inputCapacity = capacityResult.getParsedCellValue();
                    outputCapacity = capacityResult.getParsedCellValue();
                }
                if (inputCapacityResult.getParsedCellValue() != null) {
                    inputCapacity = inputCapacityResult.getParsedCellValue();
                }
                if (outputCapacityResult.getParsedCellValue() != null) {
                    outputCapacity = outputCapacityResult.getParsedCellValue();
                }

                // WAN is checked before XCon, and both being true was already rejected above; with
                // neither set, the type stays NONE.
                WanType wanType = WanType.NONE;

                if (isWan != null && isWan) {
                    wanType = WanType.STANDARD;
                } else if (isXCon != null && isXCon) {
                    wanType = WanType.XCON;
                }

                ExtendedInterfaceDiscoveryModel extendedInterfaceDiscoveryModel =
                        new ExtendedInterfaceDiscoveryModel(
                                nameResult.getParsedCellValue(),
                                ipResult.getParsedCellValue(),
                                ifIndexResult.getParsedCellValue(),
                                subnetResult.getParsedCellValue(),
                                descriptionResult.getParsedCellValue(),
                                convertKbpsToBps(speedResult.getParsedCellValue()),
                                selectedResult.getParsedCellValue(),
                                wanType,
                                serviceProviderResult.getParsedCellValue(),
                                tagsResult.getCellValue(),
                                convertKbpsToBps(inputCapacity),
                                convertKbpsToBps(outputCapacity),
                                labelResult.getParsedCellValue());

                return new EntityValidationResult<>(extendedInterfaceDiscoveryModel, rowNum, CsvSyntaxIssues.emptyInstance());
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * The VLAN index comes from the Name cell, so a name without trailing digits after a
         * non-digit prefix is reported as a Name issue. Select is required and Description is
         * optional.
         */
        private EntityValidationResult<ExtendedVlanDiscoveryModel> validateVlanEntity(ExtendedDeviceDiscoveryModel parentDevice) {
            CellValidationResult<Boolean> selectedResult = validateBooleanCell(ColumnTitle.SELECT, IS_REQUIRED);
            CellValidationResult<String> nameResult = validateStringCell(ColumnTitle.NAME, IS_REQUIRED);
            CellValidationResult<String> descriptionResult = validateStringCell(ColumnTitle.DESCRIPTION, NOT_REQUIRED);

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            if (parentDevice == null) {
                // This VLAN does not follow a device row
                issuesBuilder.addGeneralIssue(String.format("VLAN at row %s is not associated with a device.", rowNum));
            }

            // Issues are added in column order: Select and Name, then the index problem, then
            // Description.
            issuesBuilder.addValidationResults(selectedResult, nameResult);

            Integer vlanIndex = null;
            // The index is parsed only when the Name cell itself is valid, so an empty or missing
            // name does not also produce an index issue.
            if (!nameResult.hasCellSyntaxIssue()) {
                String vlanInterfaceName = nameResult.getParsedCellValue();

                vlanIndex = parseVlanIndexFromString(vlanInterfaceName);

                if (vlanIndex == null) {
                    issuesBuilder.addCellSyntaxIssue(
                            new CellSyntaxIssue(ColumnTitle.NAME.getDisplayName(),
                                    rowNum, vlanInterfaceName,
                                    "Unable to determine VLAN index from \"" + vlanInterfaceName + "\"."));
                }
            }

            issuesBuilder.addValidationResults(descriptionResult);

            if (!issuesBuilder.hasIssues()) {
                boolean isSelected = selectedResult.getParsedCellValue();
                String description = descriptionResult.getParsedCellValue();

                ExtendedVlanDiscoveryModel extendedVlanDiscoveryModel =
                        new ExtendedVlanDiscoveryModel(vlanIndex, description, isSelected);

                return new EntityValidationResult<>(extendedVlanDiscoveryModel, rowNum, CsvSyntaxIssues.emptyInstance());
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * The Site IP and Data Center cells are validated and their issues reported even when the
         * site name is empty. A site is built only when the Site cell has text; otherwise the
         * result has no entity and no issues.
         */
        private EntityValidationResult<Site> validateSiteEntity() {
            CellValidationResult<String> siteNameResult = validateStringCell(ColumnTitle.SITE, NOT_REQUIRED);
            CellValidationResult<Set<IpAddressRange>> siteIpsResult = validateSiteIps();
            CellValidationResult<Boolean> dataCenterResult = validateBooleanCell(ColumnTitle.DATA_CENTER, NOT_REQUIRED);

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            issuesBuilder.addValidationResults(siteIpsResult, siteNameResult, dataCenterResult);

            if (!issuesBuilder.hasIssues()) {
                String siteName = siteNameResult.getParsedCellValue();
                if (siteName != null && !siteName.isEmpty()) {
                    Set<IpAddressRange> siteIpRanges = siteIpsResult.getParsedCellValue();
                    Boolean isDataCenter = dataCenterResult.getParsedCellValue();
                    Site.Builder siteBuilder = new Site(siteName).toBuilder().withIpRanges(siteIpRanges);
                    // The data center flag is applied only when the optional cell had a value;
                    // otherwise the Site default is kept.
                    if (isDataCenter != null) {
                        siteBuilder.isDataCenter(isDataCenter);
                    }
                    return new EntityValidationResult<>(siteBuilder.toSite(), rowNum, CsvSyntaxIssues.emptyInstance());
                } else {
                    return new EntityValidationResult<>(null, rowNum, CsvSyntaxIssues.emptyInstance());
                }
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * All six poll flags and the poll interval are required cells.
         */
        private EntityValidationResult<DeviceSettingsModel> validateDeviceSettingsEntity(DeviceType deviceType) {
            checkNull(deviceType);

            CellValidationResult<Boolean> pollResult = validateBooleanCell(ColumnTitle.POLL, IS_REQUIRED);
            CellValidationResult<Boolean> pollQosResult = validateBooleanCell(ColumnTitle.POLL_QOS, IS_REQUIRED);
            CellValidationResult<Boolean> pollFlowResult = validateBooleanCell(ColumnTitle.POLL_FLOW, IS_REQUIRED);
            CellValidationResult<Boolean> pollIpSlaResult = validateBooleanCell(ColumnTitle.POLL_IPSLA, IS_REQUIRED);
            CellValidationResult<Boolean> pollRoutingResult = validateBooleanCell(ColumnTitle.POLL_ROUTING, IS_REQUIRED);
            CellValidationResult<Boolean> pollLanResult = validateBooleanCell(ColumnTitle.POLL_LAN, IS_REQUIRED);
            CellValidationResult<Long> pollIntervalResult = validateLongCell(ColumnTitle.POLL_INTERVAL, IS_REQUIRED);

            CsvSyntaxIssuesBuilder issuesBuilder = new CsvSyntaxIssuesBuilder();

            issuesBuilder.addValidationResults(pollResult, pollQosResult, pollFlowResult,
                    pollIpSlaResult, pollRoutingResult, pollLanResult, pollIntervalResult);

            if (!issuesBuilder.hasIssues()) {
                Long pollInterval = pollIntervalResult.getParsedCellValue();
                // A poll interval that is not in PollingInterval.getMillisList is replaced by the
                // default interval rather than reported, so the value must match a list entry
                // exactly.
                if (pollInterval == null) {
                    pollInterval = PollingInterval.getDefaultIntervalInMillis();
                } else {
                    List<Long> millisList = PollingInterval.getMillisList();
                    if (!millisList.contains(pollInterval)) {
                        pollInterval = PollingInterval.getDefaultIntervalInMillis();
                    }
                }
                DeviceSettingsModel deviceSettingsModel = new DeviceSettingsModel()
                        .withEnablePoll(pollResult.getParsedCellValue())
                        .withEnableQosPoll(pollQosResult.getParsedCellValue())
                        .withEnableNetflowPoll(pollFlowResult.getParsedCellValue())
                        .withEnableIpslaPoll(pollIpSlaResult.getParsedCellValue())
                        .withEnableRoutingPoll(pollRoutingResult.getParsedCellValue())
                        .withEnableLanPoll(pollLanResult.getParsedCellValue())
                        .withPollInterval(pollInterval);

                // Non-SNMP devices are marked virtual, and QoS, IP SLA, routing and LAN polling
                // are forced off whatever the row says. General and flow polling keep the row's
                // values.
                if (deviceType == DeviceType.NON_SNMP) {
                    deviceSettingsModel = deviceSettingsModel.withIsVirtualDevice(true)
                            .withEnableQosPoll(false)
                            .withEnableIpslaPoll(false)
                            .withEnableRoutingPoll(false)
                            .withEnableLanPoll(false);
                }

                return new EntityValidationResult<>(deviceSettingsModel, rowNum, CsvSyntaxIssues.emptyInstance());
            } else {
                return new EntityValidationResult<>(null, rowNum, issuesBuilder.build());
            }
        }

        /**
         * Accepts a device type display name, with or without a leading ':', or "Group",
         * "Interface" or "L2VLAN" in any case. The result's cell value is the trimmed raw text and
         * its parsed value is the canonical name. Any other text gives an "Unknown type" issue.
         */
        private CellValidationResult<String> validateType() {
            final ColumnTitle columnTitle = ColumnTitle.TYPE;

            return validateCell(columnTitle, typeString -> {

                DeviceType deviceType = getDeviceType(typeString);

                if (deviceType != null) {
                    return new CellValidationResult<>(typeString, deviceType.getDisplayName(), null);
                } else {
                    if ("Group".equalsIgnoreCase(typeString)) {
                        return new CellValidationResult<>(typeString, "Group", null);
                    }

                    if ("Interface".equalsIgnoreCase(typeString)) {
                        return new CellValidationResult<>(typeString, "Interface", null);
                    }

                    if ("L2VLAN".equalsIgnoreCase(typeString)) {
                        return new CellValidationResult<>(typeString, "L2VLAN", null);
                    }

                    CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(),
                            rowNum, typeString, "Unknown type");
                    return new CellValidationResult<>(typeString, null, cellSyntaxIssue);
                }
            }, IS_REQUIRED);
        }


        /**
         * Any non-empty text is accepted as a serial; only a missing column, a short row or an
         * empty cell gives an issue.
         */
        private CellValidationResult<DeviceSerial> validateDeviceSerial() {
            return validateCell(ColumnTitle.SERIAL, deviceSerialString -> {
                return new CellValidationResult<>(deviceSerialString, new DeviceSerial(deviceSerialString), null);
            }, IS_REQUIRED);

        }

        /**
         * Non-SNMP devices get the fixed non-SNMP vendor without reading the Vendor cell.
         * Otherwise the optional cell is passed to getVendor, or UNKNOWN is used when no
         * dynamicVendorMap was supplied. The name passed may be null when the Vendor column is
         * absent.
         */
        private CellValidationResult<Vendor> validateVendor(DeviceType deviceType) {
            checkNull(deviceType);

            if (deviceType == DeviceType.NON_SNMP) {
                return new CellValidationResult<>(NON_SNMP.getVendorName(), NON_SNMP, null);
            }

            return validateCell(ColumnTitle.VENDOR, vendorName -> {
                Vendor vendor = dynamicVendorMap != null ? getVendor(vendorName) : UNKNOWN;

                return new CellValidationResult<>(vendorName, vendor, null);
            }, NOT_REQUIRED);
        }

        /**
         * Node names are matched against nodeManager's nodes regardless of case, and the first
         * match wins. The node list is fetched again for every device row.
         */
        private CellValidationResult<NodeInfo> validateNode() {
            final ColumnTitle columnTitle = ColumnTitle.NODE;

            return validateCell(columnTitle, nodeName -> {

                for (NodeInfo nodeInfo : nodeManager.getNodeInfos()) {

                    if (nodeInfo.getName().equalsIgnoreCase(nodeName)) {
                        return new CellValidationResult<>(nodeName, nodeInfo, null);
                    }
                }

                CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(),
                        rowNum, nodeName, "Unrecognized node \"" + nodeName + "\"");

                return new CellValidationResult<>(nodeName, null, cellSyntaxIssue);

            }, IS_REQUIRED);
        }


        /**
         * Parses a comma-separated list of IPv4 or IPv6 addresses or subnets. Entries are trimmed
         * and empty entries are skipped. Entries that fail to parse and entries that are ranges
         * but not subnets are gathered separately and reported together in one issue. For "A, ,
         * B", where A parses as a subnet and B fails, the set holds A and the message is "Unable
         * to parse site IP ranges: B."
         */
        private CellValidationResult<Set<IpAddressRange>> validateSiteIps() {
            final ColumnTitle columnTitle = ColumnTitle.SITE_IP;

            return validateCell(columnTitle, ipAddressRangesString -> {
                ImmutableSetBuilder<IpAddressRange> ipAddressRanges = new ImmutableSetBuilder<>();
                List<String> failedStrings = new ArrayList<>();
                List<String> rangeStrings = new ArrayList<>();
                String syntaxMessage = null;

                if (ipAddressRangesString != null) {
                    ipAddressRangesString = ipAddressRangesString.trim();

                    if (!ipAddressRangesString.isEmpty()) {

                        String[] ipAddressRangeStrings = ipAddressRangesString.split(",");

                        for (String ipAddressRangeString : ipAddressRangeStrings) {
                            ipAddressRangeString = trimNonNullString(ipAddressRangeString);

                            if (!StringUtils.isNullOrEmptyString(ipAddressRangeString)) {
                                try {
                                    IpAddressRange ipAddressRange = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, ipAddressRangeString);

                                    if (ipAddressRange.isRange() && !ipAddressRange.isSubnet()) {
                                        rangeStrings.add(ipAddressRangeString);
                                    } else {
                                        ipAddressRanges.add(ipAddressRange);
                                    }

                                } catch (ParseException e) {
                                    failedStrings.add(ipAddressRangeString);

                                } catch (Exception e) {
                                    failedStrings.add(ipAddressRangeString);

                                    LOGGER.warn("Error while parsing \"" + ipAddressRangeString + "\"", e);
                                }
                            }
                        }

                        if (!failedStrings.isEmpty() && !rangeStrings.isEmpty()) {
                            syntaxMessage = String.format("Unable to parse site IP ranges: %s. Non-CIDR ranges not currently supported: %s.",
                                    String.join(", ", failedStrings),
                                    String.join(", ", rangeStrings));
                        } else if (!failedStrings.isEmpty()) {
                            syntaxMessage = String.format("Unable to parse site IP ranges: %s.", String.join(", ", failedStrings));
                        } else if (!rangeStrings.isEmpty()) {
                            syntaxMessage = String.format("Non-CIDR ranges not currently supported: %s.", String.join(", ", rangeStrings));
                        }
                    }
                }

                // The entries that did parse are returned alongside any issue. A null or blank
                // cell gives an empty set and no issue.
                CellSyntaxIssue cellSyntaxIssue = syntaxMessage == null ? null : new CellSyntaxIssue(columnTitle.getDisplayName(),
                        rowNum, ipAddressRangesString, syntaxMessage);

                return new CellValidationResult<>(ipAddressRangesString, ipAddressRanges.freeze(), cellSyntaxIssue);

            }, NOT_REQUIRED);
        }

        /**
         * Splits the Tags cell on commas into trimmed string tags, skipping empty pieces, and
         * never reports an issue. For example, " a, ,b " gives tags a and b, and the cell value
         * "a, ,b".
         */
        private CellValidationResult<List<EntityTag>> validateTags() {

            return validateCell(ColumnTitle.TAGS, tagsString -> {
                ImmutableListBuilder<EntityTag> tags = new ImmutableListBuilder<>();

                if (tagsString != null) {
                    tagsString = tagsString.trim();

                    if (!tagsString.isEmpty()) {

                        String[] tagStrings = tagsString.split(",");

                        for (String tagString : tagStrings) {
                            tagString = tagString != null ? tagString.trim() : null;

                            if (!StringUtils.isNullOrEmptyString(tagString)) {
                                tags.add(EntityTag.newStringInstance(tagString));
                            }
                        }
                    }
                }

                return new CellValidationResult<>(tagsString, tags.freeze(), null);

            }, NOT_REQUIRED);
        }

        /**
         * Returns the trimmed text unchanged as the parsed value; all checks are made by
         * validateCell.
         */
        private CellValidationResult<String> validateStringCell(ColumnTitle columnTitle, boolean isRequired) {
            checkNull(columnTitle);

            return validateCell(columnTitle, string -> {
                return new CellValidationResult<>(string, string, null);
            }, isRequired);
        }

        /**
         * Optional empty cells give null. Required empty cells never reach the lambda, because
         * validateCell reports them first. Other text is read with parseBooleanValue.
         */
        private CellValidationResult<Boolean> validateBooleanCell(ColumnTitle columnTitle, boolean isRequired) {
            checkNull(columnTitle);

            return validateCell(columnTitle, booleanString -> {

                if (!isRequired && StringUtils.isNullOrEmptyString(booleanString)) {
                    // The column is optional and the string is empty
                    return new CellValidationResult<>(booleanString, null, null);
                }

                try {
                    return new CellValidationResult<>(booleanString, parseBooleanValue(booleanString), null);

                } catch (Exception e) {
                    CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum,
                            booleanString, "Unable to parse \"" + booleanString + "\" as a boolean value.");
                    return new CellValidationResult<>(booleanString, null, cellSyntaxIssue);
                }

            }, isRequired);
        }

        /**
         * Any exception from Ipv4Address.parse becomes a cell issue that quotes the text.
         */
        private CellValidationResult<Ipv4Address> validateIpv4AddressCell(ColumnTitle columnTitle, boolean isRequired) {
            checkNull(columnTitle);

            return validateCell(columnTitle, ipAddressString -> {

                if (!isRequired && StringUtils.isNullOrEmptyString(ipAddressString)) {
                    // The column is optional and the string is empty
                    return new CellValidationResult<>(ipAddressString, null, null);
                }

                try {
                    return new CellValidationResult<>(ipAddressString, Ipv4Address.parse(ipAddressString), null);

                } catch (Exception e) {
                    CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum,
                            ipAddressString, "Unable to parse \"" + ipAddressString + "\" as an IPv4 address value.");
                    return new CellValidationResult<>(ipAddressString, null, cellSyntaxIssue);
                }

            }, isRequired);
        }

        /**
         * Long.parseLong accepts only an optionally signed run of digits, so "1.5" or "100 kbps"
         * become cell issues; the text has already been trimmed.
         */
        private CellValidationResult<Long> validateLongCell(ColumnTitle columnTitle, boolean isRequired) {
            checkNull(columnTitle);

            return validateCell(columnTitle, longString -> {

                if (!isRequired && StringUtils.isNullOrEmptyString(longString)) {
                    // The column is optional and the string is empty
                    return new CellValidationResult<>(longString, null, null);
                }

                try {
                    return new CellValidationResult<>(longString, Long.parseLong(longString), null);

                } catch (Exception e) {
                    CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum,
                            longString, "Unable to parse \"" + longString + "\" as a number.");
                    return new CellValidationResult<>(longString, null, cellSyntaxIssue);
                }

            }, isRequired);
        }

        /**
         * Works like validateLongCell but for int values. Text beyond the int range, such as
         * "3000000000", also fails Integer.parseInt and becomes an issue.
         */
        private CellValidationResult<Integer> validateIntegerCell(ColumnTitle columnTitle, boolean isRequired) {
            checkNull(columnTitle);

            return validateCell(columnTitle, integerString -> {

                if (!isRequired && StringUtils.isNullOrEmptyString(integerString)) {
                    // The column is optional and the string is empty
                    return new CellValidationResult<>(integerString, null, null);
                }

                try {
                    return new CellValidationResult<>(integerString, Integer.parseInt(integerString), null);

                } catch (Exception e) {
                    CellSyntaxIssue cellSyntaxIssue = new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum,
                            integerString, "Unable to parse \"" + integerString + "\" as a number.");
                    return new CellValidationResult<>(integerString, null, cellSyntaxIssue);
                }

            }, isRequired);
        }

        /**
         * Shared cell lookup that decides when the column-specific function runs. If the column is
         * absent from the header, a required column gives a missing-column issue and an optional
         * one calls the function with null. If the column is present but the row is too short, the
         * result is an "is null" issue. An empty cell gives an "is an empty string" issue when
         * required and otherwise calls the function with "". For example, an empty optional
         * Description cell calls the function with "".
         */
        private <T> CellValidationResult<T> validateCell(ColumnTitle columnTitle,
                                                         Function<String, CellValidationResult<T>> validationFunction,
                                                         boolean isRequired) {
            checkNull(columnTitle);
            checkNull(validationFunction);

            Integer index = columnsMap.get(columnTitle);

            if (index == null) {
                if (isRequired) {
                    return new CellValidationResult<>(null, null,
                            new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum,
                                    null, MISSING_COLUMN_MESSAGE + " \"" + columnTitle.getDisplayName() + "\""));
                } else {
                    return validationFunction.apply(null);
                }
            }

            String value = getStringValueAtIndex(index, rowValues);

            if (value != null) {
                if (!value.isEmpty() || !isRequired) {
                    return validationFunction.apply(value);
                } else {
                    return new CellValidationResult<>(value, null, new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum, value,
                            columnTitle.getDisplayName() + " is an empty string"));
                }
            } else {
                return new CellValidationResult<>(value, null, new CellSyntaxIssue(columnTitle.getDisplayName(), rowNum, value,
                        columnTitle.getDisplayName() + " is null"));
            }
        }
    }

    /**
     * Outcome of an import: the model, which may be null, and the issues, which are never null.
     */
    @Immutable
    public static final class ExtendedDiscoveryModelResult {

        private final ExtendedDiscoveryModel extendedDiscoveryModel;
        private final CsvSyntaxIssues csvSyntaxIssues;

        public ExtendedDiscoveryModelResult(ExtendedDiscoveryModel extendedDiscoveryModel, CsvSyntaxIssues csvSyntaxIssues) {
            checkNull(csvSyntaxIssues);
            this.extendedDiscoveryModel = extendedDiscoveryModel;
            this.csvSyntaxIssues = csvSyntaxIssues;
        }

        public ExtendedDiscoveryModel getExtendedDiscoveryModel() {
            return extendedDiscoveryModel;
        }

        public CsvSyntaxIssues getCsvSyntaxIssues() {
            return csvSyntaxIssues;
        }

        /**
         * True when there is any general or cell issue, including when a model is also present.
         */
        public boolean hasSyntaxIssues() {
            return !csvSyntaxIssues.getGeneralIssues().isEmpty() || !csvSyntaxIssues.getCellSyntaxIssues().isEmpty();
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[extendedDiscoveryModel=" + extendedDiscoveryModel
                    + ", csvSyntaxIssues=" + csvSyntaxIssues + "]";
        }

        /**
         * Models are compared with extendedDiscoveryModelEquals, which ignores device IDs, while
         * issues use plain equals.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof ExtendedDiscoveryModelResult)) {
                return false;
            }

            ExtendedDiscoveryModelResult that = (ExtendedDiscoveryModelResult) o;

            return extendedDiscoveryModelEquals(extendedDiscoveryModel, that.extendedDiscoveryModel) &&
                    Objects.equals(csvSyntaxIssues, that.csvSyntaxIssues);
        }

        @Override
        public int hashCode() {
            return Objects.hash(extendedDiscoveryModel, csvSyntaxIssues);
        }
    }

    /**
     * Compares two discovery models field by field and treats two nulls as equal. Device maps go
     * through extendedDeviceDiscoveryModelMapEquals, so a difference in device IDs alone does not
     * count.
     */
    private static boolean extendedDiscoveryModelEquals(ExtendedDiscoveryModel edm1, ExtendedDiscoveryModel edm2) {

        if (edm1 == edm2) {
            return true;
        }

        if (edm1 == null || edm2 == null) {
            return false;
        }

        return edm1.isUseDefaultSnmpConnectionSettings() == edm2.isUseDefaultSnmpConnectionSettings()
                && Objects.equals(edm1.getExtendedGroupModels(), edm2.getExtendedGroupModels())
                && extendedDeviceDiscoveryModelMapEquals(edm1.getExtendedDeviceModelMap(), edm2.getExtendedDeviceModelMap())
                && Objects.equals(edm1.getExtendedInterfaceModelMap(), edm2.getExtendedInterfaceModelMap())
                && Objects.equals(edm1.getExtendedVlanModelMap(), edm2.getExtendedVlanModelMap())
                && Objects.equals(edm1.getExtendedSiteModels(), edm2.getExtendedSiteModels());
    }

    /**
     * Equal when both maps hold the same serials and each pair of devices matches under
     * extendedDeviceDiscoveryModelEquals. The size and key checks let unequal maps fail before any
     * per-device comparison.
     */
    private static boolean extendedDeviceDiscoveryModelMapEquals(
            Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels1,
            Map<DeviceSerial, ExtendedDeviceDiscoveryModel> extDeviceModels2) {

        if (extDeviceModels1 == extDeviceModels2) {
            return true;
        }

        if (extDeviceModels1 == null || extDeviceModels2 == null) {
            return false;
        }

        if (extDeviceModels1.size() != extDeviceModels2.size()) {
            return false;
        }

        if (!extDeviceModels1.keySet().equals(extDeviceModels2.keySet())) {
            return false;
        }

        for (Map.Entry<DeviceSerial, ExtendedDeviceDiscoveryModel> entry : extDeviceModels1.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();

            ExtendedDeviceDiscoveryModel eddm1 = entry.getValue();
            ExtendedDeviceDiscoveryModel eddm2 = extDeviceModels2.get(deviceSerial);

            if (!extendedDeviceDiscoveryModelEquals(eddm1, eddm2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares two devices on the rediscovery flag, the device model apart from its ID via
     * DeviceModel.equalsExceptId, node, group, site, site ranges, data center flag and
     * findSiteLocation.
     */
    private static boolean extendedDeviceDiscoveryModelEquals(ExtendedDeviceDiscoveryModel eddm1, ExtendedDeviceDiscoveryModel eddm2) {

        if (eddm1 == eddm2) {
            return true;
        }

        if (eddm1 == null || eddm2 == null) {
            return false;
        }

        return eddm1.isRediscoveredAndAdded() == eddm2.isRediscoveredAndAdded()
                && DeviceModel.equalsExceptId(eddm1.getDeviceModel(), eddm2.getDeviceModel())
                && Objects.equals(eddm1.getNode(), eddm2.getNode())
                && Objects.equals(eddm1.getGroup(), eddm2.getGroup())
                && Objects.equals(eddm1.getSite(), eddm2.getSite())
                && Objects.equals(eddm1.getSiteIpRanges(), eddm2.getSiteIpRanges())
                && Objects.equals(eddm1.isDataCenterSite(), eddm2.isDataCenterSite())
                && Objects.equals(eddm1.findSiteLocation(), eddm2.findSiteLocation());
    }

    /**
     * Immutable pair of lists: general messages not tied to one cell, and issues tied to a
     * particular cell.
     */
    @Immutable
    public static final class CsvSyntaxIssues {

        /**
         * Shared empty result, used by validation results that found nothing.
         */
        private static final CsvSyntaxIssues EMPTY_INSTANCE = new CsvSyntaxIssues(emptyImmutableList(), emptyImmutableList());

        private final ImmutableList<String> generalIssues;
        private final ImmutableList<CellSyntaxIssue> cellSyntaxIssues;

        public CsvSyntaxIssues(List<String> generalIssues, List<CellSyntaxIssue> cellSyntaxIssues) {
            checkNull(generalIssues);
            checkNull(cellSyntaxIssues);
            this.generalIssues = toImmutableList(generalIssues);
            this.cellSyntaxIssues = toImmutableList(cellSyntaxIssues);
        }

        /**
         * Copies the builder's current issues into an immutable instance.
         */
        public CsvSyntaxIssues(CsvSyntaxIssuesBuilder csvSyntaxIssuesBuilder) {
            this(csvSyntaxIssuesBuilder.generalIssues.freeze(), csvSyntaxIssuesBuilder.cellSyntaxIssues.freeze());
        }

        public static CsvSyntaxIssues emptyInstance() {
            return EMPTY_INSTANCE;
        }

        public ImmutableList<String> getGeneralIssues() {
            return generalIssues;
        }

        public ImmutableList<CellSyntaxIssue> getCellSyntaxIssues() {
            return cellSyntaxIssues;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[generalIssues=" + generalIssues
                    + ", cellSyntaxIssues=" + cellSyntaxIssues + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof CsvSyntaxIssues)) {
                return false;
            }

            CsvSyntaxIssues that = (CsvSyntaxIssues) o;

            return Objects.equals(generalIssues, that.generalIssues) &&
                    Objects.equals(cellSyntaxIssues, that.cellSyntaxIssues);
        }

        @Override
        public int hashCode() {
            return Objects.hash(generalIssues, cellSyntaxIssues);
        }
    }

    /**
     * Mutable collector of issues. Every add method returns true only when it actually added
     * something, and the import uses that return value to decide whether to skip a row.
     */
    private static final class CsvSyntaxIssuesBuilder {

        private final ImmutableListBuilder<String> generalIssues;
        private final ImmutableListBuilder<CellSyntaxIssue> cellSyntaxIssues;

        public CsvSyntaxIssuesBuilder() {
            this.generalIssues = new ImmutableListBuilder<>();
            this.cellSyntaxIssues = new ImmutableListBuilder<>();
        }

        /**
         * Null or empty strings are ignored, so manager methods can return null for "no issue" and
         * their result can be passed straight in.
         */
        public boolean addGeneralIssue(String generalIssue) {
            if (!StringUtils.isNullOrEmptyString(generalIssue)) {
                generalIssues.add(generalIssue);
                return true;
            } else {
                return false;
            }
        }

        public boolean addGeneralIssues(Collection<String> generalIssues) {
            if (generalIssues != null && !generalIssues.isEmpty()) {

                List<String> filteredGeneralIssues = generalIssues.stream()
                        .filter(issueString -> !StringUtils.isNullOrEmptyString(issueString))
                        .collect(Collectors.toList());

                if (!filteredGeneralIssues.isEmpty()) {
                    this.generalIssues.addAll(filteredGeneralIssues);
                    return true;
                }
            }

            return false;
        }

        public boolean addCellSyntaxIssue(CellSyntaxIssue cellSyntaxIssue) {
            if (cellSyntaxIssue != null) {
                cellSyntaxIssues.add(cellSyntaxIssue);
                return true;
            } else {
                return false;
            }
        }

        public boolean addCellSyntaxIssues(Collection<CellSyntaxIssue> cellSyntaxIssues) {
            if (cellSyntaxIssues != null && !cellSyntaxIssues.isEmpty()) {

                List<CellSyntaxIssue> filteredCellSyntaxIssues = cellSyntaxIssues.stream()
                        .filter(Objects::nonNull).collect(Collectors.toList());

                if (!filteredCellSyntaxIssues.isEmpty()) {
                    this.cellSyntaxIssues.addAll(filteredCellSyntaxIssues);
                    return true;
                }
            }

            return false;
        }

        /**
         * Copies the general and cell issues of entity results and the single issue of cell
         * results. Each add is written before "|| issuesAdded" so that it runs for every result.
         * With the operands swapped, short-circuiting would skip every result after the first one
         * with issues.
         */
        public boolean addValidationResults(ValidationResult... validationResults) {
            checkNull(validationResults);

            boolean issuesAdded = false;

            for (ValidationResult validationResult : validationResults) {
                if (validationResult instanceof EntityValidationResult) {
                    EntityValidationResult<?> entityValidationResult = (EntityValidationResult<?>) validationResult;
                    issuesAdded = addGeneralIssues(entityValidationResult.getGeneralIssues()) || issuesAdded;
                    issuesAdded = addCellSyntaxIssues(entityValidationResult.getCellSyntaxIssues()) || issuesAdded;
                } else if (validationResult instanceof CellValidationResult) {
                    CellValidationResult<?> cellValidationResult = (CellValidationResult<?>) validationResult;
                    issuesAdded = addCellSyntaxIssue(cellValidationResult.getCellSyntaxIssue()) || issuesAdded;
                }
            }

            return issuesAdded;
        }

        /**
         * Returns the live builder, which lets the import read the cell issues collected so far.
         */
        public ImmutableListBuilder<String> getGeneralIssues() {
            return generalIssues;
        }

        public ImmutableListBuilder<CellSyntaxIssue> getCellSyntaxIssues() {
            return cellSyntaxIssues;
        }

        public CsvSyntaxIssues build() {
            return new CsvSyntaxIssues(this);
        }

        public boolean hasIssues() {
            return !generalIssues.isEmpty() || !cellSyntaxIssues.isEmpty();
        }
    }

    /**
     * Result of validating one entity from one row: the entity, or null when it is invalid or
     * absent, plus the row number used in duplicate and conflict messages.
     */
    @Immutable
    private static final class EntityValidationResult<T> implements ValidationResult {

        private final T entity;
        private final int rowNum;
        private final CsvSyntaxIssues csvSyntaxIssues;

        public EntityValidationResult(T entity, int rowNum, CsvSyntaxIssues csvSyntaxIssues) {
            checkNull(csvSyntaxIssues);
            this.entity = entity;
            this.rowNum = rowNum;
            this.csvSyntaxIssues = csvSyntaxIssues;
        }

        public T getEntity() {
            return entity;
        }

        public int getRowNum() {
            return rowNum;
        }

        public ImmutableList<String> getGeneralIssues() {
            return csvSyntaxIssues.getGeneralIssues();
        }

        public ImmutableList<CellSyntaxIssue> getCellSyntaxIssues() {
            return csvSyntaxIssues.getCellSyntaxIssues();
        }

        public boolean hasIssues() {
            return !getGeneralIssues().isEmpty() || !getCellSyntaxIssues().isEmpty();
        }
    }

    /**
     * Result for one cell. cellValue is the trimmed text, or null when absent. parsedCellValue is
     * null on any issue or for an empty optional cell.
     */
    @Immutable
    private static final class CellValidationResult<T> implements ValidationResult {

        private final String cellValue;
        private final T parsedCellValue;
        private final CellSyntaxIssue cellSyntaxIssue;

        public CellValidationResult(String cellValue, T parsedCellValue, CellSyntaxIssue cellSyntaxIssue) {
            this.cellValue = cellValue;
            this.parsedCellValue = parsedCellValue;
            this.cellSyntaxIssue = cellSyntaxIssue;
        }

        public String getCellValue() {
            return cellValue;
        }

        public T getParsedCellValue() {
            return parsedCellValue;
        }

        public CellSyntaxIssue getCellSyntaxIssue() {
            return cellSyntaxIssue;
        }

        public boolean hasCellSyntaxIssue() {
            return cellSyntaxIssue != null;
        }
    }

    /**
     * Marker type that lets entity and cell results be passed together to addValidationResults.
     */
    private interface ValidationResult {
    }

    /**
     * Collects groups by name and, separately, the serials of selected devices assigned to each
     * group; getGroupModelMap joins the two.
     */
    private static final class GroupModelManager {

        private final Map<String, EntityValidationResult<ExtendedGroupModel>> groupModelValidationMap = new HashMap<>();
        private final Map<String, Set<DeviceSerial>> groupDevicesMap = new HashMap<>();

        /**
         * A later row with the same group name replaces the stored one. A message naming both rows
         * is returned when their groups differ. Otherwise the method returns null, including for a
         * result without an entity.
         */
        public String addGroupEntityValidationResult(EntityValidationResult<ExtendedGroupModel> groupEntityValidationResult) {
            checkNull(groupEntityValidationResult);

            ExtendedGroupModel group = groupEntityValidationResult.getEntity();

            if (group != null) {
                EntityValidationResult<ExtendedGroupModel> previousGroupEntityValidationResult =
                        groupModelValidationMap.put(group.getName(), groupEntityValidationResult);

                if (previousGroupEntityValidationResult != null) {
                    ExtendedGroupModel previousGroup = previousGroupEntityValidationResult.getEntity();

                    if (!groupsEqual(group, previousGroup)) {
                        return String.format("Group \"%s\" defined on rows %s and %s have different properties.",
                                group.getName(), previousGroupEntityValidationResult.getRowNum(), groupEntityValidationResult.getRowNum());
                    }
                }
            }

            return null;
        }

        public void addGroupDevice(String groupName, DeviceSerial deviceSerial) {
            checkEmptyString(groupName);
            checkNull(deviceSerial);

            // Each group's membership set is created on first use and ignores repeated serials.
            Set<DeviceSerial> deviceMembers = groupDevicesMap.computeIfAbsent(groupName, pg -> new HashSet<>());
            deviceMembers.add(deviceSerial);
        }

        public Map<String, Set<DeviceSerial>> getGroupDevicesMap() {
            return groupDevicesMap;
        }

        /**
         * Rebuilds each group with its collected device serials, or an empty set, and carries over
         * its string tags, since the stored groups have no members.
         */
        public ImmutableMap<String, ExtendedGroupModel> getGroupModelMap() {
            ImmutableMapBuilder<String, ExtendedGroupModel> groupModelMap = new ImmutableMapBuilder<>();

            for (Map.Entry<String, EntityValidationResult<ExtendedGroupModel>> entry : groupModelValidationMap.entrySet()) {

                String groupName = entry.getKey();
                EntityValidationResult<ExtendedGroupModel> groupValidationResult = entry.getValue();
                ExtendedGroupModel groupModel = groupValidationResult.getEntity();
                Set<DeviceSerial> groupDevices = groupDevicesMap.getOrDefault(entry.getKey(), emptyImmutableSet());

                ExtendedGroupModel updatedGroupModel =
                        new ExtendedGroupModel(groupModel.getName(), groupModel.getDescription(), groupDevices);

                updatedGroupModel.setStringTags(groupModel.getStringTags());

                groupModelMap.put(groupName, updatedGroupModel);
            }

            return groupModelMap.freeze();
        }

        /**
         * Compares name, description, members and tags; members are always the empty set for
         * groups built from rows.
         */
        private static boolean groupsEqual(ExtendedGroupModel group1, ExtendedGroupModel group2) {
            checkNull(group1);
            checkNull(group2);

            return group1.getName().equals(group2.getName())
                    && group1.getDescription().equals(group2.getDescription())
                    && group1.getGroupMembers().equals(group2.getGroupMembers())
                    && Objects.equals(group1.getStringTags(), group2.getStringTags());
        }
    }

    /**
     * Collects sites by name, along with the serials of devices placed directly in each site and
     * the names of groups placed in each site.
     */
    private static final class SiteModelManager {

        private final Map<String, EntityValidationResult<Site>> siteModelValidationMap = new HashMap<>();
        private final Map<String, Set<DeviceSerial>> siteDevicesMap = new HashMap<>();
        private final Map<String, Set<String>> siteGroupsMap = new HashMap<>();

        /**
         * Follows the same replace-and-compare rule as for groups, comparing sites with
         * Site.equals.
         */
        public String addSiteEntityValidationResult(EntityValidationResult<Site> siteEntityValidationResult) {
            checkNull(siteEntityValidationResult);

            Site site = siteEntityValidationResult.getEntity();

            if (site != null) {
                EntityValidationResult<Site> previousSiteEntityValidationResult =
                        siteModelValidationMap.put(site.getSiteName(), siteEntityValidationResult);

                if (previousSiteEntityValidationResult != null) {
                    Site previousSite = previousSiteEntityValidationResult.getEntity();

                    if (!Objects.equals(site, previousSite)) {
                        return String.format("Site \"%s\" defined on rows %s and %s have different properties.",
                                site.getSiteName(), previousSiteEntityValidationResult.getRowNum(), siteEntityValidationResult.getRowNum());
                    }
                }
            }

            return null;
        }

        public void addSiteGroup(String siteName, String groupName) {
            checkEmptyString(siteName);
            checkEmptyString(groupName);

            Set<String> groupMembers = siteGroupsMap.computeIfAbsent(siteName, sn -> new HashSet<>());
            groupMembers.add(groupName);
        }

        public void addSiteDevice(String siteName, DeviceSerial deviceSerial) {
            checkEmptyString(siteName);
            checkNull(deviceSerial);

            Set<DeviceSerial> deviceMembers = siteDevicesMap.computeIfAbsent(siteName, sn -> new HashSet<>());
            deviceMembers.add(deviceSerial);
        }

        /**
         * Builds one site model per registered site, with its direct devices, then adds each
         * linked group's device set. A linked group with no selected devices has no entry in
         * groupDevicesMap and is skipped. A site named only on Group rows is still included, even
         * without direct devices.
         */
        public ImmutableMap<String, ExtendedSiteModel> getSiteModelMap(Map<String, Set<DeviceSerial>> groupDevicesMap) {
            checkNull(groupDevicesMap);

            ImmutableMapBuilder<String, ExtendedSiteModel> siteModelMap = new ImmutableMapBuilder<>();

            for (Map.Entry<String, EntityValidationResult<Site>> entry : siteModelValidationMap.entrySet()) {

                String siteName = entry.getKey();
                EntityValidationResult<Site> siteValidationResult = entry.getValue();
                Set<DeviceSerial> siteDevices = siteDevicesMap.getOrDefault(entry.getKey(), emptyImmutableSet());

                Site site = siteValidationResult.getEntity();
                ExtendedSiteModel siteModel = new ExtendedSiteModel(site);
                siteModel.setDeviceMembers(siteDevices);

                Set<String> siteGroups = siteGroupsMap.get(site.getSiteName());

                if (siteGroups != null) {
                    for (String siteGroupName : siteGroups) {
                        Set<DeviceSerial> groupDevices = groupDevicesMap.get(siteGroupName);

                        if (groupDevices != null) {
                            siteModel.addGroupMembers(siteGroupName, groupDevices);
                        }
                    }
                }

                siteModelMap.put(siteName, siteModel);
            }

            return siteModelMap.freeze();
        }
    }

    /**
     * Holds devices by serial, and interfaces and VLANs by the serial of their parent device, in
     * LinkedHashMaps that keep row order.
     */
    private static final class DeviceModelsManager {

        private final Map<DeviceSerial, EntityValidationResult<ExtendedDeviceDiscoveryModel>> deviceModelsMap =
                new LinkedHashMap<>();

        private final Map<DeviceSerial, Map<String, EntityValidationResult<ExtendedInterfaceDiscoveryModel>>> deviceInterfacesModelsMap =
                new LinkedHashMap<>();

        private final Map<DeviceSerial, Map<Integer, EntityValidationResult<ExtendedVlanDiscoveryModel>>> deviceVlansModelMap =
                new LinkedHashMap<>();

        /**
         * A repeated serial replaces the earlier device and returns a duplicate message naming
         * both rows.
         */
        public String addDeviceEntityValidationResult(EntityValidationResult<ExtendedDeviceDiscoveryModel> deviceValidationResult) {
            checkNull(deviceValidationResult);
            ExtendedDeviceDiscoveryModel deviceModel = deviceValidationResult.getEntity();

            if (deviceModel != null) {
                EntityValidationResult<ExtendedDeviceDiscoveryModel> previousDeviceValidationResult =
                        deviceModelsMap.put(deviceModel.getSerial(), deviceValidationResult);

                if (previousDeviceValidationResult != null) {
                    return String.format("Duplicate devices with device serial \"%s\" detected on rows %s and %s.",
                            deviceModel.getSerial().getSerialString(),
                            previousDeviceValidationResult.getRowNum(),
                            deviceValidationResult.getRowNum());
                }
            }

            return null;
        }

        /**
         * Returns only selected devices. Collectors.toMap builds a new map, which does not promise
         * row order.
         */
        public Map<DeviceSerial, ExtendedDeviceDiscoveryModel> getDeviceModelsMap() {
            return deviceModelsMap.entrySet().stream()
                    .filter(entry -> entry.getValue().getEntity().isSelected())
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getEntity()));
        }

        /**
         * Interfaces are grouped per device serial and keyed by name; a repeated name replaces the
         * earlier row and returns a duplicate message.
         */
        public String addInterfaceEntityValidationResult(DeviceSerial deviceSerial,
                                                         EntityValidationResult<ExtendedInterfaceDiscoveryModel> interfaceValidationResult) {
            checkNull(deviceSerial);
            checkNull(interfaceValidationResult);

            ExtendedInterfaceDiscoveryModel interfaceModel = interfaceValidationResult.getEntity();

            if (interfaceModel != null) {
                Map<String, EntityValidationResult<ExtendedInterfaceDiscoveryModel>> interfaceResultMap =
                        deviceInterfacesModelsMap.computeIfAbsent(deviceSerial, ds -> new LinkedHashMap<>());

                EntityValidationResult<ExtendedInterfaceDiscoveryModel> previousInterfaceValidationResult =
                        interfaceResultMap.put(interfaceModel.getName(), interfaceValidationResult);

                if (previousInterfaceValidationResult != null) {
                    return String.format("Duplicate interfaces with name \"%s\" detected on rows %s and %s.",
                            interfaceModel.getName(),
                            previousInterfaceValidationResult.getRowNum(),
                            interfaceValidationResult.getRowNum());
                }
            }

            return null;
        }

        /**
         * Each serial here was registered as a device before its interfaces, because interface
         * rows attach only to a valid parent device, so the device lookup finds it. Unselected
         * devices are dropped with all their interfaces. A selected device whose interfaces are
         * all unselected maps to an empty list.
         */
        public Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> getDeviceInterfaceModelsMap() {

            Map<DeviceSerial, List<ExtendedInterfaceDiscoveryModel>> deviceInterfaceModelsMap = new HashMap<>();

            for (Map.Entry<DeviceSerial, Map<String, EntityValidationResult<ExtendedInterfaceDiscoveryModel>>> entry : deviceInterfacesModelsMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                EntityValidationResult<ExtendedDeviceDiscoveryModel> deviceResult = deviceModelsMap.get(deviceSerial);

                if (deviceResult.getEntity().isSelected()) {
                    Map<String, EntityValidationResult<ExtendedInterfaceDiscoveryModel>> interfaceNameToModelMap = entry.getValue();

                    deviceInterfaceModelsMap.put(deviceSerial, interfaceNameToModelMap.values()
                            .stream()
                            .map(EntityValidationResult::getEntity)
                            .filter(ExtendedDiscoveryObjectModel::isSelected)
                            .collect(Collectors.toList()));
                }
            }

            return deviceInterfaceModelsMap;
        }

        /**
         * VLANs are grouped per device serial and keyed by index, so two names that parse to the
         * same index are duplicates.
         */
        public String addVlanEntityValidationResult(DeviceSerial deviceSerial,
                                                    EntityValidationResult<ExtendedVlanDiscoveryModel> vlanValidationResult) {
            checkNull(deviceSerial);
            checkNull(vlanValidationResult);

            ExtendedVlanDiscoveryModel vlanModel = vlanValidationResult.getEntity();

            if (vlanModel != null) {
                Map<Integer, EntityValidationResult<ExtendedVlanDiscoveryModel>> vlanResultMap =
                        deviceVlansModelMap.computeIfAbsent(deviceSerial, ds -> new LinkedHashMap<>());

                EntityValidationResult<ExtendedVlanDiscoveryModel> previousVlanValidationResult =
                        vlanResultMap.put(vlanModel.getVlanIndex(), vlanValidationResult);

                if (previousVlanValidationResult != null) {
                    return String.format("Duplicate VLAN with index \"%s\" detected on rows %s and %s.",
                            vlanModel.getVlanIndex(),
                            previousVlanValidationResult.getRowNum(),
                            vlanValidationResult.getRowNum());
                }
            }

            return null;
        }

        /**
         * Filters the same way as for interfaces: only the selected VLANs of selected devices are
         * returned.
         */
        public Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> getDeviceVlanModelsMap() {

            Map<DeviceSerial, List<ExtendedVlanDiscoveryModel>> deviceVlansModelsMap = new HashMap<>();

            for (Map.Entry<DeviceSerial, Map<Integer, EntityValidationResult<ExtendedVlanDiscoveryModel>>> entry : deviceVlansModelMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                EntityValidationResult<ExtendedDeviceDiscoveryModel> deviceResult = deviceModelsMap.get(deviceSerial);

                if (deviceResult.getEntity().isSelected()) {
                    Map<Integer, EntityValidationResult<ExtendedVlanDiscoveryModel>> vlanIndexToModelMap = entry.getValue();

                    deviceVlansModelsMap.put(deviceSerial, vlanIndexToModelMap.values()
                            .stream()
                            .map(EntityValidationResult::getEntity)
                            .filter(ExtendedDiscoveryObjectModel::isSelected)
                            .collect(Collectors.toList()));
                }
            }

            return deviceVlansModelsMap;
        }
    }
}
