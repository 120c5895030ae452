/*
 * Contract for choosing which alarm types are passed on, fetching alarm details by UUID,
 * registering and removing listeners for polled alarms, and closing the manager.
 */
package com.melritix.lanet.server.viptela.alarm;

import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.util.Map;
import java.util.Set;

public interface ViptelaAlarmsManager {
    void setSelectedSdwanAlarmTypes(Set<SdwanAlarmType> alarmTypes);

    Map<String, ViptelaApiAlarmModel> getAlarmDetails(Set<String> alarmUuids);

    void addAlarmListener(ViptelaAlarmListener listener);

    void removeAlarmListener(ViptelaAlarmListener listener);

    void close();
}
