/*
 * Keeps one cached rate calculator per interface and caller-chosen identity, and keeps each one's
 * interface speed and multiplier in step with later changes. createOrGetCalculator reads the
 * invalid-speed threshold settings for the interface. It builds a
 * LastValidKilobitsPerSecondCalculator around an InvalidRateDroppingKbpsCalculator only when those
 * settings carry an interface speed. A single listener object is registered with both the
 * historical device info service and the settings service, wrapped by ExecutorProxy onto
 * eventExecutor. Its two callbacks walk the same calculatorsMap that createOrGetCalculator fills,
 * which is why both map levels are concurrent.
 */
package com.melritix.lanet.server.core.tech.qos.query;

import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.SerialExecutor;
import com.melritix.commons.concurrent.SerializingExecutor;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoListener;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoStateChangedEvent;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdSettings;
import com.melritix.lanet.commons.util.data.InvalidIfSpeedThresholdUtils;
import com.melritix.lanet.commons.util.data.InvalidRateDroppingKbpsCalculator;
import com.melritix.lanet.commons.util.data.LoggerConfig;
import com.melritix.lanet.server.core.settings.ServerToNodeSettings;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsChangeListener;
import com.melritix.lanet.server.core.settings.ServerToNodeSettingsService;
import com.melritix.lanet.server.core.tech.basic.LastValidKilobitsPerSecondCalculator;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * T is whatever key the caller uses to keep several calculators apart on the same interface; the
 * class only needs it to work as a map key.
 */
public final class InvalidRateDroppingCalculatorManager<T> {
    /**
     * Outer key is the interface, inner key the identity. Concurrent maps at both levels let
     * callers create entries while the listener iterates and updates existing calculators.
     */
    private final Map<InterfaceIndexId, Map<T, LastValidKilobitsPerSecondCalculator>> calculatorsMap =
        new ConcurrentHashMap<>();
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final ServerToNodeSettingsService serverToNodeSettingsService;

    /**
     * Named from the runtime class's simple name, so its threads or logs can be told apart from
     * other executors.
     */
    private final SerialExecutor eventExecutor =
        new SerializingExecutor(this.getClass().getSimpleName() + "-Event Executor");

    /**
     * One object serves both services, so bandwidth events and settings events go through the same
     * eventExecutor.
     */
    private final InvalidRateDroppingCalculatorServiceListener servicesListener =
        ExecutorProxy.wrap(new InvalidRateDroppingCalculatorServiceListenerImpl()).on(eventExecutor);

    public InvalidRateDroppingCalculatorManager(HistoricalDeviceInfoService historicalDeviceInfoService,
        ServerToNodeSettingsService serverToNodeSettingsService) {
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(serverToNodeSettingsService);

        this.historicalDeviceInfoService = historicalDeviceInfoService;
        // Registration happens inside the constructor, so events may be delivered from this point
        // on, before construction has returned.
        this.historicalDeviceInfoService.addListener(servicesListener);

        this.serverToNodeSettingsService = serverToNodeSettingsService;
        this.serverToNodeSettingsService.addListener(servicesListener);
    }

    /**
     * Settings are looked up on every call, even when a calculator is already cached. loggerConfig
     * is only used when a new calculator is built, so a later call with a different loggerConfig
     * still gets the first instance.
     */
    public LastValidKilobitsPerSecondCalculator createOrGetCalculator(InterfaceIndexId interfaceIndexId, T identity,
        LoggerConfig loggerConfig) {
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(identity);

        final InvalidIfSpeedThresholdSettings invalidIfSpeedThresholdSettings =
            InvalidIfSpeedThresholdUtils.getSettings(interfaceIndexId, historicalDeviceInfoService,
                serverToNodeSettingsService);

        // Without an interface speed there is nothing to measure rates against, so nothing is
        // cached and null is returned; callers must handle null.
        if (invalidIfSpeedThresholdSettings.hasIfSpeedBps()) {
            // computeIfAbsent on a ConcurrentHashMap is atomic per key, so concurrent callers for
            // the same interface and identity receive the same calculator instance.
            Map<T, LastValidKilobitsPerSecondCalculator> interfaceCalculatorsMap = calculatorsMap.computeIfAbsent(
                interfaceIndexId, id -> new ConcurrentHashMap<>());

            return interfaceCalculatorsMap.computeIfAbsent(identity, id -> {
                InvalidRateDroppingKbpsCalculator invalidRateDroppingKbpsCalculator =
                    new InvalidRateDroppingKbpsCalculator(invalidIfSpeedThresholdSettings);

                return new LastValidKilobitsPerSecondCalculator(invalidRateDroppingKbpsCalculator, loggerConfig);
            });
        } else {
            return null;
        }
    }

