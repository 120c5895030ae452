/*
 * Passes each non-null batch of alarm models from a ViptelaAlarmsManager on to the listeners of an
 * SDWAN_ALARM alert source. It registers itself with the manager on construction and unregisters
 * in shutdown.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmListener;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAlarmModel;

import java.util.List;

public class ViptelaAlarmSource extends BasicAbstractAlertSource<List<ViptelaApiAlarmModel>> implements ViptelaAlarmListener {

    private final ViptelaAlarmsManager alarmsManager;

    public ViptelaAlarmSource(ViptelaAlarmsManager alarmsManager){
        super(AlertSourceType.SDWAN_ALARM);
        ValidationUtils.checkNull(alarmsManager);
        this.alarmsManager = alarmsManager;
        this.alarmsManager.addAlarmListener(this);
    }

    @Override
    public void acceptAlarms(List<ViptelaApiAlarmModel> alarmModels) {
        // A null batch is dropped, so listeners are never notified with null, but an empty list is
        // still passed on.
        if(alarmModels != null) {
            notifyListeners(alarmModels);
        }
    }

    @Override
    public void shutdown() {
        this.alarmsManager.removeAlarmListener(this);
    }

}
