/*
 * Contract for merging a list of flex data entries into a new list, given an options manager.
 */
package com.melritix.lanet.commons.core.tech.alerts.task;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.List;

public interface ServerAggregator
{
    List<FlexDataEntry> aggregate(List<FlexDataEntry> flexDataEntries, FlexFlowOptionsManager optionsManager);
}
