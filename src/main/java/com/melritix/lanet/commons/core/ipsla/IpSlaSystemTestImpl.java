/*
 * Holds an IP SLA system test whose identity and scalar settings are fixed but whose collections
 * stay changeable and can be shared between threads. The private constructor runs the same type,
 * topology, direction and hub end point checks as IpSlaSystemTestImmutable. It then copies the
 * arguments into the concurrent containers created where the fields are declared. Three
 * newInstance factories call it with a random UUID, with a given UUID, or with the getters of
 * another IpSlaSystemTest. The getters return the live containers, so callers change a test by
 * modifying what they get back, and equals and hashCode read the current contents.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This thread-safe, mutable class is an implementation of IpSlaSystemTest.
 */
@ThreadSafe
public class IpSlaSystemTestImpl implements IpSlaSystemTest, Serializable {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The scalar fields are final and set once; after construction, only the contents of the
     * collection fields change.
     */
    private final UUID uuid;
    private final String name;
    private final IpSlaSystemTestType type;
    private final IpSlaSystemTestTopologyType topologyType;
    private final IpSlaSystemTestDirection direction;
    /**
     * Copy-on-write lists let readers iterate a snapshot without locking while each write replaces
     * the backing array. The end point lists and the edit sequence keep insertion order and allow
     * duplicates.
     */
    private final List<IpSlaSystemTestEndPoint> hubEndPoints = new CopyOnWriteArrayList<>();
    private final List<IpSlaSystemTestEndPoint> spokeEndPoints = new CopyOnWriteArrayList<>();
    /**
     * A synchronized wrapper locks on itself, so code that iterates the set returned by
     * getEnabledTestTypesSet must hold synchronized on that set.
     */
    private final Set<IpSla.Type> enabledTestTypesSet = Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * EnumMap keeps keys in IpSla.Type declaration order and rejects null keys, so copying in a
     * map with a null key fails.
     */
    private final Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap = Collections.synchronizedMap(new EnumMap<>(IpSla.Type.class));
    private final String genericVrf;
    /**
     * Stored as given, so this object and the caller share one IpSlaGroupSchedule instance;
     * IpSlaSystemTestImmutable rebuilds it instead.
     */
    private final IpSlaGroupSchedule genericSchedule;
    /**
     * HashMap-backed, so the iteration order of configured tests is unspecified; each single call
     * is synchronized on the wrapper.
     */
    private final Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = Collections.synchronizedMap(new HashMap<>());
    /**
     * Adding a serial that is already present leaves the set unchanged, and first-insertion order
     * is kept.
     */
    private final Set<DeviceSerial> responderSet = new CopyOnWriteArraySet<>();
    private final List<IpSlaSystemTestTestId> testEditSequence = new CopyOnWriteArrayList<>();

    ////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////

    private IpSlaSystemTestImpl(UUID uuid,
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
        // type is dereferenced by the checks below, and enabledTestTypesSet is locked and copied
        // further down, so both are validated before that use.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(topologyType);
        ValidationUtils.checkNull(enabledTestTypesSet);

        // Use a new UUID when creating a test
        if(uuid != null) {
            this.uuid = uuid;
        }
        else {
            // A null uuid, whether from the uuid-less factory or from a copied source, gets a
            // random UUID.
            this.uuid = UUID.randomUUID();
        }

        // The topology type must be compatible with the supported topology types for this type of test:
        if (!type.getSupportedTopologyTypes().contains(topologyType) &&
            topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED) {
            // NOT_SPECIFIED passes even though it is missing from
            // type.getSupportedTopologyTypes().
            throw new IllegalArgumentException(topologyType +
                                               " is not a supported topology type for this type of test");
        }

        // If the direction is specified, it must also be compatible with the
        // supported directions for this type and topology type of test (unless
        // topology type is not specified):
        if (topologyType != IpSlaSystemTestTopologyType.NOT_SPECIFIED &&
            direction != IpSlaSystemTestDirection.NOT_SPECIFIED &&
            !type.getSupportedDirections(topologyType).contains(direction)) {
            // Checked only when both the topology and the direction are specified.
            throw new IllegalArgumentException(direction +
                                               " is not a supported direction for this type of test");
        }

        // The direction must be specified
        ValidationUtils.checkNull(direction);

        // Hub end points may be null, but when given they must all be devices.
        if (hubEndPoints != null) {
            // Spoke end points are not type-checked.
            for (IpSlaSystemTestEndPoint endPoint : hubEndPoints) {
                if (endPoint.getType() != IpSlaSystemTestEndPoint.Type.DEVICE) {
                    throw new IllegalArgumentException("Not all hub end points are devices");
                }
            }
        }

        this.name = name;
        this.type = type;
        this.topologyType = topologyType;
        this.direction = direction;
        if(hubEndPoints != null) {
            // addAll copies the elements, so later changes to the caller's list do not show here,
            // and the reverse holds too.
            this.hubEndPoints.addAll(hubEndPoints);
        }
        if(spokeEndPoints != null) {
            this.spokeEndPoints.addAll(spokeEndPoints);
        }
        synchronized (enabledTestTypesSet) {
            // Held under the argument's monitor so that copying from a synchronized set, such as
            // another instance's getEnabledTestTypesSet, does not iterate while that set's writers
            // change it.
            this.enabledTestTypesSet.addAll(enabledTestTypesSet);
        }
        if (genericTestSettingsMap != null) {
            synchronized (genericTestSettingsMap) {
                // A null settings map leaves this map empty rather than null.
                this.genericTestSettingsMap.putAll(genericTestSettingsMap);
            }
        }
        this.genericVrf = genericVrf;
        this.genericSchedule = genericSchedule;

        // When configured tests are given, the edit sequence and the responders must be given too.
        // Otherwise, all three are left empty.
        if(configuredTests != null) {
            // Example: a non-null configuredTests with a null testEditSequence is rejected. When
            // configuredTests is null, the responderSet and testEditSequence arguments are ignored
            // and their fields stay empty.
            if(testEditSequence == null) {
                throw new IllegalArgumentException("testEditSequence cannot be null if " +
                                                   "configuredTest is not null");
            }

            synchronized (configuredTests) {
                this.configuredTests.putAll(configuredTests);
            }
            // responderSet must be non-null in this branch.
            this.responderSet.addAll(responderSet);
            this.testEditSequence.addAll(testEditSequence);
        }
    }

