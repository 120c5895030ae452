/*
 * Holds the changeable settings of a system flow view: merging flags, color mapping, display
 * filter id, top-N value, query time and poll interval, selected flow technology types and a
 * search string. Objects come only from the static newInstance factories. The full constructor
 * checks several arguments for null and copies the technology set into its own field. Query time
 * has two modes: setQueryDate pins a fixed date, setQueryCurrentDate returns to live time, and
 * getQueryDate refreshes the stored date on each call while live. The query setters raise
 * hasSetQueryParams, which stays raised until clearHasSetQueryParams is called.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepository;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The no-argument constructor keeps the field defaults below. An object from newInstance()
 * therefore starts with merged flows on, display-filter coloring, the top 50 entries, live query
 * time, the device poll interval and an empty technology set.
 */
public class NFSystemViewSettings implements NFViewSettings {

    private static final Logger LOGGER = LogManager.getLogger();

    // default settings
    private boolean useMergedFlows = true;
    private boolean useBidirectionalMerging = false;
    private ColorMappingType colorMappingType = ColorMappingType.DISPLAY_FILTER;
    private UUID selectedDisplayFilterUuid = NFDisplayFilterRepository.DEFAULT_FILTER_GROUP_UUID;
    private ResolvedNFDisplayFilter displayFilter;
    /**
     * The default selects the top 50 entries. Both the full constructor and setNFlowSetValue
     * reject null, so this field never becomes null.
     */
    private NFlowSetValue nFlowSetValue = new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 50);

    // time settings
    private Date queryDate;
    /**
     * While this is true, getQueryDate overwrites queryDate with the current time on every read.
     * setQueryDate clears it and setQueryCurrentDate sets it.
     */
    private boolean isQueryingCurrentDate = true;
    /**
     * setQueryDate, setQueryCurrentDate and setQueryPollInterval raise this flag. On an existing
     * object only clearHasSetQueryParams lowers it, so it shows whether query settings changed
     * since the last clear.
     */
    private boolean hasSetQueryParams = false;
    private NFPollIntervals queryPollInterval = NFPollIntervals.DEVICE_INTERVAL;

    /**
     * Declared volatile so a value written by setViewRefreshed on one thread is visible to readers
     * on another. No method in this class sets it back to false.
     */
    private volatile boolean viewRefreshed = false;

    // flow type
    private Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = new LinkedHashSet<FlowTechnologyTypeDefinition>();
    /**
     * setSearchString maps null to this empty string.
     */
    private String searchString = "";

    /**
     * Leaves every field at its declared default. queryDate stays null until getQueryDate runs in
     * live mode or setQueryDate is called.
     */
    private NFSystemViewSettings() {
    }

    /**
     * All null checks run before any assignment, so a failing check stops construction before any
     * field is set. The technology set is added into this object's own LinkedHashSet, which keeps
     * the caller's iteration order.
     */
    private NFSystemViewSettings(boolean useMergedFlows, boolean useBidirectionalMerging, ColorMappingType colorMappingType,
                                 UUID selectedDisplayFilterUuid, String searchString, NFlowSetValue nFlowSetValue, Date queryDate,
                                 boolean isQueryingCurrentDate, boolean hasSetQueryParams, NFPollIntervals queryPollInterval,
                                 Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions, boolean viewRefreshed) {

        ValidationUtils.checkNull(colorMappingType);
        ValidationUtils.checkNull(selectedDisplayFilterUuid);
        ValidationUtils.checkNull(nFlowSetValue);
        ValidationUtils.checkNull(queryDate);
        ValidationUtils.checkNull(flowTechnologyTypeDefinitions);

        this.useMergedFlows = useMergedFlows;
        this.useBidirectionalMerging = useBidirectionalMerging;
        this.colorMappingType = colorMappingType;
        this.selectedDisplayFilterUuid = selectedDisplayFilterUuid;
        this.searchString = searchString;
        this.nFlowSetValue = nFlowSetValue;
        this.queryDate = queryDate;
        this.isQueryingCurrentDate = isQueryingCurrentDate;
        this.hasSetQueryParams = hasSetQueryParams;
        this.queryPollInterval = queryPollInterval;
        this.viewRefreshed = viewRefreshed;
        // The elements are added to a separate set instead of keeping the caller's set. Later adds
        // or removes on either set therefore do not affect the other.
        this.flowTechnologyTypeDefinitions.addAll(flowTechnologyTypeDefinitions);
    }

    public static NFSystemViewSettings newInstance() {
        return new NFSystemViewSettings();
    }

    /**
     * Sets the query time to live mode starting now, with the device poll interval. No query
     * parameters are marked as set and the view is not yet refreshed. Every technology type the
     * manager returns at this moment is preselected.
     */
    public static NFSystemViewSettings newInstance(boolean useMergedFlows, boolean useBidirectionalMerging,
                                                   ColorMappingType colorMappingType, UUID selectedDisplayFilterUuid,
                                                   String searchString, NFlowSetValue nFlowSetValue) {
        return new NFSystemViewSettings(useMergedFlows, useBidirectionalMerging, colorMappingType, selectedDisplayFilterUuid,
                searchString, nFlowSetValue, new Date(), true, false, NFPollIntervals.DEVICE_INTERVAL,
                FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), false);
    }

    /**
     * The date is read through getQueryDate, so a live source first updates its own date to now
     * before the copy is made. The technology set is read from the private field rather than
     * through getSelectedFlowTechnologyTypes. An empty source set therefore stays empty in the
     * copy instead of being expanded to all types.
     */
    public static NFSystemViewSettings newInstance(NFSystemViewSettings nfSystemViewSettings) {
        return new NFSystemViewSettings(

                nfSystemViewSettings.shouldUseMergedFlows(),
                nfSystemViewSettings.shouldUseBidirectionalMerging(),
                nfSystemViewSettings.getColorMappingType(),
                nfSystemViewSettings.getSelectedDisplayFilterUuid(),
                nfSystemViewSettings.getSearchString(),
                nfSystemViewSettings.getNFlowSetValue(),
                nfSystemViewSettings.getQueryDate(),
                nfSystemViewSettings.isQueryingCurrentDate,
                nfSystemViewSettings.hasSetQueryParams,
                nfSystemViewSettings.queryPollInterval,
                nfSystemViewSettings.flowTechnologyTypeDefinitions,
                nfSystemViewSettings.viewRefreshed
        );
    }

    @Override
    public boolean shouldUseMergedFlows() {
        return useMergedFlows;
    }

    @Override
    public void setUseMergedFlows(boolean useMergedFlows) {
        this.useMergedFlows = useMergedFlows;
    }

    @Override
    public boolean shouldUseBidirectionalMerging() {
        return useBidirectionalMerging;
    }

    public void setUseBidirectionalMerging(boolean useBidirectionalMerging) {
        this.useBidirectionalMerging = useBidirectionalMerging;
    }

    @Override
    public ColorMappingType getColorMappingType() {
        return colorMappingType;
    }

    @Override
    public void setColorMappingType(ColorMappingType colorMappingType) {
        this.colorMappingType = colorMappingType;
    }

    @Override
    public UUID getSelectedDisplayFilterUuid() {
        return selectedDisplayFilterUuid;
    }

    @Override
    public void setSelectedDisplayFilterUuid(UUID displayFilterUuid) {
        selectedDisplayFilterUuid = displayFilterUuid;
    }

    @Override
    public NFlowSetValue getNFlowSetValue() {
        return nFlowSetValue;
    }

    @Override
    public void setNFlowSetValue(NFlowSetValue nFlowSetValue) {
        ValidationUtils.checkNull(nFlowSetValue);
        this.nFlowSetValue = nFlowSetValue;
    }

    @Override
    public NFResources.EndPointType getEndPointType() {
        return NFResources.EndPointType.IP_ADDRESS;
    }

    @Override
    public void setEndPointType(NFResources.EndPointType endPointType) {
        // unimplemented
    }

    @Override
    public List<NFResources.NetflowTableColumnSettings> getTableColumnSettingsList(String tableName) {
        return null;
    }

    @Override
    public void setTableColumnSettingsList(String tableName, List<NFResources.NetflowTableColumnSettings> tableColumnList) {
        // unimplemented
    }

    /**
     * In live mode each call stores a fresh current time and returns it, so queryDate keeps the
     * time of the last read. In fixed mode the call returns the date given to setQueryDate.
     */
    @Override
    public Date getQueryDate() {
        if (isQueryingCurrentDate) { // always update query date to the current time
            queryDate = new Date();
        }
        return queryDate;
    }

    @Override
    public boolean isQueryingCurrentDate() {
        return isQueryingCurrentDate;
    }

    /**
     * Null is rejected before any field changes, so a failed call keeps the previous mode and
     * flag.
     */
    @Override
    public void setQueryDate(Date queryDate) {
        ValidationUtils.checkNull(queryDate);
        this.queryDate = queryDate;
        isQueryingCurrentDate = false;
        hasSetQueryParams = true;
    }

    /**
     * Leaves queryDate unchanged; the next getQueryDate call replaces it with the current time.
     */
    @Override
    public void setQueryCurrentDate() {
        isQueryingCurrentDate = true;
        hasSetQueryParams = true;
    }

    @Override
    public boolean hasSetQueryParams() {
        return hasSetQueryParams;
    }

    public void clearHasSetQueryParams() {
        hasSetQueryParams = false;
    }

    @Override
    public NFPollIntervals getQueryPollInterval() {
        return queryPollInterval;
    }

    /**
     * Null is rejected before the interval is stored and the flag is raised.
     */
    @Override
    public void setQueryPollInterval(NFPollIntervals queryPollInterval) {
        ValidationUtils.checkNull(queryPollInterval);
        this.queryPollInterval = queryPollInterval;
        hasSetQueryParams = true;
    }

    @Override
    public boolean hasViewBeenRefreshed() {
        return viewRefreshed;
    }

    @Override
    public void setViewRefreshed() {
        viewRefreshed = true;
    }

    /**
     * An empty selection means all types: the manager's full set is returned in place of the empty
     * field. A non-empty selection returns the internal set itself, so changes made through the
     * returned set change this object.
     */
    @Override
    public Set<FlowTechnologyTypeDefinition> getSelectedFlowTechnologyTypes() {
        if (flowTechnologyTypeDefinitions.size() == 0) {
            return FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions();
        }
        return flowTechnologyTypeDefinitions;
    }

    /**
     * The argument is copied before the field is cleared. Passing back the set returned by
     * getSelectedFlowTechnologyTypes, which is the same object, therefore keeps its contents
     * instead of emptying it. An empty argument brings back the getter's all-types result, and a
     * null argument throws before the field is touched.
     */
    @Override
    public void setSelectedFlowTechnologyTypes(Set<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions) {
        Set<FlowTechnologyTypeDefinition> selected = new LinkedHashSet<FlowTechnologyTypeDefinition>(flowTechnologyTypeDefinitions);
        this.flowTechnologyTypeDefinitions.clear();
        this.flowTechnologyTypeDefinitions.addAll(selected);
    }

    @Override
    public String getSearchString() {
        return searchString;
    }

    @Override
    public void setSearchString(String searchString) {
        this.searchString = searchString != null ? searchString : "";
    }
}
