/*
 * The contract a table model must meet to show flex flow entries. One flex template defines the
 * top-level columns and a nested template defines the columns of nested rows. Data arrives as
 * datasets keyed by one or more info-element ids, each with its options manager and entry list.
 * The rest of the contract holds sort state, the data time range, column names per info element,
 * row lookup and an optional filter.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.commons.ui.dashboard.combined.FlexTableFilter;

import java.util.List;
import java.util.Map;

public interface FlexEntryTableModel {

    /**
     * getFlexTemplate is what FlexTable reads before rebuilding its columns. A null template there
     * leaves the columns as they are.
     */
    public void setFlexTemplate(FlexFlowTemplateConfiguration flexTemplate);

    public FlexFlowTemplateConfiguration getFlexTemplate();

    public void setNestedFlexTemplate(FlexFlowTemplateConfiguration nestedFlexTemplate);

    public FlexFlowTemplateConfiguration getNestedFlexTemplate();

    public void addDataset(InfoElementId ieid, FlexFlowOptionsManager manager, List<SystemFlexEntry> entries);

    /**
     * The list form takes several info-element ids for a single options manager and entry list,
     * where the other overload takes just one id.
     */
    public void addDataset(List<InfoElementId> ieids, FlexFlowOptionsManager manager, List<SystemFlexEntry> entries);

    public void clearDatasets();

    public InfoElementId getSortBy();

    public void setSortBy(InfoElementId sortBy);

    /**
     * FlexTable applies these ids as sort columns, in list order, after every model change, all in
     * the direction given by getSortAscending.
     */
    public List<InfoElementId> getSortByOptions();

    public void setSortByOptions(List<InfoElementId> sortByOptions);

    public boolean getSortAscending();

    public void setSortAscending(boolean sortAscending);

    public long getDataStartTime();

    public void setDataStartTime(long startTime);

    public long getDataEndTime();

    public void setDataEndTime(long endTime);

    public Map<InfoElementId, String> getFieldNameMap();

    /**
     * FlexTable passes this map to FlexTableUtils.setupColumns when it rebuilds its columns.
     */
    public void setFieldNameMap(Map<InfoElementId, String> fieldNameMap);

    public SystemFlexEntry getEntryAt(int row);

    public FlexFlowOptionsManager getFlexFlowOptionsManager();

    public void setFilter(FlexTableFilter filter);

    public void enableFilter(boolean shouldEnable);
}
