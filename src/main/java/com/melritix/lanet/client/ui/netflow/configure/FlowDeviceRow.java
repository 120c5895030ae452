/*
 * Holds one device's row in a JIDE expandable tree table, with one child row built from each of
 * the device's interface DTOs. The row keeps a current DTO and an original DTO: a preview swaps in
 * another DTO and blocks editing, removing the preview restores the original, and committing makes
 * the current DTO the new original. Every swap of DTO rebuilds the child rows from it. The
 * flow-status cells are summed up from the children's checkbox values, the tags cell merges device
 * and interface tags, and editing the device type writes the new type back through the config
 * manager. Tooltips are built as HTML, partly from the device's config model.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.grid.DefaultExpandableRow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FlowDeviceRow represents an expandable table row for a device, with one
 * child row per interface. It displays the following information
 *
 * - Device or Interface name
 * - Device type
 * - IP Address
 * - Description
 * - TNF configuration status
 * - FNF configuration status
 * - AVC configuration status
 * - Medianet configuration status
 * - Custom FNF configuration status
 * - Tags
 *
 */
@SuppressWarnings("serial")
public class FlowDeviceRow extends DefaultExpandableRow implements Comparable<FlowDeviceRow> {

    /**
     * Only changes through setSelected, which ignores the request unless isDtoOk is true.
     */
    private boolean isSelected = false;
    /**
     * Pushed down to every child row, and it also decides whether the row can expand.
     */
    private boolean isConfigureMode = false;
    /**
     * While true, isCellEditable returns false for every column and setValueAt does nothing.
     */
    private boolean isPreviewMode = false;

    /**
     * Shown in the tags column when neither the device nor its interfaces carry any tag.
     */
    private static final String NODATA_PLACEHOLDER = "-";
    private final boolean showInterfaceTagsInDeviceRow = true;

    private final SdfConfigManager configManager;
    private final ClientPreferences clientPreferences;

    /**
     * The DTO that every cell and tooltip reads from. During a preview it points at the preview
     * DTO.
     */
    private FlowDeviceDto dto;
    /**
     * The DTO that removePreviewFromInterfaceRows goes back to. It is assigned by reference, not
     * copied, so it is the same object dto pointed at when it was set.
     */
    private FlowDeviceDto originalDto;

    /**
     * Builds the child rows at once, so a new row is in view mode and can't be selected until
     * isDtoOk holds.
     */
    public FlowDeviceRow(FlowDeviceDto deviceDto, SdfConfigManager configManager, ClientPreferences preferences) {
        super();
        dto = deviceDto;
        // At the start both fields refer to the same DTO, so removing a preview without a commit
        // comes back to this one.
        originalDto = dto;
        this.configManager = configManager;
        this.clientPreferences = preferences;

        List<FlowInterfaceRow> interfaceRows = createInterfaceRowChildren();
        for (FlowInterfaceRow irow : interfaceRows) {
            this.addChild(irow);
        }
    }

    public FlowDeviceDto getDto() {
        return dto;
    }

    /**
     * Refreshes the DTO in place from newly loaded device data, then rebuilds the children because
     * the set of interfaces may have changed.
     */
    public void updateConfigModel(ConfigModel model, DeviceInfo deviceInfo, DeviceSettings deviceSettings, UserDefinedEntityProperties userEntityProperties, boolean isIosXe) {
        dto.updateConfigModel(model, deviceInfo, deviceSettings, userEntityProperties);
        dto.setIosXe(isIosXe);
        // Fixes the refreshed DTO as the baseline. If a preview is active, dto is the preview
        // object, and that object becomes the baseline.
        this.originalDto = dto;

        // The old children wrap the old interface DTOs, so they are dropped before new ones are
        // created.
        this.removeAllChildren();
        List<FlowInterfaceRow> interfaceRows = createInterfaceRowChildren();
        for (FlowInterfaceRow irow : interfaceRows) {
            this.addChild(irow);
        }

        // New children start out with their own default mode, so the device's current configure
        // mode is pushed down to them again.
        this.setIsConfigureMode(this.isConfigureMode);
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        if (isDtoOk()) {
            this.isSelected = isSelected;
        }
    }

