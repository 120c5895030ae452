/*
 * Holds the settings of the per-device NetFlow view: the merging flags, color mapping, end-point
 * type, selected display-filter UUID, search string, selected flow-technology types and column
 * layouts for each table. It is serializable, but the per-table column map is transient, and
 * readObject rebuilds it empty, so column layouts are not carried across serialization. The NFlow
 * set value is one shared static object, and its setter ignores its argument. The query-date,
 * poll-interval and query-parameter methods throw UnsupportedOperationException. Instances are
 * created only through the newInstance factories, since both constructors are private.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NFDeviceViewSettings implements NFViewSettings, Serializable
{

    /**
     * Maps a table name to its ordered column settings; entries are added only by
     * setTableColumnSettingsList or by the copy factory.
     */
    private transient Map<String, List<NFResources.NetflowTableColumnSettings>> tableMap = new HashMap<>();

    private boolean useMergedFlows = true;
    private boolean useBidirectionalMerging = false;
    private ColorMappingType colorMappingType = ColorMappingType.DISPLAY_FILTER;
    private NFResources.EndPointType endPointType = NFResources.EndPointType.IP_ADDRESS;
    private UUID selectedDisplayFilterUuid = NFDisplayFilterRepository.DEFAULT_FILTER_GROUP_UUID;
    private ResolvedNFDisplayFilter displayFilter;
    private Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new HashSet<>();
    /**
     * Static, so every instance returns this same object from getNFlowSetValue.
     */
    private static final NFlowSetValue nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200);

    private String searchString = "";

    /**
     * Keeps the field defaults: merged flows on, bidirectional merging off, display-filter color
     * mapping, IP-address end points, the default filter group UUID, an empty search string and no
     * technology types.
     */
    private NFDeviceViewSettings() {
    }

    /**
     * defaultReadObject restores only the non-transient fields, and field initializers do not run
     * during deserialization, so tableMap would otherwise be null and the column-settings getter
     * and setter would throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.tableMap = new HashMap<>();
    }

    /**
     * Only colorMappingType and endPointType are null-checked; the UUID and search string are
     * stored as given. The technology types go through the setter, so they are copied into this
     * instance's own set, and a null set throws from the HashSet copy.
     */
    private NFDeviceViewSettings(boolean useMergedFlows, boolean useBidirectionalMerging, ColorMappingType colorMappingType, NFResources.EndPointType endPointType, UUID selectedDisplayFilterUuid, String searchString, Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(endPointType);

        this.useMergedFlows = useMergedFlows;
        this.useBidirectionalMerging = useBidirectionalMerging;
        this.colorMappingType = colorMappingType;
        this.endPointType = endPointType;
        this.selectedDisplayFilterUuid = selectedDisplayFilterUuid;
        this.searchString = searchString;
        setSelectedFlowTechnologyTypes(flowTechTypes);
    }

    public static NFDeviceViewSettings newInstance() {
        return new NFDeviceViewSettings();
    }

    public static NFDeviceViewSettings newInstance(boolean useMergedFlows, boolean useBidirectionalMerging, ColorMappingType colorMappingType, NFResources.EndPointType endPointType, UUID selectedDisplayFilterUuid, String searchString, Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        return new NFDeviceViewSettings(useMergedFlows, useBidirectionalMerging, colorMappingType, endPointType, selectedDisplayFilterUuid, searchString, flowTechTypes);
    }

    /**
     * Scalar fields are copied and the technology types are put into a new set. The table map gets
     * the same list objects, though, so changing a column list in place affects both instances.
     */
    public static NFDeviceViewSettings newInstance(NFDeviceViewSettings nfDeviceViewSettings) {
        NFDeviceViewSettings result = new NFDeviceViewSettings(
                nfDeviceViewSettings.shouldUseMergedFlows(),
                nfDeviceViewSettings.shouldUseBidirectionalMerging(),
                nfDeviceViewSettings.getColorMappingType(),
                nfDeviceViewSettings.getEndPointType(),
                nfDeviceViewSettings.getSelectedDisplayFilterUuid(),
                nfDeviceViewSettings.getSearchString(),
                nfDeviceViewSettings.getSelectedFlowTechnologyTypes()
        );
        result.tableMap.putAll(nfDeviceViewSettings.tableMap);
        return result;
    }

    @Override
    public boolean shouldUseMergedFlows() {
        return this.useMergedFlows;
    }

    @Override
    public void setUseMergedFlows(boolean useMergedFlows) {
        this.useMergedFlows = useMergedFlows;
    }

    @Override
    public boolean shouldUseBidirectionalMerging() {
        return this.useBidirectionalMerging;
    }

    public void setUseBidirectionalMerging(boolean useBidirectionalMerging) {
        this.useBidirectionalMerging = useBidirectionalMerging;
    }

    @Override
    public ColorMappingType getColorMappingType() {
        return this.colorMappingType;
    }

    @Override
    public void setColorMappingType(ColorMappingType colorMappingType) {
        this.colorMappingType = colorMappingType;
    }

    @Override
    public NFResources.EndPointType getEndPointType() {
        return this.endPointType;
    }

    @Override
    public void setEndPointType(NFResources.EndPointType endPointType) {
        this.endPointType = endPointType;
    }

    @Override
    public UUID getSelectedDisplayFilterUuid() {
        return this.selectedDisplayFilterUuid;
    }

    @Override
    public void setSelectedDisplayFilterUuid(UUID displayFilterUuid) {
        this.selectedDisplayFilterUuid = displayFilterUuid;
    }

    /**
     * Returns null for a table whose columns were never set.
     */
    @Override
    public List<NFResources.NetflowTableColumnSettings> getTableColumnSettingsList(String tableName) {
        return this.tableMap.get(tableName);
    }

    /**
     * Mutates the given settings, renumbering each column's index to its position in the list (a
     * three-column list gets 0, 1 and 2), and then stores that list itself rather than a copy. An
     * empty list is stored as is, and a null list throws in the loop.
     */
    @Override
    public void setTableColumnSettingsList(String tableName, List<NFResources.NetflowTableColumnSettings> tableColumnList) {
        int index = 0;
        for (NFResources.NetflowTableColumnSettings tableColumnSettings : tableColumnList) {
            tableColumnSettings.setColumnIndex(index);
            index++;
        }
        this.tableMap.put(tableName, tableColumnList);
    }

    @Override
    public NFlowSetValue getNFlowSetValue() {
        return nFlowSetValue;
    }


    /**
     * The argument is ignored, so getNFlowSetValue keeps returning the shared static value.
     */
    @Override
    public void setNFlowSetValue(NFlowSetValue nFlowSetValue) {
        // do nothing
    }

    /**
     * This and the other query methods below always throw, so code holding these settings must not
     * call them.
     */
    @Override
    public Date getQueryDate() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public boolean isQueryingCurrentDate() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public void setQueryDate(Date queryDate) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public void setQueryCurrentDate() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public NFPollIntervals getQueryPollInterval() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public void setQueryPollInterval(NFPollIntervals pollInterval) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    @Override
    public boolean hasSetQueryParams() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public void clearHasSetQueryParams() {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Always reports the view as refreshed, and setViewRefreshed records nothing.
     */
    @Override
    public boolean hasViewBeenRefreshed()
    {
        return true;
    }

    @Override
    public void setViewRefreshed()
    {

    }

    /**
     * Returns the internal set itself, so changes made through it change these settings directly.
     */
    @Override
    public Set<FlowTechnologyTypeDefinition> getSelectedFlowTechnologyTypes() {
        return flowTechnologyTypeDefinitions;
    }

    @Override
    public void setSelectedFlowTechnologyTypes(Set<FlowTechnologyTypeDefinition> flowTechTypes) {
        // Copied first, so passing this instance's own set back keeps it.
        Set<FlowTechnologyTypeDefinition> selected = new HashSet<>(flowTechTypes);
        flowTechnologyTypeDefinitions.clear();
        flowTechnologyTypeDefinitions.addAll(selected);
    }

    @Override
    public String getSearchString() {
        return searchString;
    }

    /**
     * A null argument is stored as the empty string, so the getter returns non-null after any call
     * to this setter.
     */
    @Override
    public void setSearchString(String searchString) {
        this.searchString = searchString != null ? searchString : "";
    }
}
