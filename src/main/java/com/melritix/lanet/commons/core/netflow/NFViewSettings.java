/*
 * Contract for the changeable settings of a flow view. It covers merging options, color mapping,
 * endpoint type, display filter, column settings for each table, the flow-set value, query date
 * and poll interval, selected flow technologies and a search string. It also exposes flags for
 * whether query parameters have been set and whether the view has been refreshed, each with its
 * own setter or clear method.
 */
package com.melritix.lanet.commons.core.netflow;

import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface NFViewSettings {

    boolean shouldUseMergedFlows();

    void setUseMergedFlows(boolean mergeByNode);

    boolean shouldUseBidirectionalMerging();

    void setUseBidirectionalMerging(boolean useBidirectionalMerging);


    ColorMappingType getColorMappingType();

    void setColorMappingType(ColorMappingType colorMappingType);

    NFResources.EndPointType getEndPointType();

    void setEndPointType(NFResources.EndPointType endPointType);

    public UUID getSelectedDisplayFilterUuid();

    public void setSelectedDisplayFilterUuid(UUID id);

    /**
     * Column settings are stored and fetched per table name, so each table keeps its own list.
     */
    List<NFResources.NetflowTableColumnSettings> getTableColumnSettingsList(String tableName);

    void setTableColumnSettingsList(String tableName, List<NFResources.NetflowTableColumnSettings> tableColumnSettingsList);

    NFlowSetValue getNFlowSetValue();

    void setNFlowSetValue(NFlowSetValue nFlowSetValue);

    void setQueryDate(Date date);

    Date getQueryDate();

    boolean isQueryingCurrentDate();

    void setQueryCurrentDate();

    void setQueryPollInterval(NFPollIntervals interval);

    /**
     * hasSetQueryParams and clearHasSetQueryParams form a flag pair that callers can test and
     * reset. hasViewBeenRefreshed and setViewRefreshed form a similar pair, but this interface has
     * no reset for it.
     */
    boolean hasSetQueryParams();

    void clearHasSetQueryParams();

    NFPollIntervals getQueryPollInterval();

    boolean hasViewBeenRefreshed();

    void setViewRefreshed();

    Set<FlowTechnologyTypeDefinition> getSelectedFlowTechnologyTypes();

    void setSelectedFlowTechnologyTypes(Set<FlowTechnologyTypeDefinition> flowTechTypes);

    String getSearchString();

    void setSearchString(String searchString);
}
