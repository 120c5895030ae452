/*
 * Exposes a single device's top-analysis time-paging state as an event bean by copying fields from
 * the model's snapshot, and lets the device serial be swapped after construction. The overridden
 * getDeviceSerial returns the swappable field. Because of that, getTopAnalysisTimePagingState
 * reads the model for whichever device serial was last set.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisTimePagingStateBean;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.netflow.model.topanalysis.NFTopAnalysisTimePagingDeviceStateSnapshot;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.remote.netflow.request.NFRequest;

public class NFTopAnalysisController extends NFControllerImpl<NFModel> {

    /**
     * Starts as the constructor's serial and is replaced only through setDeviceSerial.
     * getDeviceSerial returns this field rather than the value handed to the superclass.
     */
    private DeviceSerial mutableDeviceSerial;

    public NFTopAnalysisController(DeviceSerial deviceSerial, NFModel model, NFCommandFactory<? extends NFController, NFModel, NFRequest> commandFactory) {
        super(deviceSerial, model, commandFactory);
        this.mutableDeviceSerial = deviceSerial;
    }

    public NFTopAnalysisTimePagingStateBean getTopAnalysisTimePagingState() {

        // The snapshot is looked up by the current serial, so after setDeviceSerial the bean
        // describes the newly set device.
        NFTopAnalysisTimePagingDeviceStateSnapshot snapshot = getModel().getTopAnalysisPagingDeviceState(getDeviceSerial());
        NFTopAnalysisTimePagingStateBean bean = new NFTopAnalysisTimePagingStateBean();

        bean.setPageSize(snapshot.getPageSize());
        bean.setCurrentPage(snapshot.getCurrentPage());
        bean.setTotalFilteredDataEntries(snapshot.getTotalFilteredDataEntries());
        bean.setTotalPages(snapshot.getTotalPages());
        bean.setPageStates(snapshot.getTimePageStates());
        // The bean's next-page flag comes from the snapshot's hasMoreData.
        bean.setHasNextPage(snapshot.hasMoreData());
        bean.setQueryTimeRange(snapshot.getQueryTimeRange());

        return bean;
    }

    public void setDeviceSerial(DeviceSerial deviceSerial) {
        this.mutableDeviceSerial = deviceSerial;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return mutableDeviceSerial;
    }
}
