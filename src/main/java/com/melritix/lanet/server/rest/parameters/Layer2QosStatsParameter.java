package com.melritix.lanet.server.rest.parameters;

import com.melritix.lanet.server.rest.parameters.converters.ParameterConverter;
import com.melritix.lanet.server.rest.parameters.converters.StringToEnumConverter;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * A Layer2QosStatsParameter has an input parameter in format String with the name of the desired
 * Layer2QosStatsParameterType, which is converted into that enum value.
 */
public class Layer2QosStatsParameter extends BasicQueryParameter<String, Layer2QosStatsParameterType> {

    private final ParameterConverter<String, Layer2QosStatsParameterType> converter = new Layer2QosStatsParameterConverter();
    public static final String SWAGGER_ALL_VALUES;

    static {

        // Built once at class load: every Layer2QosStatsParameterType name in declaration order,
        // comma-separated, for the API docs.
        List<Layer2QosStatsParameterType> layer2QosStatsParameterTypes = Arrays.asList(Layer2QosStatsParameterType.values());
        StringJoiner stringJoiner = new StringJoiner(",");
        layer2QosStatsParameterTypes.stream().forEach(availableParameterType -> stringJoiner.add(availableParameterType.name()));
        SWAGGER_ALL_VALUES = stringJoiner.toString();
    }

    /**
     * The constructor of this class.
     *
     * @param inputParameter   The input parameter
     * @param defaultParameter The default Layer2QosStatsParameterType
     */
    public Layer2QosStatsParameter(final String inputParameter, final Layer2QosStatsParameterType defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected ParameterConverter getConverter() {
        return converter;
    }

    @Override
    public String getDisplayValue() {
        // Gives null rather than a display name when the input did not convert or was rejected.
        if (isValid()) {
            Layer2QosStatsParameterType validatedParameter = getValidatedParameter();
            return validatedParameter.getDisplayName();
        }
        return null;
    }

    /**
     * Resolves the input string to an enum constant through StringToEnumConverter. It is public
     * and static, so it can be used without a parameter instance.
     */
    public static class Layer2QosStatsParameterConverter extends StringToEnumConverter<Layer2QosStatsParameterType> {

        public Layer2QosStatsParameterConverter() {
            super(Layer2QosStatsParameterType.class);
        }
    }

}
