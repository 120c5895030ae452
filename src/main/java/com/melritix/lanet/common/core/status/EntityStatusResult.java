package com.melritix.lanet.common.core.status;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;
import com.melritix.lanet.server.core.alerts2.AlertDto;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The EntityStatusResult class extends a {@link StatusEntityId} with its status.  In addition, this class also
 * acts as a container for any contributing alerts which caused the network entity status to result in its current
 * status.
 *
 * @param <T>
 *      the specific type of the underlying status entity id
 */
@Immutable
public final class EntityStatusResult<T extends StatusEntityId<?>>
    implements Serializable
{
    /**
     * These fields are final and checked non-null in the constructor. Serializing an instance also
     * serializes the id and the alerts, so their runtime types need to be serializable.
     */
    private final T statusEntityId;
    private final EntityStatusIndicator overallStatus;
    private final ImmutableList<AlertDto<?>> contributingAlerts;

    /**
     * Creates a new instance
     *
     * @param statusEntityId
     *      the specified status entity id
     * @param overallStatus
     *      the specified overall status of the {@code statusEntityId}
     * @param alerts
     *      the list of contributing alerts
     */
    public EntityStatusResult(final T statusEntityId, final EntityStatusIndicator overallStatus, final ImmutableList<AlertDto<?>> alerts)
    {
        ValidationUtils.checkNull(statusEntityId);
        ValidationUtils.checkNull(overallStatus);
        ValidationUtils.checkNull(alerts);

        this.statusEntityId = statusEntityId;
        this.overallStatus = overallStatus;
        this.contributingAlerts = alerts;
    }

    /**
     * Creates a copy of this result with the specified overall status, keeping the entity id and contributing alerts.
     */
    public EntityStatusResult<T> modifiedOverallStatus(final EntityStatusIndicator overallStatus)
    {
        ValidationUtils.checkNull(overallStatus);
        // The new result shares the same alert list reference as this one. The list is not copied.
        return new EntityStatusResult<>(this.statusEntityId, overallStatus, this.contributingAlerts);
    }

    /**
     * Creates an empty result for the specified {@code statusEntityId}
     *
     * @param statusEntityId
     *      the specified status entity id
     * @param <U>
     *      the type of the {@code statusEntityId}
     * @return
     *      an empty result
     */
    public static <U extends StatusEntityId<?>> EntityStatusResult<U> emptyResult(final U statusEntityId)
    {
        ValidationUtils.checkNull(statusEntityId);
        // Here NOT_APPLICABLE marks an entity that does not support statuses. goodEmptyResult is
        // the variant for an entity with no alerts that counts as healthy.
        return new EntityStatusResult<>(statusEntityId, EntityStatusIndicator.NOT_APPLICABLE, CollectionUtils.<AlertDto<?>> emptyImmutableList());
    }

    /**
     * Creates an empty result for the specified {@code statusEntityId} with a `GOOD` status
     *
     * @param statusEntityId
     *      the specified status entity id
     * @param <U>
     *      the type of the {@code statusEntityId}
     * @return
     *      an empty result with GOOD status
     */
    public static <U extends StatusEntityId<?>> EntityStatusResult<U> goodEmptyResult(final U statusEntityId)
    {
        ValidationUtils.checkNull(statusEntityId);
        // The status is GOOD with no contributing alerts, as opposed to NOT_APPLICABLE from
        // emptyResult.
        return new EntityStatusResult<>(statusEntityId, EntityStatusIndicator.GOOD, CollectionUtils.<AlertDto<?>> emptyImmutableList());

    }

    public T getStatusEntityId()
    {
        return statusEntityId;
    }

    public EntityStatusIndicator getOverallStatus()
    {
        return overallStatus;
    }

    public ImmutableList<AlertDto<?>> getContributingAlerts() {
        return contributingAlerts;
    }
}
