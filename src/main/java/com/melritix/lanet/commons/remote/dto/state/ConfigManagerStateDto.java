/*
 * Bundles configuration-manager state into one serializable value: device states, generic network
 * objects, three sample-base configurations, custom reports, IP SLA thresholds, a report schedule
 * and subnet override settings. The constructor runs checkNull on its arguments before assigning
 * any field. Every field is final and is only read through getters, so the object stays as it was
 * built. The collections it holds are the caller's own objects, not copies.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;

import java.io.Serializable;
import java.util.Collection;

/**
 * Each field holds exactly the reference passed to the constructor, so a getter returns the same
 * object the caller supplied.
 */
public class ConfigManagerStateDto implements Serializable {
    private final Collection<DeviceStateDto> deviceStates;
    private final Collection<GenericNetworkObject> gnos;

    /**
     * These three fields share one type, so only their constructor position tells them apart.
     */
    private final SampleBaseConfig sampleBaseConfig;
    private final SampleBaseConfig flowStoreSampleBaseConfig;
    private final SampleBaseConfig alertStoreSampleBaseConfig;

    private final Collection<CustomReport> customReports;

    private final IpslaThresholdSettings ipslaThresholdSettings;
    private final ReportSchedule reportSchedule;
    private final ImmutableSubnetOverrideSettings subnetOverrideSettings;

    /**
     * The three SampleBaseConfig parameters are matched to fields purely by position, so passing
     * them in the wrong order still compiles and silently stores each config under the wrong
     * getter.
     */
    public ConfigManagerStateDto(Collection<DeviceStateDto> deviceStates,
                                 Collection<GenericNetworkObject> gnos,
                                 SampleBaseConfig sampleBaseConfig,
                                 SampleBaseConfig flowStoreSampleBaseConfig,
                                 SampleBaseConfig alertStoreSampleBaseConfig,
                                 Collection<CustomReport> customReports,
                                 IpslaThresholdSettings ipslaThresholdSettings,
                                 ReportSchedule reportSchedule,
                                 ImmutableSubnetOverrideSettings subnetOverrideSettings) {
        // All checks run before any field is assigned, so a rejected argument leaves no partly
        // filled object behind.
        ValidationUtils.checkNull(deviceStates);
        ValidationUtils.checkNull(gnos);
        ValidationUtils.checkNull(sampleBaseConfig);
        ValidationUtils.checkNull(flowStoreSampleBaseConfig);
        ValidationUtils.checkNull(alertStoreSampleBaseConfig);
        ValidationUtils.checkNull(ipslaThresholdSettings);
        ValidationUtils.checkNull(reportSchedule);
        ValidationUtils.checkNull(subnetOverrideSettings);

        // No defensive copies are made, so changes the caller later makes to the passed
        // collections show through the getters.
        this.deviceStates = deviceStates;
        this.gnos = gnos;
        this.sampleBaseConfig = sampleBaseConfig;
        this.flowStoreSampleBaseConfig = flowStoreSampleBaseConfig;
        this.alertStoreSampleBaseConfig = alertStoreSampleBaseConfig;
        this.customReports = customReports;
        this.ipslaThresholdSettings = ipslaThresholdSettings;
        this.reportSchedule = reportSchedule;
        this.subnetOverrideSettings = subnetOverrideSettings;
    }

    public Collection<DeviceStateDto> getDeviceStates() {
        return deviceStates;
    }

    public Collection<GenericNetworkObject> getGnos() {
        return gnos;
    }

    public SampleBaseConfig getSampleBaseConfig() {
        return sampleBaseConfig;
    }

    public SampleBaseConfig getFlowStoreSampleBaseConfig() {
        return flowStoreSampleBaseConfig;
    }

    public SampleBaseConfig getAlertStoreSampleBaseConfig() {
        return alertStoreSampleBaseConfig;
    }

    public Collection<CustomReport> getCustomReports() {
        return customReports;
    }

    public IpslaThresholdSettings getIpslaThresholdSettings() {
        return ipslaThresholdSettings;
    }

    public ReportSchedule getReportSchedule() {
        return reportSchedule;
    }

    public ImmutableSubnetOverrideSettings getSubnetOverrideSettings() {
        return subnetOverrideSettings;
    }

}
