/*
 * Captures the outcome of configuring IP SLA tests on one device: the group schedule whose tests
 * were applied, the responder and configured flags, and three kinds of error. The constructor
 * indexes the schedule's tests by id for getIpSlaTest. It also copies both error lists into
 * unmodifiable lists, turning null into an empty list. Instances never change:
 * copyWithAddedConfigurationErrors builds a new status instead. hasErrors folds the device error
 * and both lists into one flag, and equals and hashCode cover every field, including the derived
 * test index.
 */
package com.melritix.lanet.commons.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.DeviceConfigurationStatus;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class IpSlaDeviceConfigurationStatus implements DeviceConfigurationStatus, Serializable {

    private final DeviceSerial deviceSerial;
    private final IpSlaGroupSchedule groupSchedule;
    /**
     * Maps test id to test in the schedule's iteration order, and is empty when there is no
     * schedule; it is built once in the constructor and read-only afterwards.
     */
    private final Map<String, IpSla> testMap;
    private final boolean responder;
    private final boolean configured;
    private final Throwable deviceError;
    private final List<Throwable> validationErrors;
    private final List<Throwable> configurationErrors;

    public IpSlaDeviceConfigurationStatus(DeviceSerial deviceSerial,
                                          IpSlaGroupSchedule groupSchedule,
                                          boolean responder,
                                          boolean configured,
                                          Throwable deviceError,
                                          List<Throwable> validationErrors,
                                          List<Throwable> configurationErrors) {

        ValidationUtils.checkNull(deviceSerial);
        this.deviceSerial = deviceSerial;
        this.groupSchedule = groupSchedule;
        // If two tests share an id, put keeps the later one, so getIpSlaTest returns the last test
        // with that id while getIpSlaTests still lists both.
        Map<String, IpSla> testMapMutable = new LinkedHashMap<>();
        if (null != this.groupSchedule) {
            for (IpSla test : this.groupSchedule.getIpslas()) {
                testMapMutable.put(test.getId(), test);
            }
        }
        this.testMap = Collections.unmodifiableMap(testMapMutable);
        this.responder = responder;
        this.configured = configured;
        this.deviceError = deviceError;
        // Copying before wrapping keeps later changes to the caller's list out of this object, and
        // a null argument becomes the shared empty list, so the getters and hasErrors never see
        // null.
        this.validationErrors = (null != validationErrors) ?
                Collections.unmodifiableList(new ArrayList<>(validationErrors)) :
                Collections.<Throwable>emptyList();
        this.configurationErrors = (null != configurationErrors) ?
                Collections.unmodifiableList(new ArrayList<>(configurationErrors)) :
                Collections.<Throwable>emptyList();
    }

    /**
     * Returns this unchanged for null or empty input, since the object cannot change anyway.
     * Otherwise the new errors are appended after the existing ones: two existing plus one added
     * gives a new status with three configuration errors in that order, all other fields passed
     * through.
     */
    public IpSlaDeviceConfigurationStatus copyWithAddedConfigurationErrors(Collection<Throwable> configurationErrors) {
        if ((null == configurationErrors) || configurationErrors.isEmpty()) {
            return this;
        }
        List<Throwable> updatedConfigurationErrors = new ArrayList<>(this.configurationErrors);
        updatedConfigurationErrors.addAll(configurationErrors);
        return new IpSlaDeviceConfigurationStatus(deviceSerial, groupSchedule, responder, configured, deviceError,
                validationErrors, updatedConfigurationErrors);
    }


    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }


    public IpSlaGroupSchedule getGroupSchedule() {
        return groupSchedule;
    }

    /**
     * Without a schedule, each call returns a new empty ArrayList; with one, it returns the
     * schedule's own list as is.
     */
    public List<IpSla> getIpSlaTests() {
        return (groupSchedule != null) ? groupSchedule.getIpslas() : new ArrayList<IpSla>();
    }

    /**
     * Returns null for an unknown id or when there is no schedule.
     */
    public IpSla getIpSlaTest(String id) {
        return testMap.get(id);
    }


    public boolean isResponder() {
        return responder;
    }

    public boolean isConfigured() {
        return configured;
    }


    @Override
    public Throwable getDeviceError() {
        return deviceError;
    }

    @Override
    public List<Throwable> getValidationErrors() {
        return validationErrors;
    }

    @Override
    public List<Throwable> getConfigurationErrors() {
        return configurationErrors;
    }

    /**
     * True if any one of the three sources holds something; the lists are never null here because
     * the constructor substitutes empty lists.
     */
    @Override
    public boolean hasErrors() {
        return ((null != deviceError) ||
                !validationErrors.isEmpty() ||
                !configurationErrors.isEmpty());
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((configurationErrors == null) ? 0 : configurationErrors.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (configured ? 1231 : 1237);
        result = prime * result + ((deviceError == null) ? 0 : deviceError.hashCode());
        result = prime * result + ((deviceSerial == null) ? 0 : deviceSerial.hashCode());
        result = prime * result + ((groupSchedule == null) ? 0 : groupSchedule.hashCode());
        result = prime * result + (responder ? 1231 : 1237);
        result = prime * result + ((testMap == null) ? 0 : testMap.hashCode());
        result = prime * result + ((validationErrors == null) ? 0 : validationErrors.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Matching on getClass rather than instanceof means a subclass instance never equals an
        // instance of this class.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        IpSlaDeviceConfigurationStatus other = (IpSlaDeviceConfigurationStatus) obj;
        return ((deviceSerial.equals(other.getDeviceSerial())) &&
                Objects.equals(groupSchedule, other.getGroupSchedule()) &&
                testMap.equals(other.testMap) &&
                (responder == other.isResponder()) &&
                (configured == other.isConfigured()) &&
                Objects.equals(deviceError, other.getDeviceError()) &&
                Objects.equals(validationErrors, other.getValidationErrors()) &&
                Objects.equals(configurationErrors, other.getConfigurationErrors()));
    }
}
