/*
 * Callback that receives each polled, type-filtered batch of alarms from ViptelaAlarmsManagerImpl.
 */
package com.melritix.lanet.server.viptela.alarm;

import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.util.List;

public interface ViptelaAlarmListener {
    void acceptAlarms(List<ViptelaApiAlarmModel> alarms);
}
