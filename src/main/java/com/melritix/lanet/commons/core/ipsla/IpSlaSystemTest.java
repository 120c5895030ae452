/*
 * Read-only view of one IP SLA system test: its identity, type, topology and direction, hub and
 * spoke end points, enabled test types with per-type generic settings, and the per-device
 * configuration results and responder devices.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface IpSlaSystemTest {

    UUID getUuid();

    String getName();

    IpSlaSystemTestType getType();

    IpSlaSystemTestTopologyType getTopologyType();

    IpSlaSystemTestDirection getDirection();

    List<IpSlaSystemTestEndPoint> getHubEndPoints();

    List<IpSlaSystemTestEndPoint> getSpokeEndPoints();

    Set<IpSla.Type> getEnabledTestTypesSet();

    Map<IpSla.Type, IpSlaSystemTestGenericTest> getGenericTestSettings();

    String getGenericVrf();

    IpSlaGroupSchedule getGenericSchedule();

    /**
     * Keyed by device serial; each value holds that device's schedule, flags and errors.
     */
    Map<DeviceSerial, IpSlaDeviceConfigurationStatus> getConfiguredTests();

    Set<DeviceSerial> getResponderSet();

    List<IpSlaSystemTestTestId> getTestEditSequence();

}
