/*
 * Builds GeneralSnmpPollingSettings from application properties, using a given settings object, or
 * the shared default, for any property that is absent. The interval is stored in milliseconds, but
 * the property is read and written back in whole minutes.
 */
package com.melritix.lanet.server.core.settings;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.core.snmp.MaxRepetitionsMode;

import java.time.Duration;

public class GeneralSnmpPollingSettingsUtils {

    private GeneralSnmpPollingSettingsUtils() {
        // Prevent constructor invocation.
    }

    public static GeneralSnmpPollingSettings getApplicationPropertyOrDefault() {
        return getApplicationPropertyOrDefault(GeneralSnmpPollingSettings.getDefault());
    }

    public static GeneralSnmpPollingSettings getApplicationPropertyOrDefault(GeneralSnmpPollingSettings defaultSettings) {
        ValidationUtils.checkNull(defaultSettings);

        int maxRepetitionsModeInt = ApplicationProperties.getIntProperty("snmp.max-repetitions.mode",
                defaultSettings.getMaxRepetitionsMode().getModeInt());
        // The property holds the mode as an integer code, and MaxRepetitionsMode maps that code
        // back to a mode.
        MaxRepetitionsMode maxRepetitionsMode = MaxRepetitionsMode.getModeFromIntegerOrDefault(maxRepetitionsModeInt);

        // Duration.toMinutes truncates, so a default of 90,000 ms becomes 1 minute and comes back
        // as 60,000 ms even when the property is absent.
        long maxRepetitionsIncreaseTestIntervalMinutes = ApplicationProperties.getLongProperty(
                "snmp.max-repetitions.test-interval-minutes",
                Duration.ofMillis(defaultSettings.getIncreaseMaxRepetitionsTestIntervalMillis()).toMinutes());

        return new GeneralSnmpPollingSettings(maxRepetitionsMode,
                Duration.ofMinutes(maxRepetitionsIncreaseTestIntervalMinutes).toMillis());
    }

}
