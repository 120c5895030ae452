/*
 * Checks whether a flex search string uses only properties that select entities (WAN,
 * cross-connect, device, group, site, region, tag, service provider and device interface), using a
 * definition that allows just those property types.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.AllowableFlexFilterDefinition;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;

import java.util.Set;

public class FlexFilterEntityValidator {
    private static final Set<FlexProperties.FlexPropertyType> ENTITY_FLEX_PROPERTY_SET = CollectionUtils.toImmutableSet(
            FlexProperties.FlexPropertyType.WAN, FlexProperties.FlexPropertyType.XCON,
            FlexProperties.FlexPropertyType.DEVICE, FlexProperties.FlexPropertyType.GROUP,
            FlexProperties.FlexPropertyType.SITE, FlexProperties.FlexPropertyType.REGION_ID,
            FlexProperties.FlexPropertyType.TAG, FlexProperties.FlexPropertyType.SERVICE_PROVIDER,
            FlexProperties.FlexPropertyType.DEVICE_INTERFACE
    );

    /**
     * Public, so other code can apply the same allowed-type rule directly.
     */
    public static final AllowableFlexFilterDefinition ENTITY_FLEX_FILTER_DEFINITION =
            new AllowableFlexFilterDefinition.Builder()
                    .withAllowOnlyFlexPropertyTypes(ENTITY_FLEX_PROPERTY_SET)
                    .build();

    /**
     * Returns true only when the string parses and has no disallowed property types; a string that
     * fails to parse returns false rather than throwing.
     */
    public static boolean validateEntityOnlyFlexSearchString(String flexSearchString) {
        ValidationUtils.checkEmptyString(flexSearchString);

        try {
            return ENTITY_FLEX_FILTER_DEFINITION.findIllegalFlexPropertyTypes(flexSearchString).isEmpty();
        } catch (InvalidFlexExpressionException e) {
            return false;
        }
    }
}
