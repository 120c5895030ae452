/*
 * Pairs one device model with its list of interfaces; both are set once by the constructor and
 * read through getters.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MockVManageDevice {

    private final MockVManageDeviceModel device;
    private final List<MockVManageInterface> interfaces;

    public MockVManageDevice(MockVManageDeviceModel device, List<MockVManageInterface> interfaces) {
        ValidationUtils.checkAllNull(device, interfaces);
        this.device = device;
        // The interfaces field holds the caller's own list reference, so adding to that list
        // afterwards changes what getInterfaces returns.
        this.interfaces = interfaces;
    }

    public MockVManageDeviceModel getDeviceModel() {
        return device;
    }

    public List<MockVManageInterface> getInterfaces() {
        return interfaces;
    }
}