    /**
     * Combining both listener types lets one ExecutorProxy-wrapped instance be passed to both
     * addListener calls.
     */
    private interface InvalidRateDroppingCalculatorServiceListener
        extends HistoricalDeviceInfoListener, ServerToNodeSettingsChangeListener {
    }

    private class InvalidRateDroppingCalculatorServiceListenerImpl
        implements InvalidRateDroppingCalculatorServiceListener {

        @Override
        public void stateChanged(HistoricalDeviceInfoStateChangedEvent event) {
            final Map<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> devicesIfIndexToInfoMap =
                event.getStateChangeResult().getAddedOrUpdatedHistoricalInterfacesMap();

            for (Map.Entry<DeviceSerial, Map<Long, HistoricalInterfaceInfo>> deviceEntry : devicesIfIndexToInfoMap
                .entrySet()) {
                final DeviceSerial deviceSerial = deviceEntry.getKey();
                final Map<Long, HistoricalInterfaceInfo> ifIndexToInfoMap = deviceEntry.getValue();

                for (Map.Entry<Long, HistoricalInterfaceInfo> interfaceEntry : ifIndexToInfoMap.entrySet()) {
                    final int ifIndex = interfaceEntry.getKey().intValue();
                    // The key is rebuilt from serial and int ifIndex so it matches the
                    // InterfaceIndexId that createOrGetCalculator stored under.
                    final InterfaceIndexId interfaceIndexId = new InterfaceIndexId(deviceSerial, ifIndex);
                    Map<T, LastValidKilobitsPerSecondCalculator> interfaceCalculators =
                        calculatorsMap.get(interfaceIndexId);

                    if (interfaceCalculators != null) {
                        final HistoricalInterfaceInfo historicalInterfaceInfo = interfaceEntry.getValue();

                        for (LastValidKilobitsPerSecondCalculator calculator : interfaceCalculators.values()) {
                            // The cast holds because createOrGetCalculator, the only code here
                            // that inserts calculators, always builds them around an
                            // InvalidRateDroppingKbpsCalculator.
                            final InvalidRateDroppingKbpsCalculator invalidRateDroppingKbpsCalculator =
                                (InvalidRateDroppingKbpsCalculator) calculator.getRateCalculator();

                            // Objects.equals tolerates null on either side, and the setter runs
                            // only on a real change. For example, a stored speed of 100000000
                            // against a reported bandwidth of 1000000000 triggers an update, while
                            // equal values leave the calculator untouched.
                            if (!Objects.equals(invalidRateDroppingKbpsCalculator.getIfSpeedBps(),
                                historicalInterfaceInfo.getBandwidth())) {
                                invalidRateDroppingKbpsCalculator.setIfSpeedBps(historicalInterfaceInfo.getBandwidth());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void settingsChanged(ServerToNodeSettings oldSettings, ServerToNodeSettings newSettings) {
            // Nothing happens unless the multiplier itself changed; a change is then pushed to
            // every calculator of every interface, since the multiplier is not interface-specific.
            if (!Objects.equals(oldSettings.getInvalidIfSpeedMultiplier(), newSettings.getInvalidIfSpeedMultiplier())) {
                for (Map<T, LastValidKilobitsPerSecondCalculator> interfaceCalculators : calculatorsMap.values()) {
                    for (LastValidKilobitsPerSecondCalculator calculator : interfaceCalculators.values()) {
                        final InvalidRateDroppingKbpsCalculator invalidRateDroppingKbpsCalculator =
                            (InvalidRateDroppingKbpsCalculator) calculator.getRateCalculator();

                        invalidRateDroppingKbpsCalculator.setIfSpeedMultiplier(newSettings.getInvalidIfSpeedMultiplier());
                    }
                }
            }
        }
    }
}
