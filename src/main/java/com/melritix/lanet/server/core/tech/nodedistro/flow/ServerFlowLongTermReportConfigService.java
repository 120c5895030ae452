/*
 * Declares operations that extend FlowLongTermReportConfigService. It adds access to the
 * configuration manager, a flex search string with a getter and setter, and running a dashboard
 * query for a listener and a set of device serials. It also covers listener registration per
 * request and reading and saving per-user long-term report configs.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportConfigurationManager;
import com.melritix.lanet.server.core.tech.netflow.longterm.LongTermReportUserConfig;

import java.util.List;
import java.util.Set;

public interface ServerFlowLongTermReportConfigService extends FlowLongTermReportConfigService {

    LongTermReportConfigurationManager getLongTermReportConfigurationManager();

    public void setFlexSearchString( final String flexSearchString );

    public String getFlexSearchString( );

    void executeDashboardQuery(NFSystemDashboardListener web, ServerFlowDashboardRequest dashboardRequest, Set<DeviceSerial> sortedImmutableSetDeviceSerials);

    /**
     * ServerFlowDashboardRequest compares by field values, so a request rebuilt with the same
     * values is equal to the one that was passed here.
     */
    void addListener(ServerFlowDashboardRequest dashboardRequest, NFSystemDashboardListener web);

    void removeListener(ServerFlowDashboardRequest dashboardRequest, NFSystemDashboardListener web);

    List<LongTermReportUserConfig> getLongTermReportUserConfigs();

    LongTermReportUserConfig getLongTermReportUserConfig(String originalName);

    void updateLongTermReportUserConfigAndSave(LongTermReportUserConfig mapeLongTermReportUserConfigToEntity);
}
