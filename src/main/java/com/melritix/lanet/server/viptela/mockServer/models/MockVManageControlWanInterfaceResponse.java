/*
 * Bundles WAN interface rows with a state page-info object and an empty header, all in final
 * fields set once by the constructor and read through getters only.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiStatePageInfoModel;

import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MockVManageControlWanInterfaceResponse {

    private final String header = "";
    private final List<MockVManageControlWanInterfaceModel> data;
    private final ViptelaApiStatePageInfoModel pageInfo;

    /**
     * Accepts any Collection, not only a List, and stores what CollectionUtils.toImmutableList
     * returns for it; pageInfo is stored as given, with no null check.
     */
    public MockVManageControlWanInterfaceResponse(Collection<MockVManageControlWanInterfaceModel> data, ViptelaApiStatePageInfoModel pageInfo) {
        this.data = CollectionUtils.toImmutableList(data);
        this.pageInfo = pageInfo;
    }

    public List<MockVManageControlWanInterfaceModel> getData() {
        return data;
    }

    public String getHeader() {
        return header;
    }

    public ViptelaApiStatePageInfoModel getPageInfo() {
        return pageInfo;
    }
}
