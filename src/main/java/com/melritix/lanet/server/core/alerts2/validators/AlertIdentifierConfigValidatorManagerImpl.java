package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.AndValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.DeviceCpuUtilizationConfigValidator;
import com.melritix.lanet.server.core.alerts2.ThresholdBasedAlertIdentifierConfigValidator;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.DeviceMemUtilizationConfigValidator;
import com.melritix.lanet.server.core.alerts2.identifiers.DiskUtilizationConfigValidator;
import com.melritix.lanet.server.core.alerts2.identifiers.MediaPacketLossConfigValidator;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeCpuUtilizationConfigValidator;
import com.melritix.lanet.server.core.alerts2.identifiers.NodeMemUtilizationConfigValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * This implementation contains a map that links a {@link AlertIdentifierType}
 * with its corresponding {@link Validator<AlertIdentifierConfig>}.
 * <p>
 * The type must be added in the map if {@link AlertDefinition#hasThreshold()}
 * is true and specific validation needs to be applied for the specified type.
 * <p>
 * For any alert identifier type of {@link AlertIdentifierType}, the
 * DEFAULT_VALIDATOR {@link Validator} will return true.
 * <p>
 * If {@link AlertIdentifierType} is found in NO_THRESHOLD_ALERT_TYPES, no more
 * validation will be done.
 */
@ThreadSafe
public class AlertIdentifierConfigValidatorManagerImpl implements AlertIdentifierConfigValidatorManager {

    /**
     * Static, so every constructed instance adds to the same set and entries are never removed. A
     * type marked as having no threshold by any manager stays that way for all instances.
     */
    private static Set<AlertIdentifierType> NO_THRESHOLD_ALERT_TYPES = new HashSet<>();

    private static final ImmutableMap<AlertIdentifierType, Validator<AlertIdentifierConfig>>
                alertIdentifierTypeToValidatorMap;

    static {
        ImmutableMapBuilder<AlertIdentifierType, Validator<AlertIdentifierConfig>>
                    immutableMapBuilder = new ImmutableMapBuilder<>();

        // Both utilization types share one validator class, which rejects configs of any other
        // type.
        immutableMapBuilder.put(AlertIdentifierType.INTERFACE_UTILIZATION, new WanInterfaceUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.INTERFACE_LOW_UTILIZATION,
                new WanInterfaceUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.VOICE_VIDEO, new VoiceVideoConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.DEVICE_CPU, new DeviceCpuUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.DEVICE_MEM, new DeviceMemUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT, new MediaPacketLossConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.NODE_CPU_UTILIZATION, new NodeCpuUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.NODE_MEMORY_UTILIZATION, new NodeMemUtilizationConfigValidator());
        immutableMapBuilder.put(AlertIdentifierType.DISK_UTILIZATION, new DiskUtilizationConfigValidator());

        // Built once at class load; types missing from the map get no type-specific check.
        alertIdentifierTypeToValidatorMap = immutableMapBuilder.freeze();

    }

    /**
     * This default validator accepts every configuration.
     * <p>
     * It is shared by all the AlertIdentifierType values.
     */
    private static final Validator<AlertIdentifierConfig> DEFAULT_VALIDATOR =
            new DefaultAlertIdentifierConfigValidator();

    /**
     * This validator is shared for all the AlertIdentifierType that check
     * the value of the threshold of the AlertIdentifierConfig.
     */
    private static final Validator<AlertIdentifierConfig> THRESHOLD_VALIDATOR =
            new ThresholdBasedAlertIdentifierConfigValidator();

    public AlertIdentifierConfigValidatorManagerImpl(AlertDefinitionManager alertDefinitionManager) {
        ValidationUtils.checkNull(alertDefinitionManager);

        // Collects the types without a threshold so that lookup can skip all threshold validation
        // for them.
        for (AlertDefinition alertDefinition : alertDefinitionManager.getDefinitionsList()) {
            if (!alertDefinition.hasThreshold()) {
                NO_THRESHOLD_ALERT_TYPES.add(alertDefinition.getType());
            }
        }
    }

    @Override
    public Validator<AlertIdentifierConfig> getValidatorForAlertIdentifierType(AlertIdentifierType alertIdentifierType) {
        ValidationUtils.checkNull(alertIdentifierType);

        // These types get only the accept-all validator, even if they also have an entry in the
        // map.
        if (NO_THRESHOLD_ALERT_TYPES.contains(alertIdentifierType)) {
            return DEFAULT_VALIDATOR;
        }

        // Types without an entry in the map are only checked by
        // DEFAULT_VALIDATOR and THRESHOLD_VALIDATOR.
        List<Validator<AlertIdentifierConfig>> validators = new ArrayList<>();
        // A new AndValidator is built per call from the default check, the threshold check and,
        // when present, the type-specific check.
        validators.add(DEFAULT_VALIDATOR);
        validators.add(THRESHOLD_VALIDATOR);

        Validator<AlertIdentifierConfig> validator = alertIdentifierTypeToValidatorMap.get(alertIdentifierType);
        if (validator != null) {
            validators.add(validator);
        }

        return new AndValidator<>(validators);
    }

}
