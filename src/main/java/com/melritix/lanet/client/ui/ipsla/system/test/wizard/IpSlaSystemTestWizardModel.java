package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestUiUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestDirection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestImpl;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

/**
 * Model of the data available in the IP SLA System Test wizard. The model is an implementation of
 * <code>{@link com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest}</code>. To create a new instance of this model,
 * the user will have to either call <code>{@link #IpSlaSystemTestWizardModel()}</code> (for new System Tests) or
 * <code>{@link #IpSlaSystemTestWizardModel(IpSlaSystemTest, boolean)}</code> (for editing existing System Tests)
 * <p/>
 * Objects from this class are not thread-safe.
 */
@NotThreadSafe
public class IpSlaSystemTestWizardModel implements IpSlaSystemTest {

    private volatile IpSlaSystemTest originalTest;
    /**
     * Never mutated in place. Every setter builds a new IpSlaSystemTestImpl from the current
     * getters plus the changed value, and all getters read from the current instance.
     */
    private volatile IpSlaSystemTest test;
    /**
     * Shared by setType and setTopologyTypeAndDirection, so a switch to mesh through one and back
     * through the other still restores this hub. It stays null until the first switch to mesh.
     */
    private IpSlaSystemTestEndPoint lastHubEndPoint = null;
    private Set<DeviceSerial> reloadedDevices = Collections.emptySet();
    private Map<DeviceSerial, Throwable> failedReloadsMap = Collections.emptyMap();

    public IpSlaSystemTestWizardModel() {
        this.originalTest = null;
        // A new test starts with an empty name, NOT_SPECIFIED type, topology and direction, and no
        // enabled test types.
        this.test = IpSlaSystemTestImpl.newInstance("", IpSlaSystemTestType.NOT_SPECIFIED,
                IpSlaSystemTestTopologyType.NOT_SPECIFIED, IpSlaSystemTestDirection.NOT_SPECIFIED, null, null,
                EnumSet.noneOf(IpSla.Type.class), null, null, null, null, null, null);
    }

    public IpSlaSystemTestWizardModel(IpSlaSystemTest ipSlaSystemTest, boolean isEdit) {
        ValidationUtils.checkNull(ipSlaSystemTest);
        // isEdit() is derived from this field being non-null, so a copy made here is what marks
        // the wizard as editing.
        this.originalTest = isEdit
                ? IpSlaSystemTestImpl.newInstance(ipSlaSystemTest)
                : null;
        // Kept by reference. Only the edit snapshot in originalTest is built as a separate
        // instance.
        this.test = ipSlaSystemTest;
    }

    @Override
    public UUID getUuid() {
        return test.getUuid();
    }

    @Override
    public String getName() {
        return test.getName();
    }

    public void setName(String name) {
        // Validation runs before any state change, so a rejected name leaves the current test
        // untouched.
        ValidationUtils.checkEmptyString(name);
        this.test = IpSlaSystemTestImpl.newInstance(getUuid(), name, getType(),
                getTopologyType(), getDirection(), getHubEndPoints(), getSpokeEndPoints(),
                getEnabledTestTypesSet(), getGenericTestSettings(), getGenericVrf(), getGenericSchedule(),
                getConfiguredTests(), getResponderSet(), getTestEditSequence());
    }

    @Override
    public IpSlaSystemTestType getType() {
        return test.getType();
    }

