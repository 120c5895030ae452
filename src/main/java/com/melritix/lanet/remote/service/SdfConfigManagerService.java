/*
 * Extends the SdfConfigManagerMutator and SubnetOverrideSettingsManager contracts. It adds reads
 * of the config manager state and a PropNode snapshot, registration and removal of
 * SdfConfigListener change streams, and getter and setter pairs for IPSLA threshold settings, the
 * report schedule and the use-device-names flag.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManagerMutator;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettingsManager;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;

public interface SdfConfigManagerService extends SdfConfigManagerMutator, SubnetOverrideSettingsManager {

    ConfigManagerStateDto getConfigManagerState();

    void addSdfConfigStream(SdfConfigListener changeListener);

    void removeSdfConfigStream(SdfConfigListener changeListener);

    PropNode getConfigSnapshot();

    void setIpslaThresholdSettings(IpslaThresholdSettings ipslaThresholdSettings);

    IpslaThresholdSettings getIpslaThresholdSettings();

    void setReportSchedule(ReportSchedule reportSchedule);

    ReportSchedule getReportSchedule();

    void setUseDeviceNames(boolean b);

    boolean isUseDeviceNames();
}
