/*
 * Maps an IP SLA test-type query value between its string form and an IpslaType. It accepts either
 * the literal "All Test Types" or the name of a type that supports polling. Parsing goes through
 * the enum stringer, and both conversion and validation are limited to the supported list. Unknown
 * or unsupported names therefore become null, which isValid rejects.
 */
package com.melritix.lanet.server.rest.parameters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.List;
import java.util.stream.Collectors;

public class IpslaTypeParameter extends QueryParameter<String, IpslaType> {

    private static final EnumStringer<IpSla.Type> IPSLA_TYPE_ENUM_SRINGER = new EnumStringer<>(IpSla.Type.class);
    /**
     * Immutable copy of the polling-supported types. It also fixes the order of names in the value
     * lists below.
     */
    private static List<IpSla.Type> SUPPORTED = CollectionUtils.toImmutableList(IpSla.Type.POLLING_SUPPORTED);
    public static final String SWAGGER_ALL_VALUES = SUPPORTED.stream()
                                                             .map(IpSla.Type::name)
                                                             .collect(Collectors.joining(","));
    /**
     * Puts the all-types literal first, ahead of the supported type names.
     */
    public static final String SWAGGER_ALL_TYPES_VALUES = String.join(",", "All Test Types", SWAGGER_ALL_VALUES);

    public IpslaTypeParameter(final String inputParameter, final IpslaType defaultParameter) {
        super(inputParameter, defaultParameter);
    }

    @Override
    protected boolean isValid(IpslaType value) {
        // The null check must come first, because a null from conversion would otherwise fail on
        // isAllTypes.
        return value != null && (value.isAllTypes() || SUPPORTED.contains(value.getType()));
    }

    @Override
    protected IpslaType convertToOutputType(final String value) {
        ValidationUtils.checkNull(value);

        if ("All Test Types".equals(value)) {
            return IpslaType.ALL_TEST_TYPE;
        }

        try {
            IpSla.Type type = IPSLA_TYPE_ENUM_SRINGER.fromString(value);
            // A name that parses but is not polling-supported yields null, the same as a name that
            // does not parse.
            return SUPPORTED.contains(type) ? IpslaType.newTypeInstance(type) : null;
        } catch (ConversionException e) {
            return null;
        }
    }

    @Override
    protected String convertToInputType(final IpslaType value) {
        ValidationUtils.checkNull(value);
        // Inverse of the conversion above: the all-types instance goes back to its literal, and
        // any other instance goes back to its enum name.
        return value.isAllTypes() ? "All Test Types" : value.getType().name();
    }

    @Override
    public String getDisplayValue() {
        final IpslaType validParameter = getValidatedParameter();

        return validParameter.isAllTypes() ? "All Test Types" : validParameter.getType().getDisplayName();
    }
}
