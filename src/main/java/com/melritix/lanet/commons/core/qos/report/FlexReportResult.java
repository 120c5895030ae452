/*
 * Holds a list of flex data entries together with an optional options manager; the one-argument
 * constructor leaves the manager null, so callers of getOptionsManager must allow for null.
 */
package com.melritix.lanet.commons.core.qos.report;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.List;

public class FlexReportResult {

    private List<FlexDataEntry> result;

    private FlexFlowOptionsManager optionsManager;

    public FlexReportResult(List<FlexDataEntry> result) {
        this(result, null);
    }

    public FlexReportResult(List<FlexDataEntry> result, FlexFlowOptionsManager optionsManager) {
        this.result = result;
        this.optionsManager = optionsManager;
    }

    public List<FlexDataEntry> getResult() {
        return result;
    }

    public FlexFlowOptionsManager getOptionsManager() {
        return optionsManager;
    }
}
