package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.DeviceConfigurationStatus;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The result of removing IP SLA group schedules and their tests from one device. Device,
 * validation and configuration errors are kept separately.
 */
@Immutable
public class IpSlaDeviceConfigRemovalStatus implements DeviceConfigurationStatus {

    private final DeviceSerial deviceSerial;
    private final List<IpSlaGroupSchedule>  groupSchedules;
    private final Map<String, IpSla> testMap;
    private final boolean responder;
    private final Throwable deviceError;
    private final List<Throwable> validationErrors;
    private final List<Throwable> configurationErrors;

    /**
     * Creates new status objects.
     *
     * @param deviceSerial required. The serial of the device that the IP SLA group
     *            and its tests are being removed from.
     * @param groupSchedules optional. The group schedules that were removed from
     *            the device. These are used to name the IP SLA tests that were
     *            removed.
     * @param responder required. Were the IP SLA tests removed from responder
     *            configuration?
     * @param deviceError optional. The IP SLA tests could not be removed from the
     *            device because the device was inaccessible.
     * @param validationErrors optional. The configuration of the IP SLA tests
     *            could not be removed from the device because local validation of
     *            the configuration failed.
     * @param configurationErrors optional. The IP SLA tests could not be removed
     *            from the device because the configuration of the device failed.
     */
    public IpSlaDeviceConfigRemovalStatus(
            DeviceSerial deviceSerial,
            List<IpSlaGroupSchedule> groupSchedules,
            boolean responder,
            Throwable deviceError,
            List<Throwable> validationErrors,
            List<Throwable> configurationErrors) {
        ValidationUtils.checkNull(deviceSerial);

        this.deviceSerial = deviceSerial;
        // A null list becomes empty. A non-null list is stored as passed and returned as-is by
        // getGroupSchedules().
        this.groupSchedules = groupSchedules != null ? groupSchedules : new ArrayList<IpSlaGroupSchedule>();

        // Keyed by test ID. If an ID appears in two schedules, the later IpSla replaces the
        // earlier value, but the key keeps its first position in iteration order.
        Map<String, IpSla> testMapMutable = new LinkedHashMap<String, IpSla>();
        for (final IpSlaGroupSchedule groupSchedule : this.groupSchedules) {
            for (final IpSla test : groupSchedule.getIpslas()) {
                testMapMutable.put(test.getId(), test);
            }
        }
        this.testMap = Collections.unmodifiableMap(testMapMutable);

        this.responder = responder;

        this.deviceError = deviceError;
        // Null becomes an empty list, so the getters never return null and hasErrors() can call
        // isEmpty() directly.
        this.validationErrors = validationErrors != null ? Collections.unmodifiableList(new ArrayList<Throwable>(validationErrors)) : Collections.<Throwable> emptyList();
        this.configurationErrors = configurationErrors != null ? Collections.unmodifiableList(new ArrayList<Throwable>(configurationErrors)) : Collections.<Throwable> emptyList();
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    /** @return the IP SLA group schedules that were removed. */
    public List<IpSlaGroupSchedule> getGroupSchedules() {
        return this.groupSchedules;
    }

    /**
     * @return a copy of the IP SLA tests that were removed, sorted by
     *         {@link IpSlaSystemTestUiUtils#sortIpSlaTests(List)}.
     */
    public List<IpSla> getIpSlaTests() {
        // Sorted on every call. The map itself keeps schedule order.
        List<IpSla> tests = new ArrayList<IpSla>(this.testMap.values());
        tests = IpSlaSystemTestUiUtils.sortIpSlaTests(tests);

        return Collections.unmodifiableList(tests);
    }

    /** @return the removed IP SLA test with the provided ID */
    public IpSla getIpSlaTest(final String testId) {
        return this.testMap.get(testId);
    }

    /**
     * @return true if the IP SLA tests were removed from responder
     *         configuration, false otherwise.
     */
    public boolean isResponder() {
        return responder;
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

    @Override
    public boolean hasErrors() {
        // Any single kind of error is enough to report failure.
        return deviceError != null || !validationErrors.isEmpty() || !configurationErrors.isEmpty();
    }
}
