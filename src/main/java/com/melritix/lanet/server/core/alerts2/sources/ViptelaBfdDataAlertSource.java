/*
 * Forwards the app-route statistics collections it receives as a rollup listener of a
 * ViptelaBfdManager to the listeners of a VIPTELA_BFD_API_DATA alert source. It subscribes in the
 * constructor, so creating an instance starts delivery, and it unsubscribes in shutdown.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.ViptelaBfdRollupServiceListener;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;

import java.util.Collection;

public class ViptelaBfdDataAlertSource extends BasicAbstractAlertSource<Collection<ViptelaApiAppRouteStatisticsModel>> implements ViptelaBfdRollupServiceListener {

    private static final AlertSourceType ALERT_SOURCE_TYPE = AlertSourceType.VIPTELA_BFD_API_DATA;

    private final ViptelaBfdManager viptelaBfdManager;

    public ViptelaBfdDataAlertSource(ViptelaBfdManager viptelaBfdManager) {
        super(ALERT_SOURCE_TYPE);
        ValidationUtils.checkNull(viptelaBfdManager);
        this.viptelaBfdManager = viptelaBfdManager;
        // Registration happens before the constructor returns, so the manager keeps a reference to
        // this source until shutdown is called.
        this.viptelaBfdManager.addRollupServiceListener(this);
    }

    @Override
    public void receiveData(Collection<ViptelaApiAppRouteStatisticsModel> apiData) {
        // Null collections are ignored, and empty ones still reach listeners.
        if(apiData != null) {
            notifyListeners(apiData);
        }
    }

    @Override
    public void shutdown() {
        viptelaBfdManager.removeRollupServiceListener(this);
    }

}