    ////////////////////////////////////////
    // Factories
    ////////////////////////////////////////

    /**
     * Creates a new IpSlaSystemTest object with a new UUID.
     */
    public static IpSlaSystemTestImpl newInstance(String name,
                                                  IpSlaSystemTestType type,
                                                  IpSlaSystemTestTopologyType topologyType,
                                                  IpSlaSystemTestDirection direction,
                                                  List<IpSlaSystemTestEndPoint> hubEndPoints,
                                                  List<IpSlaSystemTestEndPoint> spokeEndPoints,
                                                  Set<IpSla.Type> enabledTestTypesSet,
                                                  Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap,
                                                  String genericVrf, IpSlaGroupSchedule genericSchedule,
                                                  Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests,
                                                  Set<DeviceSerial> responderSet,
                                                  List<IpSlaSystemTestTestId> testEditSequence) {
        // Passing null makes the constructor generate a fresh random UUID on each call.
        return new IpSlaSystemTestImpl(null,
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
    public static IpSlaSystemTestImpl newInstance(UUID uuid,
                                                  String name,
                                                  IpSlaSystemTestType type,
                                                  IpSlaSystemTestTopologyType topologyType,
                                                  IpSlaSystemTestDirection direction,
                                                  List<IpSlaSystemTestEndPoint> hubEndPoints,
                                                  List<IpSlaSystemTestEndPoint> spokeEndPoints,
                                                  Set<IpSla.Type> enabledTestTypesSet,
                                                  Map<IpSla.Type, IpSlaSystemTestGenericTest> genericTestSettingsMap,
                                                  String genericVrf, IpSlaGroupSchedule genericSchedule,
                                                  Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests,
                                                  Set<DeviceSerial> responderSet,
                                                  List<IpSlaSystemTestTestId> testEditSequence) {
        // The given uuid is kept; a null one is still replaced by a random UUID.
        return new IpSlaSystemTestImpl(uuid,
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
    public static IpSlaSystemTestImpl newInstance(IpSlaSystemTest test) {
        ValidationUtils.checkNull(test);

        // Reads the source's live containers. The constructor locks synchronized ones while
        // copying, and copy-on-write ones iterate a snapshot, so the new instance shares no
        // collection with the source; only the schedule instance is shared.
        return new IpSlaSystemTestImpl(test.getUuid(),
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
        // Returns the live list itself, so changes made through it alter this object, its equals
        // and its hashCode.
        return hubEndPoints;
    }

    @Override
    public List<IpSlaSystemTestEndPoint> getSpokeEndPoints() {
        return spokeEndPoints;
    }

    @Override
    public Set<IpSla.Type> getEnabledTestTypesSet() {
        // Iterate the returned set inside synchronized on it, because the wrapper locks only its
        // single calls.
        return this.enabledTestTypesSet;
    }

    @Override
    public Map<IpSla.Type, IpSlaSystemTestGenericTest> getGenericTestSettings() {
        // The same iteration rule applies to this synchronized map.
        return this.genericTestSettingsMap;
    }

    @Override
    public String getGenericVrf() {
        return this.genericVrf;
    }

    @Override
    public IpSlaGroupSchedule getGenericSchedule() {
        return this.genericSchedule;
    }

    @Override
    public Map<DeviceSerial, IpSlaDeviceConfigurationStatus> getConfiguredTests() {
        // Live map: changes made through it are seen by every holder of this object.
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
        // Requires the exact same class, so an IpSlaSystemTestImmutable with the same content is
        // never equal to this object.
        if (obj == null || !(this.getClass().equals(obj.getClass()))) {
            return false;
        }
        final IpSlaSystemTestImpl other = (IpSlaSystemTestImpl) obj;
        // Each field is read in turn, so while other threads write, the result reflects whatever
        // each collection holds at the moment it is compared.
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
        // Same seed 7 and multiplier 97 as the immutable class; for example, hash is 679 +
        // uuid.hashCode() after the first step. Collection hashes follow their contents, so the
        // value changes whenever a collection is modified, and an instance must not be modified
        // while it is a key in a hash-based collection.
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