    /**
     * Assumes every child is a FlowInterfaceRow. The cast throws if any other row type was added
     * as a child.
     */
    public void setIsConfigureMode(boolean isConfigureMode) {
        this.isConfigureMode = isConfigureMode;
        int childCount = this.getChildrenCount();
        FlowInterfaceRow irow = null;
        for (int i = 0; i < childCount; i++) {
            irow = (FlowInterfaceRow) this.getChildAt(i);
            irow.setIsConfigureMode(this.isConfigureMode);
        }
    }

    public DeviceSerial getSerial() {
        return dto.getSerial();
    }

    public String getDescription() {
        return dto.getDescription();
    }

    public String getName() {
        return dto.getName(this.clientPreferences);
    }

    public Ipv4Address getIpAddress() {
        return dto.getIpAddress();
    }

    /**
     * Wraps each interface DTO of the current dto in a new row. It doesn't add them as children;
     * the callers do that after clearing the old ones.
     */
    public List<FlowInterfaceRow> createInterfaceRowChildren() {
        List<FlowInterfaceRow> rows = new ArrayList<>();
        for (FlowInterfaceDto ifDto : dto.getInterfaceDtos()) {
            FlowInterfaceRow ifRow = new FlowInterfaceRow(ifDto);
            rows.add(ifRow);
        }
        // Sorted by FlowInterfaceRow's natural order, so the children show up in that order
        // whatever order the DTO lists them in.
        Collections.sort(rows); // sort interface rows
        return rows;
    }

    /**
     * Ends a preview: goes back to the baseline DTO, turns editing back on, and rebuilds the
     * children from the baseline's interfaces.
     */
    public void removePreviewFromInterfaceRows() {
        dto = originalDto;
        isPreviewMode = false;

        this.removeAllChildren();
        List<FlowInterfaceRow> interfaceRows = createInterfaceRowChildren();
        for (FlowInterfaceRow irow : interfaceRows) {
            this.addChild(irow);
            // The configure mode is applied again to each rebuilt child so they match the device
            // row.
            irow.setIsConfigureMode(isConfigureMode);
        }
    }

    /**
     * Shows a preview DTO in place of the current one. The baseline is kept, and the new children
     * are not given the configure mode here.
     */
    public void applyPreviewToInterfaceRows(FlowDeviceDto previewDto) {
        dto = previewDto;
        isPreviewMode = true;

        this.removeAllChildren();
        List<FlowInterfaceRow> interfaceRows = createInterfaceRowChildren();
        for (FlowInterfaceRow irow : interfaceRows) {
            this.addChild(irow);
        }
    }

    /**
     * Only the child rows roll back their own edits. dto and originalDto stay as they are.
     */
    public void revertChanges() {
        FlowInterfaceRow irow = null;
        int childCount = this.getChildrenCount();
        for (int i = 0; i < childCount; i++) {
            irow = (FlowInterfaceRow) this.getChildAt(i);
            irow.revertChanges();
        }
    }

    public void commitChanges() {
        // The DTO folds its interface edits into itself first, then it becomes the baseline, and
        // then each child commits. A later removePreviewFromInterfaceRows comes back to this
        // committed state.
        dto.commitFlowInterfaceDtos();
        this.originalDto = dto;
        FlowInterfaceRow irow = null;
        int childCount = this.getChildrenCount();
        for (int i = 0; i < childCount; i++) {
            irow = (FlowInterfaceRow) this.getChildAt(i);
            irow.commitChanges();
        }
    }

