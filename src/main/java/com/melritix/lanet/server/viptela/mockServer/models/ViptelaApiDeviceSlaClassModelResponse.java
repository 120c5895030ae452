/*
 * Wraps a list of device SLA class models under a single data field, storing the caller's list
 * reference as given, with no header or paging.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceSlaClassModel;

import java.util.List;

public class ViptelaApiDeviceSlaClassModelResponse {

    private List<ViptelaApiDeviceSlaClassModel> data;

    public ViptelaApiDeviceSlaClassModelResponse(List<ViptelaApiDeviceSlaClassModel> data) {
        this.data = data;
    }

    public List<ViptelaApiDeviceSlaClassModel> getData() {
        return data;
    }

}