    public void setType(IpSlaSystemTestType type) {
        ValidationUtils.checkNull(type);
        // Rejected so that a chosen type can never be reset to the initial state of the
        // no-argument constructor.
        if (type == IpSlaSystemTestType.NOT_SPECIFIED) throw new IllegalArgumentException("type must not be " + type);

        IpSlaSystemTestTopologyType topologyType = this.getTopologyType();
        if (!type.getSupportedTopologyTypes().contains(topologyType)) {  // not supported - change to one that is supported
            // Falls back to the first supported topology in the set's iteration order. An empty
            // supported set would make next() throw NoSuchElementException.
            topologyType = type.getSupportedTopologyTypes().iterator().next();
        }

        IpSlaSystemTestDirection direction = this.getDirection();
        // Checked against the topology chosen above, not the old one, so the topology must be
        // settled first.
        if (!type.getSupportedDirections(topologyType).contains(direction)) {  // not supported - change one that is supported
            direction = type.getSupportedDirections(topologyType).iterator().next();
        }

        List<IpSlaSystemTestEndPoint> hubEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getHubEndPoints());
        List<IpSlaSystemTestEndPoint> spokeEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getSpokeEndPoints());

        // Both branches read the type from the test not yet replaced, so they must run before the
        // assignment below. Only REALTIME to APPLICATIONS and back reshuffle endpoints; other type
        // changes keep the lists as they are.
        if (this.getType() == IpSlaSystemTestType.REALTIME
                && type == IpSlaSystemTestType.APPLICATIONS) {
            // let's switch the Hub endpoints in a mesh topology
            Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> pair = this.getHubAndSpokeEndPointsAfterSwitchingToMeshTopology();
            hubEndPoints = pair.getFirst();
            spokeEndPoints = pair.getSecond();

        } else if (this.getType() == IpSlaSystemTestType.APPLICATIONS
                && type == IpSlaSystemTestType.REALTIME) {
            // let's switch the Mesh endpoints in a hub and spoke topology
            Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> pair = this.getHubAndSpokeEndPointsAfterSwitchingToHubAndSpokeTopology();
            hubEndPoints = pair.getFirst();
            spokeEndPoints = pair.getSecond();
        }

        this.test = IpSlaSystemTestImpl.newInstance(getUuid(), getName(), type, topologyType, direction, hubEndPoints,
                spokeEndPoints, getEnabledTestTypesSet(), getGenericTestSettings(), getGenericVrf(), getGenericSchedule(),
                getConfiguredTests(), getResponderSet(), getTestEditSequence());

    }

    @Override
    public IpSlaSystemTestTopologyType getTopologyType() {
        return test.getTopologyType();
    }

    /**
     * This has a side effect: it overwrites lastHubEndPoint. Example: hub [A,B] and spokes [C
     * (device), X (other type)] give hub [A,B,C], spokes [] and lastHubEndPoint A.
     */
    private Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> getHubAndSpokeEndPointsAfterSwitchingToMeshTopology(){
        // the hub and spoke endpoints will be changed - hub will have all the devices from the hub + spoke
        List<IpSlaSystemTestEndPoint> hubEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getHubEndPoints());
        List<IpSlaSystemTestEndPoint> spokeEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getSpokeEndPoints());

        // remember the last hub endpoint - if we switch again, this shall become the new hub after the switch
        // if there's more than one hub, we'll arbitrarily choose the first one as the last hub, as there's no way of
        // knowing which is the latest one
        lastHubEndPoint = hubEndPoints.isEmpty() ? null : hubEndPoints.get(0);

        // move the devices from the spoke endpoints to the hub endpoints - other endpoint types are dropped
        if (!spokeEndPoints.isEmpty()) {
            for (IpSlaSystemTestEndPoint endPoint : spokeEndPoints) {
                if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                    hubEndPoints.add(endPoint);
                }
            }
            // Only spokes reach here. Non-device spokes are discarded together with the moved
            // device endpoints.
            spokeEndPoints.clear();
        }

        return ImmutablePair.makePair(hubEndPoints, spokeEndPoints);
    }

    /**
     * Example: with lastHubEndPoint A, hub [B,A,C] and spokes [D] give hub [A] and spokes [D,B,C].
     * An empty hub list returns both lists unchanged.
     */
    private Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> getHubAndSpokeEndPointsAfterSwitchingToHubAndSpokeTopology(){
        // the hub and spoke endpoints will be changed - hub will have selected device from the hub + spoke endpoints
        List<IpSlaSystemTestEndPoint> hubEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getHubEndPoints());
        List<IpSlaSystemTestEndPoint> spokeEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getSpokeEndPoints());

        // size() > 1 only skips a no-op. A hub list holding just lastHubEndPoint falls through to
        // the else branch, which gives the same result.
        if (lastHubEndPoint != null && hubEndPoints.size() > 1 && hubEndPoints.contains(lastHubEndPoint)) {
            // put all the mesh devices, except the previous hub device in the spokes mesh
            hubEndPoints.remove(lastHubEndPoint);
            spokeEndPoints.addAll(hubEndPoints);
            hubEndPoints.clear();
            hubEndPoints.add(lastHubEndPoint);
        } else if (!hubEndPoints.isEmpty()) {
            // previous hub endpoint is not available anymore - keep the first endpoint as the hub
            IpSlaSystemTestEndPoint endPoint = hubEndPoints.remove(0);
            spokeEndPoints.addAll(hubEndPoints);
            hubEndPoints.clear();
            hubEndPoints.add(endPoint);
        }

        return ImmutablePair.makePair(hubEndPoints, spokeEndPoints);
    }

    public void setTopologyTypeAndDirection(IpSlaSystemTestTopologyType topologyType, IpSlaSystemTestDirection direction) {
        ValidationUtils.checkNull(topologyType);
        ValidationUtils.checkNull(direction);
        if (topologyType == IpSlaSystemTestTopologyType.NOT_SPECIFIED) {
            throw new IllegalArgumentException("topologyType must not be " + topologyType);
        }
        if (direction == IpSlaSystemTestDirection.NOT_SPECIFIED) {
            throw new IllegalArgumentException("direction must not be " + direction);
        }

        List<IpSlaSystemTestEndPoint> hubEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getHubEndPoints());
        List<IpSlaSystemTestEndPoint> spokeEndPoints = new ArrayList<IpSlaSystemTestEndPoint>(getSpokeEndPoints());

        // Compares against the current topology before this.test is replaced below. Only
        // HUB_AND_SPOKE to MESH and back reshuffle endpoints.
        if (this.test.getTopologyType() == IpSlaSystemTestTopologyType.HUB_AND_SPOKE
                && topologyType == IpSlaSystemTestTopologyType.MESH) {
            // let's switch the Hub endpoints in a mesh topology
            Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> pair = this.getHubAndSpokeEndPointsAfterSwitchingToMeshTopology();
            hubEndPoints = pair.getFirst();
            spokeEndPoints = pair.getSecond();

        } else if (this.test.getTopologyType() == IpSlaSystemTestTopologyType.MESH
                && topologyType == IpSlaSystemTestTopologyType.HUB_AND_SPOKE) {
            // let's switch the Mesh endpoints in a hub and spoke topology
            Pair<List<IpSlaSystemTestEndPoint>, List<IpSlaSystemTestEndPoint>> pair = this.getHubAndSpokeEndPointsAfterSwitchingToHubAndSpokeTopology();
            hubEndPoints = pair.getFirst();
            spokeEndPoints = pair.getSecond();
        }

        this.test = IpSlaSystemTestImpl.newInstance(getUuid(), getName(), getType(), topologyType, direction,
                hubEndPoints, spokeEndPoints, getEnabledTestTypesSet(), getGenericTestSettings(), getGenericVrf(),
                getGenericSchedule(), getConfiguredTests(), getResponderSet(), getTestEditSequence());
    }

    @Override
    public IpSlaSystemTestDirection getDirection() {
        return test.getDirection();
    }

    @Override
    public List<IpSlaSystemTestEndPoint> getHubEndPoints() {
        return test.getHubEndPoints();
    }

    @Override
    public List<IpSlaSystemTestEndPoint> getSpokeEndPoints() {
        return test.getSpokeEndPoints();
    }

    @Override
    public Set<IpSla.Type> getEnabledTestTypesSet() {
        return test.getEnabledTestTypesSet();
    }

    @Override
    public Map<IpSla.Type, IpSlaSystemTestGenericTest> getGenericTestSettings() {
        return test.getGenericTestSettings();
    }

    public boolean getAllowsFineTune() {
        // Computed from the current test on each call and not stored.
        return IpSlaSystemTestUiUtils.containsIpSlaTestsWithPorts(test);
    }

    @Override
    public String getGenericVrf() {
        return test.getGenericVrf();
    }

    /**
     * No validation, so null or any string is stored as given.
     */
    public void setGenericVrf(String vrf) {
        this.test = IpSlaSystemTestImpl.newInstance(getUuid(), getName(), getType(), getTopologyType(), getDirection(),
                getHubEndPoints(), getSpokeEndPoints(), getEnabledTestTypesSet(), getGenericTestSettings(), vrf,
                getGenericSchedule(), getConfiguredTests(), getResponderSet(), getTestEditSequence());
    }

    @Override
    public IpSlaGroupSchedule getGenericSchedule() {
        return test.getGenericSchedule();
    }

    /**
     * A non-null schedule is rebuilt with its IP SLA list passed through sortIpSlaTests. Null
     * clears the schedule.
     */
    public void setSchedule(IpSlaGroupSchedule schedule) {
        this.test = IpSlaSystemTestImpl.newInstance(getUuid(), getName(), getType(), getTopologyType(), getDirection(),
                getHubEndPoints(), getSpokeEndPoints(), getEnabledTestTypesSet(), getGenericTestSettings(), getGenericVrf(),
                (schedule != null)
                        ? new IpSlaGroupSchedule(
                            schedule.getId(),
                            schedule.getSchedulePeriod(),
                            IpSlaSystemTestUiUtils.sortIpSlaTests(schedule.getIpslas()),
                            schedule.getFrequency(),
                            schedule.getStartTime(),
                            schedule.getLife(),
                            schedule.getAgeOut())
                        : null,
                getConfiguredTests(), getResponderSet(), getTestEditSequence());
    }

    @Override
    public Map<DeviceSerial, IpSlaDeviceConfigurationStatus> getConfiguredTests() {
        return test.getConfiguredTests();
    }

    @Override
    public Set<DeviceSerial> getResponderSet() {
        return test.getResponderSet();
    }

    @Override
    public List<IpSlaSystemTestTestId> getTestEditSequence() {
        return test.getTestEditSequence();
    }

    /**
     * @return this test's state before any modification through the GUI wizard, or the current test when creating
     *         a new one
     */
    public IpSlaSystemTest getOriginalSettings() {
        if (isEdit()) {
            // A new instance is built from the snapshot on every call. In create mode the live
            // test itself is returned instead.
            return IpSlaSystemTestImpl.newInstance(originalTest);
        } else {
            // there are no original settings - we return the new test for the revert, just in case that the user
            // wants to remove the entry while viewing override details
            return this.test;
        }
    }

    /**
     * @return <code>true</code> if the current wizard is used to edit an existing IP SLA Test, or <code>false</code> to
     *         create a new one
     */
    public boolean isEdit() {
        return originalTest != null;
    }

    public Set<DeviceSerial> getReloadedDevices() {
        return reloadedDevices;
    }

    public void setReloadedDevices(Set<DeviceSerial> reloadedDevices) {
        ValidationUtils.checkNull(reloadedDevices);
        // The copy keeps the caller's iteration order and is wrapped unmodifiable. Later changes
        // to the argument are not seen here.
        this.reloadedDevices = Collections.unmodifiableSet(new LinkedHashSet<DeviceSerial>(reloadedDevices));
    }

    public Map<DeviceSerial, Throwable> getFailedReloadsMap() {
        return failedReloadsMap;
    }

    public void setFailedReloads(Map<DeviceSerial, Throwable> failedReloadsMap) {
        ValidationUtils.checkNull(failedReloadsMap);
        // Same rule as for reloaded devices: an ordered, unmodifiable copy detached from the
        // argument.
        this.failedReloadsMap = Collections.unmodifiableMap(new LinkedHashMap<DeviceSerial, Throwable>(failedReloadsMap));
    }

    /**
     * Sets the {@link com.melritix.lanet.client.ui.ipsla.system.test.wizard.IpSlaSystemTestWizardModel#originalTest}
     * device error for the given device serial, if that device is among the original configured tests.
     */
    public void setOriginalSettingsDeviceError(DeviceSerial deviceSerial, Throwable deviceError) {
        ValidationUtils.checkNull(deviceSerial);

        // Set existing device serial to error
        if (originalTest != null && originalTest.getConfiguredTests().containsKey(deviceSerial)) {
            Map<DeviceSerial, Throwable> devicesErrorMap = new HashMap<DeviceSerial, Throwable>();
            devicesErrorMap.put(deviceSerial, deviceError);

            setOriginalSettingsDeviceErrors(devicesErrorMap);
        }
    }

    /**
     * Sets the {@link com.melritix.lanet.client.ui.ipsla.system.test.wizard.IpSlaSystemTestWizardModel#originalTest}
     * device errors for the given device serials that are among the original configured tests.
     */
    public void setOriginalSettingsDeviceErrors(Map<DeviceSerial, Throwable> devicesErrorMap) {
        ValidationUtils.checkNull(devicesErrorMap);

        // Set existing devices serial to error
        if (originalTest != null) {
            Map<DeviceSerial, IpSlaDeviceConfigurationStatus> deviceConfigStatusMap = new HashMap<DeviceSerial,
                    IpSlaDeviceConfigurationStatus>();
            // The status map is copied so the loop below does not write into the original test's
            // map. HashMap keeps no order.
            deviceConfigStatusMap.putAll(originalTest.getConfiguredTests());

            for (Map.Entry<DeviceSerial, Throwable> entry : devicesErrorMap.entrySet()) {
                DeviceSerial deviceSerial = entry.getKey();
                IpSlaDeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusMap.get(deviceSerial);

                // Devices absent from the original configured tests are skipped silently.
                if (deviceConfigStatus != null) {
                    // deviceError is not checked, so null is passed into the new status as is.
                    Throwable deviceError = entry.getValue();

                    IpSlaDeviceConfigurationStatus newDeviceConfigStatus = new IpSlaDeviceConfigurationStatus(deviceSerial,
                            deviceConfigStatus.getGroupSchedule(), deviceConfigStatus.isResponder(),
                            deviceConfigStatus.isConfigured(), deviceError, deviceConfigStatus.getValidationErrors(),
                            deviceConfigStatus.getConfigurationErrors());

                    deviceConfigStatusMap.put(deviceSerial, newDeviceConfigStatus);
                }
            }

            // The snapshot is replaced, not mutated. Every field except the configured tests is
            // carried over from the old snapshot.
            originalTest = IpSlaSystemTestImpl.newInstance(originalTest.getUuid(),
                    originalTest.getName(),
                    originalTest.getType(),
                    originalTest.getTopologyType(),
                    originalTest.getDirection(),
                    originalTest.getHubEndPoints(),
                    originalTest.getSpokeEndPoints(),
                    originalTest.getEnabledTestTypesSet(),
                    originalTest.getGenericTestSettings(),
                    originalTest.getGenericVrf(),
                    originalTest.getGenericSchedule(),
                    deviceConfigStatusMap,
                    originalTest.getResponderSet(),
                    originalTest.getTestEditSequence());
        }
    }

}
