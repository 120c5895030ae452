/*
 * Builds a snapshot of an IP SLA system test that cannot be changed once made. The private
 * constructor checks the test type, topology and direction against each other and requires every
 * hub end point to be a device. It then copies each collection argument into an unmodifiable
 * container, and it rebuilds the generic schedule instead of keeping the caller's instance. Three
 * static newInstance factories all go through that constructor: one always gets a freshly
 * generated UUID, one keeps a given UUID, and one copies any IpSlaSystemTest through its getters.
 * The getters hand out the stored copies, and equals and hashCode cover all fourteen fields.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This immutable class is a DTO that represents an IP SLA system test.
 */
@Immutable
public class IpSlaSystemTestImmutable implements IpSlaSystemTest, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Never null after construction, because a null argument is replaced by a random UUID.
     */
    private final UUID uuid;
    private final String name;
    private final IpSlaSystemTestType type;
    private final IpSlaSystemTestTopologyType topologyType;
    private final IpSlaSystemTestDirection direction;
    /**
     * Both end point lists hold unmodifiable copies of the arguments, or CollectionUtils' empty
     * immutable list when null was passed.
     */
    private final List<IpSlaSystemTestEndPoint> hubEndPoints;
    private final List<IpSlaSystemTestEndPoint> spokeEndPoints;
    /**
     * Copied into a LinkedHashSet, so it keeps the iteration order of the source set and drops
     * duplicates.
     */
    private final Set<IpSla.Type> enabledTestTypesSet;
    /**
     * Copied into a LinkedHashMap, so the source's iteration order is kept; a null argument
     * becomes an empty immutable map.
     */
    private final Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap;
    /**
     * May be null, and both equals and hashCode handle that.
     */
    private final String genericVrf;
    private final IpSlaGroupSchedule genericSchedule;
    /**
     * Configured tests, responders and the edit sequence are filled together: all three are copied
     * when configuredTests was given, and all three are empty otherwise.
     */
    private final Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests;
    private final Set<DeviceSerial> responderSet;
    private final List<IpSlaSystemTestTestId> testEditSequence;

    ////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////

    private IpSlaSystemTestImmutable(UUID uuid,
                                     String name,
                                     IpSlaSystemTestType type,
                                     IpSlaSystemTestTopologyType topologyType,
                                     IpSlaSystemTestDirection direction,
                                     List<IpSlaSystemTestEndPoint> hubEndPoints,
                                     List<IpSlaSystemTestEndPoint> spokeEndPoints,
                                     Set<IpSla.Type> enabledTestTypesSet,
                                     Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap,
                                     String genericVrf,
                                     IpSlaGroupSchedule genericSchedule,
                                     Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests,
                                     Set<DeviceSerial> responderSet,
                                     List<IpSlaSystemTestTestId> testEditSequence) {

        // Test parameters must be specified:
        ValidationUtils.checkNull(name);
        // type is dereferenced by the compatibility checks below, and enabledTestTypesSet is
        // locked and copied further down, so both are checked before that use.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(topologyType);
        ValidationUtils.checkNull(enabledTestTypesSet);

        // Use a new UUID when creating a test
        if(uuid != null) {
            this.uuid = uuid;
        }
        else {
            // The uuid-less factory always lands here; the other two factories land here only when
            // they are given, or copy, a null UUID.
            this.uuid = UUID.randomUUID();
        }

        // The topology type must be compatible with the supported topology types for this type of test:
        if (!type.getSupportedTopologyTypes().contains(topologyType) &&
            topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED) {
            // Reached only when the topology is missing from type.getSupportedTopologyTypes() and
            // is not NOT_SPECIFIED; NOT_SPECIFIED is accepted even though it is absent from that
            // set.
            throw new IllegalArgumentException(topologyType +
                                               " is not a supported topology type for this type of test");
        }

        // If the direction is specified, it must also be compatible with the
        // supported directions for this type and topology type of test (unless
        // topology type is not specified):
        if (topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED &&
            direction != IpSlaSystemTestDirection.NOT_SPECIFIED &&
            !type.getSupportedDirections(topologyType).contains(direction)) {
            // Example: with a specified topology, a specified direction that
            // getSupportedDirections(topologyType) lacks is rejected here. If either the topology
            // or the direction is NOT_SPECIFIED, the pairing is not checked at all.
            throw new IllegalArgumentException(direction +
                                               " is not a supported direction for this type of test");
        }

        // The direction must be specified, even if not supported:
        ValidationUtils.checkNull(direction);

        // Hub end points may be null, but when given they must all be devices.
        if (hubEndPoints != null) {
            // Only hub end points are restricted; spoke end points of any type are accepted.
            for (IpSlaSystemTestEndPoint endPoint : hubEndPoints) {
                if (endPoint.getType() != IpSlaSystemTestEndPoint.Type.DEVICE) {
                    // Example: a hub list of two devices and one end point of another type is
                    // rejected as a whole.
                    throw new IllegalArgumentException("Not all hub end points are devices");
                }
            }
        }

        this.name = name;
        this.type = type;
        this.topologyType = topologyType;
        this.direction = direction;
        if(hubEndPoints != null) {
            // Copying before wrapping detaches the field from the caller's list, so later changes
            // to the argument do not show here; the wrapper rejects changes made through the
            // getter with UnsupportedOperationException.
            this.hubEndPoints = Collections.unmodifiableList(new ArrayList<>(hubEndPoints));
        } else {
            this.hubEndPoints = CollectionUtils.emptyImmutableList();
        }
        if(spokeEndPoints != null) {
            this.spokeEndPoints = Collections.unmodifiableList(new ArrayList<>(spokeEndPoints));
        } else {
            this.spokeEndPoints = CollectionUtils.emptyImmutableList();
        }
        // The argument is locked while it is iterated for the copy. A Collections.synchronizedSet,
        // like the one IpSlaSystemTestImpl hands out, must be held by its own monitor during
        // iteration, and holding it is harmless for a plain set.
        synchronized (enabledTestTypesSet) {
            this.enabledTestTypesSet = Collections.unmodifiableSet(new LinkedHashSet<>(enabledTestTypesSet));
        }
        if (genericTestSettingsMap != null) {
            // Same locking as for the enabled types; it matches the synchronizedMap that
            // IpSlaSystemTestImpl hands out.
            synchronized (genericTestSettingsMap) {
                this.genericTestSettingsMap = Collections.unmodifiableMap(new LinkedHashMap<>(genericTestSettingsMap));
            }
        } else {
            // A null map becomes empty rather than null, so equals and hashCode can use the field
            // directly.
            this.genericTestSettingsMap = CollectionUtils.emptyImmutableMap();
        }
        this.genericVrf = genericVrf;
        // The schedule is rebuilt from its getters, with an unmodifiable copy of its ipslas list,
        // so the object stored here is a different instance from the argument. Because those
        // getters are called, genericSchedule must be non-null.
        this.genericSchedule = new IpSlaGroupSchedule(genericSchedule.getId(),
                                                      genericSchedule.getSchedulePeriod(),
                                                      Collections.unmodifiableList(new ArrayList<>(genericSchedule.getIpslas())),
                                                      genericSchedule.getFrequency(), genericSchedule.getStartTime(),
                                                      genericSchedule.getLife(), genericSchedule.getAgeOut());

        // When configured tests are given, the edit sequence and the responders must be given too.
        // Otherwise, all three are left empty.
        if(configuredTests != null) {
            // Example: a non-null configuredTests with a null testEditSequence is rejected before
            // anything is copied.
            if(testEditSequence == null) {
                throw new IllegalArgumentException("testEditSequence cannot be null if " +
                                                   "configuredTest is not null");
            }

            // Locked during the copy for the same reason as the other synchronized sources.
            synchronized (configuredTests) {
                this.configuredTests = Collections.unmodifiableMap(new LinkedHashMap<>(configuredTests));
            }
            // responderSet must be non-null in this branch, because it is copied directly.
            this.responderSet = Collections.unmodifiableSet(new LinkedHashSet<>(responderSet));
            this.testEditSequence = Collections.unmodifiableList(new ArrayList<>(testEditSequence));
        } else {
            // Any responderSet or testEditSequence that was passed in is ignored here, so
            // responders and the edit sequence survive only alongside a non-null configuredTests.
            this.configuredTests = CollectionUtils.emptyImmutableMap();
            this.responderSet = CollectionUtils.emptyImmutableSet();
            this.testEditSequence = CollectionUtils.emptyImmutableList();
        }
    }

    ////////////////////////////////////////
    // Factories
    ////////////////////////////////////////

    /**
     * Creates a new IpSlaSystemTest object with a new UUID.
     */
    public static IpSlaSystemTestImmutable newInstance(String name,
                                                       IpSlaSystemTestType type,
                                                       IpSlaSystemTestTopologyType topologyType,
                                                       IpSlaSystemTestDirection direction,
                                                       List<IpSlaSystemTestEndPoint> hubEndPoints,
                                                       List<IpSlaSystemTestEndPoint> spokeEndPoints,
                                                       Set<IpSla.Type> enabledTestTypesSet,
                                                       Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap,
                                                       String genericVrf,
                                                       IpSlaGroupSchedule genericSchedule,
                                                       Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests,
                                                       Set<DeviceSerial> responderSet,
                                                       List<IpSlaSystemTestTestId> testEditSequence) {
        // Passing null makes the constructor generate a fresh random UUID on each call.
        return new IpSlaSystemTestImmutable(null,
                                            name,
                                            type,
                                            topologyType,
                                            direction,
                                            hubEndPoints,
                                            spokeEndPoints,
                                            enabledTestTypesSet,
                                            genericTestSettingsMap,
                                            genericVrf,
                                            genericSchedule,
                                            configuredTests,
                                            responderSet,
                                            testEditSequence);
    }

    /**
     * Creates an IpSlaSystemTest object from the provided parameters and uuid.
     */
    public static IpSlaSystemTestImmutable newInstance(UUID uuid,
                                                       String name,
                                                       IpSlaSystemTestType type,
                                                       IpSlaSystemTestTopologyType topologyType,
                                                       IpSlaSystemTestDirection direction,
                                                       List<IpSlaSystemTestEndPoint> hubEndPoints,
                                                       List<IpSlaSystemTestEndPoint> spokeEndPoints,
                                                       Set<IpSla.Type> enabledTestTypesSet,
                                                       Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap,
                                                       String genericVrf,
                                                       IpSlaGroupSchedule genericSchedule,
                                                       Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests,
                                                       Set<DeviceSerial> responderSet,
                                                       List<IpSlaSystemTestTestId> testEditSequence) {
        // The given uuid is kept; a null one is still replaced by a random UUID.
        return new IpSlaSystemTestImmutable(uuid,
                                            name,
                                            type,
                                            topologyType,
                                            direction,
                                            hubEndPoints,
                                            spokeEndPoints,
                                            enabledTestTypesSet,
                                            genericTestSettingsMap,
                                            genericVrf,
                                            genericSchedule,
                                            configuredTests,
                                            responderSet,
                                            testEditSequence);
    }

    /**
     * Creates a new IpSlaSystemTest instance from an existing IpSlaSystemTest object, that is then
     * detached from its original object.
     */
    public static IpSlaSystemTestImmutable newInstance(IpSlaSystemTest test) {
        ValidationUtils.checkNull(test);

        // The copy is built from the interface getters, so the source's UUID is kept. An
        // IpSlaSystemTestImpl always returns a non-null configured-tests map, so copying one also
        // copies its responders and edit sequence.
        return new IpSlaSystemTestImmutable(test.getUuid(),
                                            test.getName(),
                                            test.getType(),
                                            test.getTopologyType(),
                                            test.getDirection(),
                                            test.getHubEndPoints(),
                                            test.getSpokeEndPoints(),
                                            test.getEnabledTestTypesSet(),
                                            test.getGenericTestSettings(),
                                            test.getGenericVrf(),
                                            test.getGenericSchedule(),
                                            test.getConfiguredTests(),
                                            test.getResponderSet(),
                                            test.getTestEditSequence());
    }

    ////////////////////////////////////////
    // Getters
    ////////////////////////////////////////

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IpSlaSystemTestType getType() {
        return type;
    }

    @Override
    public IpSlaSystemTestTopologyType getTopologyType() {
        return topologyType;
    }

    @Override
    public IpSlaSystemTestDirection getDirection() {
        return direction;
    }

    @Override
    public List<IpSlaSystemTestEndPoint> getHubEndPoints() {
        // The collection getters return the containers built in the constructor; no new copy is
        // made per call.
        return hubEndPoints;
    }

    @Override
    public List<IpSlaSystemTestEndPoint> getSpokeEndPoints() {
        return spokeEndPoints;
    }

    @Override
    public Set<IpSla.Type> getEnabledTestTypesSet() {
        return this.enabledTestTypesSet;
    }

    @Override
    public Map<IpSla.Type, IpSlaSystemTestGenericTest> getGenericTestSettings() {
        return this.genericTestSettingsMap;
    }

    @Override
    public String getGenericVrf() {
        return this.genericVrf;
    }

    @Override
    public IpSlaGroupSchedule getGenericSchedule() {
        // Returns the schedule rebuilt in the constructor, not the instance given to the factory.
        return this.genericSchedule;
    }

    @Override
    public Map<DeviceSerial, IpSlaDeviceConfigurationStatus> getConfiguredTests() {
        return this.configuredTests;
    }

    @Override
    public Set<DeviceSerial> getResponderSet() {
        return this.responderSet;
    }

    @Override
    public List<IpSlaSystemTestTestId> getTestEditSequence() {
        return this.testEditSequence;
    }

    ////////////////////////////////////////
    // equals() and hashCode()
    ////////////////////////////////////////

    @Override
    public boolean equals(Object obj) {
        // Requires the exact same class, so an IpSlaSystemTestImpl with identical content is never
        // equal to this object.
        if (obj == null || !(this.getClass().equals(obj.getClass()))) {
            return false;
        }
        final IpSlaSystemTestImmutable other = (IpSlaSystemTestImmutable) obj;
        // Enums are compared with ==. Lists compare element by element in order, while sets and
        // maps compare by content regardless of order. genericVrf, which may be null, goes through
        // Objects.equals.
        return uuid.equals(other.getUuid()) &&
               name.equals(other.getName()) &&
               type == other.getType() &&
               topologyType == other.getTopologyType() &&
               direction == other.getDirection() &&
               hubEndPoints.equals(other.getHubEndPoints()) &&
               spokeEndPoints.equals(other.getSpokeEndPoints()) &&
               enabledTestTypesSet.equals(other.getEnabledTestTypesSet()) &&
               genericTestSettingsMap.equals(other.getGenericTestSettings()) &&
               Objects.equals(genericVrf, other.getGenericVrf()) &&
               Objects.equals(genericSchedule, other.getGenericSchedule()) &&
               configuredTests.equals(other.getConfiguredTests()) &&
               responderSet.equals(other.getResponderSet()) &&
               testEditSequence.equals(other.getTestEditSequence());

    }

    @Override
    public int hashCode() {
        // Starts at 7 and folds in the fourteen fields in the order equals uses, as hash = 97 *
        // hash + fieldHash, with null counting as 0. For example, after the uuid step hash is 679
        // + uuid.hashCode(), and int overflow wraps. Collection hashes depend only on their
        // contents, so objects that are equal under equals get equal hashes.
        int hash = 7;
        hash = 97 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
        hash = 97 * hash + (this.type != null ? this.type.hashCode() : 0);
        hash = 97 * hash + (this.topologyType != null ? this.topologyType.hashCode() : 0);
        hash = 97 * hash + (this.direction != null ? this.direction.hashCode() : 0);
        hash = 97 * hash + (this.hubEndPoints != null ? this.hubEndPoints.hashCode() : 0);
        hash = 97 * hash + (this.spokeEndPoints != null ? this.spokeEndPoints.hashCode() : 0);
        hash = 97 * hash + (this.enabledTestTypesSet != null ? this.enabledTestTypesSet.hashCode() : 0);
        hash = 97 * hash + (this.genericTestSettingsMap != null ? this.genericTestSettingsMap.hashCode() : 0);
        hash = 97 * hash + (this.genericVrf != null ? this.genericVrf.hashCode() : 0);
        hash = 97 * hash + (this.genericSchedule != null ? this.genericSchedule.hashCode() : 0);
        hash = 97 * hash + (this.configuredTests != null ? this.configuredTests.hashCode() : 0);
        hash = 97 * hash + (this.responderSet != null ? this.responderSet.hashCode() : 0);
        hash = 97 * hash + (this.testEditSequence != null ? this.testEditSequence.hashCode() : 0);
        return hash;
    }
}
