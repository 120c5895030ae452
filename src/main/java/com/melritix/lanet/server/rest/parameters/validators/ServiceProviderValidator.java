/*
 * Checks that one service provider parameter, chosen at construction from the plain, source or
 * destination service provider types, names a known provider. validate first rejects a missing or
 * syntactically invalid parameter. It then accepts the 'All Service Providers' value and, when
 * enabled, 'Unknown'. Any other name is looked up among the SERVICE_PROVIDER tags of the supplied
 * entity properties.
 */
package com.melritix.lanet.server.rest.parameters.validators;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.server.rest.parameters.ParameterUtils;
import com.melritix.lanet.server.rest.parameters.QueryParameter;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ServiceProviderValidator implements ParameterValidator {

    private static final Set<QueryParameterType<?>> VALID_QUERY_PARAMETER_TYPES = CollectionUtils.toImmutableSet(
            QueryParameterType.SERVICE_PROVIDER,
            QueryParameterType.SRC_SERVICE_PROVIDER,
            QueryParameterType.DST_SERVICE_PROVIDER);

    private final UserDefinedEntityProperties entityProperties;
    private final QueryParameterType<String> type;
    /**
     * When false, 'Unknown' gets no special case and must match an existing tag like any other
     * name.
     */
    private final boolean allowUnknownServiceProvider;

    /**
     * Defaults allowUnknownServiceProvider to false.
     */
    public ServiceProviderValidator(UserDefinedEntityProperties entityProperties, QueryParameterType<String> type) {
        this(entityProperties, false, type);
    }

    public ServiceProviderValidator(UserDefinedEntityProperties entityProperties, boolean allowUnknownServiceProvider, QueryParameterType<String> type) {
        ValidationUtils.checkAllNull(entityProperties, type);

        // The type is checked before any field is set, so no instance exists for an unsupported
        // type.
        if (!VALID_QUERY_PARAMETER_TYPES.contains(type)) {
            throw new IllegalArgumentException(type + " is not a valid parameter type");
        }

        this.type = type;
        this.entityProperties = entityProperties;
        this.allowUnknownServiceProvider = allowUnknownServiceProvider;
    }


    @Override
    public ParameterValidationResult validate(List<QueryParameter<?, ?>> parameters) {
        QueryParameter<?, String> serviceProviderParameter = ParameterUtils.extractParameter(parameters, type);

        if (serviceProviderParameter == null || !serviceProviderParameter.isValid()) {
            return ParameterValidationResult.failedSyntaxOrMissing(getRequiredParameters());
        }

        String serviceProvider = serviceProviderParameter.getValidatedParameter();
        // Matched case-sensitively, unlike the 'Unknown' check below, which ignores case.
        if ("All Service Providers".equals(serviceProvider)) {
            return ParameterValidationResult.validated(getRequiredParameters());
        }
        
        if (allowUnknownServiceProvider && "Unknown".equalsIgnoreCase(serviceProvider)) {
            return ParameterValidationResult.validated(getRequiredParameters());
        }

        // Tags are fetched on every call rather than cached, and the match relies on EntityTag
        // equality between a stored tag and one built from the requested name.
        final Set<EntityTag> allServiceProviders = entityProperties.getAllTags(EntityTag.EntityTagType.SERVICE_PROVIDER);
        final EntityTag spToSearch = EntityTag.newServiceProviderInstance(serviceProvider);

        // A miss produces a failure whose message is the requested name followed by ' is not
        // supported'.
        return allServiceProviders.contains(spToSearch)
                ? ParameterValidationResult.validated(getRequiredParameters())
                : ParameterValidationResult.failed(getRequiredParameters(), serviceProvider + " is not supported");
    }

    @Override
    public List<QueryParameterType<?>> getRequiredParameters() {
        return Collections.singletonList(type);
    }
}
