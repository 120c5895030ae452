/*
 * Holds an options manager and a list of flex data entries for one site. Both are checked for null
 * before either field is assigned. The list is stored as the same reference the caller passed in,
 * so later changes the caller makes to it show through getSiteData.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;

import java.util.List;

public class QosSiteEventFlex
{
    private FlexFlowOptionsManager flexFlowOptionsManager;
    private List<FlexDataEntry> siteFlex;
    
    public QosSiteEventFlex(FlexFlowOptionsManager flexFlowOptionsManager, List<FlexDataEntry> siteFlex)
    {
        ValidationUtils.checkNull(flexFlowOptionsManager);
        ValidationUtils.checkNull(siteFlex);

        this.flexFlowOptionsManager = flexFlowOptionsManager;
        this.siteFlex = siteFlex;
    }
    
    public FlexFlowOptionsManager getFlexFlowOptionsManager()
    {
        return flexFlowOptionsManager;
    }

    public List<FlexDataEntry> getSiteData()
    {
        return siteFlex;
    }
}