    /**
     * Returns true as soon as one child reports changes. Device-level fields such as the device
     * type are not counted here.
     */
    public boolean hasChanges() {
        int childCount = this.getChildrenCount();
        FlowInterfaceRow irow = null;
        for (int i = 0; i < childCount; i++) {
            irow = (FlowInterfaceRow) this.getChildAt(i);

            if (irow.hasChanges()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yields NOT_AVAILABLE when the device lacks the feature for that column. Otherwise it yields
     * CONFIGURED if any child's cell in that column is Boolean true, else NOT_CONFIGURED. For
     * example, with three interfaces where only the second is checked, the answer is CONFIGURED.
     */
    public FlowConfigStatus getFlowConfigStatusFor(FlowTreeColumn aColumn) {
        if (isColumnFeatureAvailable(aColumn)) {
            int childCount = this.getChildrenCount();
            FlowInterfaceRow irow = null;
            for (int i = 0; i < childCount; i++) {
                irow = (FlowInterfaceRow) this.getChildAt(i);
                Object value = irow.getValueAt(aColumn.getIndex());//checkboxes
                // Child cells that aren't Booleans, such as null, are skipped and don't count as
                // configured.
                if (value instanceof Boolean) {
                    if ((Boolean) irow.getValueAt(aColumn.getIndex())) { //checkboxes
                        return FlowConfigStatus.CONFIGURED;
                    }
                }
            }
            // Also reached when the device has no interfaces at all.
            return FlowConfigStatus.NOT_CONFIGURED;
        } else {
            return FlowConfigStatus.NOT_AVAILABLE;
        }
    }

    /**
     * Status columns return an icon rather than a value, so the device row shows a summary of its
     * interfaces and not a checkbox of its own.
     */
    @Override
    public Object getValueAt(int columnIndex) {
        // The index is turned into the enum by FlowTreeColumn, so the switch below depends on that
        // mapping matching the table's columns.
        FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);

        switch (aColumn) {
            case SELECTED_COLUMN:
                return this.isSelected;
            case DEVICEINTERFACE_COLUMN:
                return dto.getName(this.clientPreferences);
            case DEVICETYPE_COLUMN:
                return dto.getFnfConfigType().getDisplayName();
            case IPADDRESS_COLUMN:
                return dto.getIpAddress();
            case DESCRIPTION_COLUMN:
                return dto.getDescription();
            case TNF_COLUMN:
            case FNF_COLUMN:
            case AVC_COLUMN:
            case MEDIANET_COLUMN:
            case CUSTOMFNF_COLUMN:
                FlowConfigStatus flowConfigStatus = getFlowConfigStatusFor(aColumn);
                return flowConfigStatus.getIcon();
            case TAGS_COLUMN:
                // Tags are sorted, and interface tags already in the list are not added twice.
                List<EntityTag> allTags = getAllChildrenTags(true);
                String csvTags = "";

                // Joins the display names with ", " and puts no separator after the last one. For
                // example, tags A and B give "A, B".
                for (int i = 0; i < allTags.size(); i++) {
                    csvTags += allTags.get(i).getDisplayName();
                    if (allTags.size() != i + 1) {
                        csvTags += ", ";
                    }
                }
                if (csvTags.isEmpty()) {
                    return NODATA_PLACEHOLDER;
                }
                return csvTags;
            default:
                break;
        }
        // Columns that the switch doesn't handle come back as null.
        return null;
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        // Checked first, so during a preview even the selection box is locked.
        if (this.isPreviewMode) {
            return false;
        }
        FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
        switch (aColumn) {
            case SELECTED_COLUMN:
                // The selection box can only be edited when the config model and server address
                // are loaded, which matches the guard in setSelected.
                return isDtoOk();
            case DEVICETYPE_COLUMN:
                return true;
            case TNF_COLUMN:
            case FNF_COLUMN:
            case AVC_COLUMN:
            case MEDIANET_COLUMN:
            case CUSTOMFNF_COLUMN:
            case TAGS_COLUMN:
            default:
                return false;
        }
    }

    /**
     * Only the selection and device type columns are handled here. Any other column goes to the
     * JIDE base row.
     */
    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (this.isPreviewMode) {
            return;
        }
        FlowTreeColumn aColumn = FlowTreeColumn.getColumn(columnIndex);
        FnfConfigType fnfConfigType = null;

        switch (aColumn) {
            case SELECTED_COLUMN:
                if (value instanceof Boolean) {
                    setSelected((Boolean) value);
                }
                break;
            case DEVICETYPE_COLUMN:
                // The editor may hand over the enum itself or its name. Both update the DTO and
                // the stored device info the same way.
                if (value instanceof FnfConfigType) {
                    fnfConfigType = (FnfConfigType) value;
                    dto.setFnfConfigType(fnfConfigType);
                    // The new type is written to the config manager as well, not just to the row's
                    // DTO.
                    setFnfConfigType(dto.getSerial(), fnfConfigType);
                } else if (value instanceof String) {
                    // The string is turned into an FnfConfigType by FnfConfigType.typeFromName.
                    fnfConfigType = FnfConfigType.typeFromName((String) value);
                    dto.setFnfConfigType(fnfConfigType);
                    setFnfConfigType(dto.getSerial(), fnfConfigType);
                }
                break;
            default:
                super.setValueAt(value, columnIndex);
        }
    }

    /**
     * Interface children can only be expanded in configure mode. In any other mode the device
     * shows as one summary line.
     */
    @Override
    public boolean isExpandable() {
        return isConfigureMode;
    }

    /**
     * DeviceInfo.setFnfConfigType returns a DeviceInfo that is stored back, so the result of that
     * call, not the DeviceInfo that was read, is what gets saved.
     */
    private void setFnfConfigType(DeviceSerial deviceSerial, FnfConfigType fnfConfigType) {

        DeviceInfo di = configManager.getDeviceInfo(deviceSerial);
        DeviceInfo ndi = di.setFnfConfigType(fnfConfigType);
        configManager.setDeviceInfo(deviceSerial, ndi);
    }

    /**
     * Starts with all the device's own tags, then adds each interface tag not already present,
     * judged by the tag's equals. Sorting uses EntityTag's natural order.
     */
    public List<EntityTag> getAllChildrenTags(boolean sorted) {
        List<EntityTag> allInterfaceTags = new ArrayList<>();
        // device tags
        allInterfaceTags.addAll(dto.getTags());
        // interface tags
        for (FlowInterfaceDto ifDto : dto.getInterfaceDtos()) {
            for (EntityTag aTag : ifDto.getTags()) {
                // The contains check means a tag on both the device and an interface, or on
                // several interfaces, is listed once.
                if (!allInterfaceTags.contains(aTag)) {
                    allInterfaceTags.add(aTag);
                }
            }
        }
        if (sorted) {
            Collections.sort(allInterfaceTags);
        }
        return allInterfaceTags;
    }

    /**
     * Tells whether the device supports the feature behind a status column. Any column that isn't
     * a status column counts as unavailable.
     */
    public boolean isColumnFeatureAvailable(FlowTreeColumn aColumn) {
        switch (aColumn) {
            case TNF_COLUMN:
                return dto.isTnfCapable();
            case FNF_COLUMN:
                return dto.isFnfCapable();
            case AVC_COLUMN:
                // AVC counts as available if the device has either the AVC capability or the
                // unified performance monitor capability.
                return dto.isAvcCapable() || dto.isUnifiedPerfmonCapable();
            case MEDIANET_COLUMN:
                return dto.isMedianetCapable();
            case CUSTOMFNF_COLUMN:
                // Custom FNF uses the same capability as the FNF column, so the two are always
                // both available or both not.
                return dto.isFnfCapable();
            default:
                return false;
        }
    }

    /**
     * Orders rows by lower-cased display name, then by IP address. For example, "Router1" and
     * "router1" tie on name, so their IP addresses decide.
     */
    @Override
    public int compareTo(FlowDeviceRow o) {
        String o1Name = this.dto.getName(this.clientPreferences).toLowerCase();
        // The other row's name is also resolved with this row's preferences, so both names are
        // formatted the same way.
        String o2Name = o.dto.getName(this.clientPreferences).toLowerCase();
        int result = o1Name.compareTo(o2Name);
        if (result == 0) {
            result = this.dto.getIpAddress().compareTo(o.dto.getIpAddress());
        }
        return result;
    }

    /**
     * Counts a device as loaded when it has both a config model and a server address. Selection,
     * editing and tooltips all depend on this.
     */
    public boolean isDtoOk() {
        return getConfigModel() != null && this.dto.getServerAddress() != null;
    }

    /**
     * Starts with the device name in bold, then adds text for the given column. A device that
     * isn't loaded gets a refresh hint instead.
     */
    public String getTooltip(FlowTreeColumn aColumn) {
        StringBuilder tooltip = new StringBuilder();
        tooltip.append("<html>");

        tooltip.append("<b>");
        tooltip.append(dto.getName(this.clientPreferences)).append("<br>");
        tooltip.append("</b>");
        if (isDtoOk()) {
            switch (aColumn) {
                case SELECTED_COLUMN:
                case DEVICEINTERFACE_COLUMN:
                    tooltip.append("IP Address: " + dto.getIpAddress().format());
                    break;

                case DEVICETYPE_COLUMN:
                    tooltip.append(dto.getFnfConfigType().getDisplayName());
                    break;
                case IPADDRESS_COLUMN:
                    tooltip.append(dto.getIpAddress().format());
                    break;
                case DESCRIPTION_COLUMN:
                    String description = dto.getDescription();
                    // The chars 13 and 10 are carriage return and line feed, so each CRLF pair in
                    // the description becomes an HTML line break.
                    char newline = (char) 13;
                    char enter = (char) 10;
                    String newlineAndEnter = "" + newline + enter;
                    // Only CRLF pairs are replaced. A lone LF or CR is left as it is.
                    tooltip.append(description.replaceAll(newlineAndEnter, "<br>"));
                    break;

                case TNF_COLUMN:
                case FNF_COLUMN:
                case AVC_COLUMN:
                case MEDIANET_COLUMN:
                case CUSTOMFNF_COLUMN:
                    // The status columns get a summary line plus, where it applies, the policy,
                    // monitor and interface names.
                    tooltip.append(getCheckboxTooltip(aColumn));
                    break;
                case TAGS_COLUMN:
                    List<EntityTag> allTags = getAllChildrenTags(true);
                    String csvTags = "";
                    for (int i = 0; i < allTags.size(); i++) {
                        csvTags += allTags.get(i).getDisplayName();
                        if (allTags.size() != i + 1) {
                            csvTags += ", ";
                        }
                    }
                    tooltip.append(csvTags);
                    break;
                default:
                    break;
            }
        } else {
            String msg = "Could not load configuration. <br>Please refresh device.";
            tooltip.append(msg);
        }
        tooltip.append("</html>");
        return tooltip.toString();
    }

    /**
     * Writes a status line for the column from getFlowConfigStatusFor, then lists the matching
     * entities from the config model. "- " marks an entity and "--- " marks an interface under it.
     */
    private String getCheckboxTooltip(FlowTreeColumn aColumn) {
        // A constant decides whether per-interface lines are added under each entity.
        boolean includeInterfaceNames = FlowConfigConstants.TOOLTIP_INCLUDE_IF_NAMES;
        String entityLevel = "- ";
        String interfaceLevel = "--- ";
        StringBuilder tooltip = new StringBuilder();
        ConfigModel model = getConfigModel();

        FlowConfigStatus flowConfigStatus = getFlowConfigStatusFor(aColumn);

        // With no config model, nothing is written, not even the status line.
        if (model != null) {
            switch (aColumn) {
                case TNF_COLUMN:
                    if (FlowConfigStatus.NOT_AVAILABLE.equals(flowConfigStatus)) {
                        tooltip.append("Traditional NetFlow not supported.");
                    } else if (FlowConfigStatus.CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("Traditional NetFlow configured");
                    } else if (FlowConfigStatus.NOT_CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("Traditional NetFlow not configured");
                    }
                    tooltip.append("<br>");
                    if (includeInterfaceNames) {
                        List<String> ingressEnabledInterfaces = model.getNetFlowIngressEnabledInterfaces();
                        List<String> egressEnabledInterfaces = model.getNetFlowEgressEnabledInterfaces();
                        // Copied into a new list so the sort doesn't reorder the model's own list.
                        List<String> selectedInterfaces = new ArrayList<>(model.getInterfaceNames());
                        Collections.sort(selectedInterfaces);
                        for (String selectedInterface : selectedInterfaces) {
                            boolean foundIngress = ingressEnabledInterfaces.contains(selectedInterface);
                            boolean foundEgress = egressEnabledInterfaces.contains(selectedInterface);
                            // Interfaces with NetFlow on in neither direction are left out. One
                            // enabled both ways reads, for example, "--- Gi0/1:  (ingress,
                            // egress)".
                            if (foundIngress || foundEgress) { // only write out information if we found it somewhere
                                tooltip.append(interfaceLevel);
                                tooltip.append(selectedInterface);
                                tooltip.append(":  (");
                                if (foundIngress) {
                                    tooltip.append("ingress");
                                }
                                // The comma goes in only when ingress was written first, so a lone
                                // direction shows without a separator.
                                if (foundEgress) {
                                    if (foundIngress) {
                                        tooltip.append(", ");
                                    }
                                    tooltip.append("egress");
                                }
                                tooltip.append(")<br>");
                            }
                        }
                    }
                    break;
                case FNF_COLUMN:
                    if (FlowConfigStatus.NOT_AVAILABLE.equals(flowConfigStatus)) {
                        tooltip.append("Flexible NetFlow not supported");
                    } else if (FlowConfigStatus.CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX FNF configuration found");
                    } else if (FlowConfigStatus.NOT_CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX FNF not configured");
                    }
                    tooltip.append("<br>");
                    // Only flow monitors that match the NORMAL template are listed. Each is
                    // followed by the interfaces it watches in either direction.
                    for (FlowMonitor fm : model.getFlowMonitors()) {
                        if (FnfTemplate.isValidTemplateForType(FnfTemplate.TemplateType.NORMAL, fm)) {
                            tooltip.append(entityLevel).append(fm.getName()).append("<br>");
                            // The interface list for a monitor is built only when that monitor
                            // watches at least one interface.
                            if (includeInterfaceNames
                                    && (fm.hasIngressMonitoredInterfaces() || fm.hasEgressMonitoredInterfaces())) {
                                List<String> selectedInterfaces = new ArrayList<>(model.getInterfaceNames());
                                Collections.sort(selectedInterfaces);
                                for (String selectedInterface : selectedInterfaces) {
                                    if (fm.getIngressMonitoredInterfaces().contains(selectedInterface)
                                            || fm.getEgressMonitoredInterfaces().contains(selectedInterface)) {
                                        tooltip.append(interfaceLevel).append(selectedInterface).append("<br>");
                                    }
                                }
                            }
                        }
                    }
                    break;
                case AVC_COLUMN:
                    if (FlowConfigStatus.NOT_AVAILABLE.equals(flowConfigStatus)) {
                        tooltip.append("AVC not supported");
                    } else if (FlowConfigStatus.CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX AVC configuration found");
                    } else if (FlowConfigStatus.NOT_CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX AVC not configured");
                    }
                    tooltip.append("<br>");
                    // Lists policies that match the AVC template. The interfaces follow the whole
                    // policy list, not each policy.
                    List<Policy> policies = model.getPolicies();
                    for (Policy policy : policies) {
                        if (FnfTemplate.isValidTemplateForType(FnfTemplate.TemplateType.AVC, policy)) {
                            tooltip.append(entityLevel).append(policy.getName()).append("<br>");
                        }
                    }
                    if (includeInterfaceNames) {
                        List<String> selectedInterfaces = new ArrayList<>(model.getInterfaceNames());
                        Collections.sort(selectedInterfaces);
                        for (String selectedInterface : selectedInterfaces) {
                            // The interface check also takes NBAR capability, the server address
                            // and the device type, so the same interface can list differently on
                            // different devices.
                            boolean hasSetting = FnfTemplate.interfaceHasFnfTemplateSetting(FnfTemplate.TemplateType.AVC, selectedInterface, model, dto.isNbarCapable(), this.dto.getServerAddress(),
                                    this.dto.getFnfConfigType());
                            if (hasSetting) {
                                tooltip.append(interfaceLevel).append(selectedInterface).append("<br>");
                            }
                        }
                    }
                    break;
                case MEDIANET_COLUMN:
                    if (FlowConfigStatus.NOT_AVAILABLE.equals(flowConfigStatus)) {
                        tooltip.append("Medianet not supported");
                    } else if (FlowConfigStatus.CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX medianet configuration found");
                    } else if (FlowConfigStatus.NOT_CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("LiveNX medianet not configured");
                    }
                    tooltip.append("<br>");
                    // Medianet uses PERFMON-template policies, and the sorted interfaces are
                    // listed under each matching policy.
                    for (Policy policy : model.getPolicies()) {
                        if (FnfTemplate.isValidTemplateForType(FnfTemplate.TemplateType.PERFMON, policy)) {
                            tooltip.append(entityLevel).append(policy.getName()).append("<br>");
                            if (includeInterfaceNames) {
                                List<String> selectedInterfaces = new ArrayList<>(model.getInterfaceNames());
                                Collections.sort(selectedInterfaces);
                                for (String selectedInterface : selectedInterfaces) {
                                    boolean hasSetting = FnfTemplate.interfaceHasFnfTemplateSetting(FnfTemplate.TemplateType.PERFMON, selectedInterface, model, dto.isNbarCapable(),
                                            this.dto.getServerAddress(), this.dto.getFnfConfigType());
                                    if (hasSetting) {
                                        tooltip.append(interfaceLevel).append(selectedInterface).append("<br>");
                                    }
                                }
                            }
                        }
                    }
                    break;
                case CUSTOMFNF_COLUMN:
                    if (FlowConfigStatus.NOT_AVAILABLE.equals(flowConfigStatus)) {
                        tooltip.append("Flexible NetFlow not supported");
                    } else if (FlowConfigStatus.CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("Custom Flexible NetFlow configurations found");
                    } else if (FlowConfigStatus.NOT_CONFIGURED.equals(flowConfigStatus)) {
                        tooltip.append("No custom Flexible NetFlow configurations found.");
                    }
                    tooltip.append("<br>");
                    for (FlowMonitor fm : model.getFlowMonitors()) {
                        // A monitor counts as custom when it matches no known template object,
                        // which is the reverse of the test for the FNF column.
                        if (!FnfTemplate.isValidTemplateObject(fm)) {
                            tooltip.append(entityLevel).append(fm.getName()).append("<br>");
                            if (includeInterfaceNames && (fm.hasIngressMonitoredInterfaces() || fm.hasEgressMonitoredInterfaces())) {
                                List<String> selectedInterfaces = new ArrayList<>(model.getInterfaceNames());
                                Collections.sort(selectedInterfaces);
                                for (String selectedInterface : selectedInterfaces) {
                                    if (fm.getIngressMonitoredInterfaces().contains(selectedInterface)
                                            || fm.getEgressMonitoredInterfaces().contains(selectedInterface)) {
                                        tooltip.append(interfaceLevel).append(selectedInterface).append("<br>");
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return tooltip.toString();
    }

    /**
     * Reads the model from whichever DTO is current, so a preview changes what isDtoOk and the
     * tooltips see.
     */
    public ConfigModel getConfigModel() {
        return dto.getConfigModel();
    }
}
