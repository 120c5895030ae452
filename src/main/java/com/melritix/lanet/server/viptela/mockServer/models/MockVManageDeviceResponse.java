/*
 * Wraps device models as a data list next to a final empty-string header, with no page-info field;
 * the constructor accepts any Collection and stores what CollectionUtils.toImmutableList returns.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MockVManageDeviceResponse {

    private final String header = "";
    private final List<MockVManageDeviceModel> data;

    public MockVManageDeviceResponse(Collection<MockVManageDeviceModel> data) {
        this.data = CollectionUtils.toImmutableList(data);
    }

    public List<MockVManageDeviceModel> getData() {
        return data;
    }

    public String getHeader() {
        return header;
    }
}
