/*
 * Static helpers linking interface entity tags to user-defined entity properties. One maps the
 * configured tags to the interface entity ids they resolve to, and the other tells whether a
 * property change event could alter that mapping.
 */
package com.melritix.lanet.server.analytics.datasource;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tagging.EntityChangeOp;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.EntityTagChangeOp;
import com.melritix.lanet.commons.core.tagging.InterfaceEntityId;
import com.melritix.lanet.commons.core.tagging.TagPropertyChangeOp;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertyChangeOp;

import java.util.HashSet;
import java.util.List;

public final class AnalyticsDataSourceUtils {

    /**
     * Membership is tested on the exact runtime class of each change op, so a subclass of these
     * types does not count.
     */
    private static final ImmutableSet<Class<? extends UserDefinedEntityPropertyChangeOp>> CHANGE_OP_TYPES_TO_RERESOLVE_INTERFACE_ENTITY_IDS = CollectionUtils.toImmutableSet(
        EntityChangeOp.class,
        EntityTagChangeOp.class,
        TagPropertyChangeOp.class
    );

    private AnalyticsDataSourceUtils() {
    }

    public static ImmutableSet<InterfaceEntityId> resolveInterfaceEntityIds(final UserDefinedEntityProperties userDefinedEntityProperties, final List<EntityTag> interfaceEntityTags) {
        ValidationUtils.checkNull(userDefinedEntityProperties);
        ValidationUtils.checkNull(interfaceEntityTags);

        // Duplicate tags collapse in the HashSet, and ids of any other entity kind are dropped,
        // leaving only interface entity ids in the result.
        return userDefinedEntityProperties
            .getEntityIdsForTags(new HashSet<>(interfaceEntityTags), true, false)
            .stream()
            .filter(InterfaceEntityId.class::isInstance)
            .map(InterfaceEntityId.class::cast)
            .collect(ImmutableCollectors.toImmutableSet());
    }

    public static boolean shouldReresolveInterfaceEntityIds(final UserDefinedEntityPropertiesChangeEvent event) {
        ValidationUtils.checkNull(event);

        // True when any change op is of one of the listed classes; an event with no change ops
        // gives false.
        return event
            .getChangeOps()
            .stream()
            .map(Object::getClass)
            .anyMatch(CHANGE_OP_TYPES_TO_RERESOLVE_INTERFACE_ENTITY_IDS::contains);
    }

}
