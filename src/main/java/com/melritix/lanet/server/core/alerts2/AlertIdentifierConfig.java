/*
 * Describes how one alert identifier is configured: its type, name, thresholds, courier ids, an
 * optional display filter, custom OID id, SD-WAN alarm type, cool-down and filter config, plus a
 * rank that can mark the default instance. Each with-method builds a new config through the public
 * constructor, changing one field and passing the rest unchanged. Each copy therefore re-runs the
 * constructor's null and rank checks. Both lists are held as ImmutableList. equals compares field
 * by field.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

@Immutable
public class AlertIdentifierConfig implements Serializable
{
    private final UUID alertIdentifierId;
    /**
     * May be null; the constructor does not check it.
     */
    private final String name;
    private final AlertIdentifierType alertIdentifierType;

    /**
     * The only non-positive rank the constructor accepts; a config with this rank reports itself
     * as the default instance.
     */
    public static final Integer DEFAULT_INSTANCE_RANK = -1;
    /**
     * Null, DEFAULT_INSTANCE_RANK, or a positive number; the constructor rejects every other
     * value.
     */
    private final Integer rank;

    /**
     * Required non-null by the constructor and stored as an ImmutableList.
     */
    private final ImmutableList<LabeledAlertThreshold<?>> thresholds;
    private final ImmutableList<UUID> alertCourierIds;
    /**
     * May be null.
     */
    private final ResolvedNFDisplayFilter filter;

    /**
     * May be null.
     */
    private final UUID customOidId;
    private final boolean useDefaultSharingConfig;
    private final boolean isEnabled;

    /**
     * Name constant for the default instance; the constructor neither sets instanceName from it
     * nor checks against it.
     */
    public static final String DEFAULT_INSTANCE_NAME = "Default Instance";
    private final String instanceName;

    /**
     * Typed as Number, so equals also compares the boxed type. An Integer 5 and a Long 5 are not
     * equal under Objects.equals.
     */
    private final Number defaultThresholdValue;
    /**
     * May be null and is not range-checked, so zero or negative values pass the constructor.
     */
    private final Integer coolDownMinutes;

    /**
     * May be null.
     */
    private final SdwanAlarmType sdwanAlarmType;

    /**
     * Held by reference. AlertIdentifierFilterConfig has setters and no equals override, so setter
     * changes to that object show through this config, and equals compares it by identity.
     */
    private final AlertIdentifierFilterConfig alertIdentifierFilterConfig;

    /**
     * Only the id, the type and the two lists are null-checked. Name, instanceName, filter,
     * customOidId, sdwanAlarmType, defaultThresholdValue, coolDownMinutes and the filter config
     * may all be null.
     */
    public AlertIdentifierConfig(UUID alertIdentifierId,
                                 String name,
                                 AlertIdentifierType alertIdentifierType,
                                 List<LabeledAlertThreshold<?>> thresholds,
                                 List<UUID> alertCourierIds,
                                 boolean isEnabled,
                                 boolean useDefaultSharingConfig,
                                 Integer rank,
                                 String instanceName,
                                 ResolvedNFDisplayFilter filter,
                                 UUID customOidId,
                                 SdwanAlarmType sdwanAlarmType,
                                 Number defaultThresholdValue,
                                 Integer coolDownMinutes,
                                 AlertIdentifierFilterConfig alertIdentifierFilterConfig)
    {
        ValidationUtils.checkNull(alertIdentifierId);
        ValidationUtils.checkNull(alertIdentifierType);
        ValidationUtils.checkNull(thresholds);
        ValidationUtils.checkNull(alertCourierIds);
        // Worked cases: null, -1 and any positive rank pass. 0 fails the equality test, and -2 or
        // lower fails the less-than test; both throw IllegalArgumentException.
        if (rank != null && (rank < DEFAULT_INSTANCE_RANK || rank == 0))
        {
            throw new IllegalArgumentException("Rank must be positive, or " + DEFAULT_INSTANCE_RANK + " to indicate default identifier");
        }

        this.alertIdentifierId = alertIdentifierId;
        this.name = name;
        this.alertIdentifierType = alertIdentifierType;
        this.rank = rank;
        // Both lists go through toImmutableList, so the fields hold ImmutableList even when the
        // caller passes an ArrayList.
        this.thresholds = CollectionUtils.toImmutableList(thresholds);
        this.alertCourierIds = CollectionUtils.toImmutableList(alertCourierIds);
        this.isEnabled = isEnabled;
        this.useDefaultSharingConfig = useDefaultSharingConfig;
        this.instanceName = instanceName;
        this.filter = filter;
        this.customOidId = customOidId;
        this.sdwanAlarmType = sdwanAlarmType;
        this.defaultThresholdValue = defaultThresholdValue;
        this.coolDownMinutes = coolDownMinutes;
        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
    }

    /**
     * Checks the new list before building, although the constructor checks it again.
     */
    public AlertIdentifierConfig withCourierIds(List<UUID> newCourierIds)
    {
        ValidationUtils.checkNull(newCourierIds);

        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                newCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * Null is accepted and gives a copy with no display filter.
     */
    public AlertIdentifierConfig withDisplayFilter(ResolvedNFDisplayFilter displayFilter)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                displayFilter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * Null is accepted and gives a copy with no custom OID id.
     */
    public AlertIdentifierConfig withCustomOid(UUID customOidId)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * Null is accepted; no check is made.
     */
    public AlertIdentifierConfig withSdwanAlarmType(SdwanAlarmType sdwanAlarmType)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * The new name is not checked; null passes.
     */
    public AlertIdentifierConfig withName(String name)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * Passes the value through unchecked, including null, zero or negative.
     */
    public AlertIdentifierConfig withCoolDownMinutes(Integer coolDownMinutes)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * Unlike withCourierIds, there is no check before the call, so a null list is first checked in
     * the constructor.
     */
    public AlertIdentifierConfig withThreshold(List<LabeledAlertThreshold<?>> thresholds)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    public AlertIdentifierConfig withEnabled(boolean isEnabled)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * The new rank goes through the constructor's rank rule. withRank(0) throws
     * IllegalArgumentException, and withRank(DEFAULT_INSTANCE_RANK) makes the copy a default
     * instance.
     */
    public AlertIdentifierConfig withRank(Integer rank)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                this.alertIdentifierFilterConfig);
    }

    /**
     * The copy keeps a reference to the passed object, so later setter calls on it affect this
     * copy.
     */
    public AlertIdentifierConfig withAlertIdentifierFilterConfig(AlertIdentifierFilterConfig alertIdentifierFilterConfig)
    {
        return new AlertIdentifierConfig(
                this.alertIdentifierId,
                this.name,
                this.alertIdentifierType,
                this.thresholds,
                this.alertCourierIds,
                this.isEnabled,
                this.useDefaultSharingConfig,
                this.rank,
                this.instanceName,
                this.filter,
                this.customOidId,
                this.sdwanAlarmType,
                this.defaultThresholdValue,
                this.coolDownMinutes,
                alertIdentifierFilterConfig);
    }

    public UUID getAlertIdentifierId()
    {
        return alertIdentifierId;
    }

    public String getName()
    {
        return name;
    }

    public AlertIdentifierType getAlertIdentifierType()
    {
        return alertIdentifierType;
    }

    /**
     * Returns the stored ImmutableList typed as List; no new list is made per call.
     */
    public List<LabeledAlertThreshold<?>> getThresholds()
    {
        return thresholds;
    }

    public List<UUID> getAlertCourierIds()
    {
        return alertCourierIds;
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public Integer getRank()
    {
        return rank;
    }

    /**
     * Uses Integer.equals, so a null rank gives false and only exactly -1 gives true. For example,
     * rank 3 returns false.
     */
    public boolean isDefaultInstance()
    {
        return DEFAULT_INSTANCE_RANK.equals(rank);
    }

    public String getInstanceName()
    {
        return instanceName;
    }

    public ResolvedNFDisplayFilter getFilter()
    {
        return filter;
    }

    public UUID getCustomOidId()
    {
        return customOidId;
    }

    public SdwanAlarmType getSdwanAlarmType()
    {
        return sdwanAlarmType;
    }

    public Number getDefaultThresholdValue()
    {
        return defaultThresholdValue;
    }

    public Integer getCoolDownMinutes()
    {
        return coolDownMinutes;
    }

    public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig()
    {
        return alertIdentifierFilterConfig;
    }

    public boolean getUseDefaultSharingConfig()
    {
        return useDefaultSharingConfig;
    }

    /**
     * Compares all fifteen fields. The booleans and the type are compared with ==, the rest with
     * Objects.equals.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final AlertIdentifierConfig that = (AlertIdentifierConfig) o;
        return isEnabled == that.isEnabled &&
                Objects.equals(alertIdentifierId, that.alertIdentifierId) &&
                Objects.equals(name, that.name) &&
                alertIdentifierType == that.alertIdentifierType &&
                Objects.equals(thresholds, that.thresholds) &&
                Objects.equals(alertCourierIds, that.alertCourierIds) &&
                Objects.equals(filter, that.filter) &&
                Objects.equals(customOidId, that.customOidId) &&
                Objects.equals(sdwanAlarmType, that.sdwanAlarmType) &&
                Objects.equals(defaultThresholdValue, that.defaultThresholdValue) &&
                Objects.equals(coolDownMinutes, that.coolDownMinutes) &&
                Objects.equals(rank, that.rank) &&
                Objects.equals(instanceName, that.instanceName) &&
                Objects.equals(alertIdentifierFilterConfig, that.alertIdentifierFilterConfig) &&
                useDefaultSharingConfig == that.useDefaultSharingConfig;
    }

    /**
     * Hashes every field that equals compares except defaultThresholdValue. Equal configs still
     * hash alike, and two configs that differ only in that value get the same hash.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(alertIdentifierId, name, alertIdentifierType, thresholds, alertCourierIds, filter,
                customOidId, sdwanAlarmType, isEnabled, useDefaultSharingConfig, coolDownMinutes, rank, instanceName,
                alertIdentifierFilterConfig);
    }

    @Override
    public String toString()
    {
        return "AlertIdentifierConfig{" +
                "alertIdentifierId=" + alertIdentifierId +
                ", name='" + name + '\'' +
                ", alertIdentifierType=" + alertIdentifierType +
                ", thresholds=" + thresholds +
                ", alertCourierIds=" + alertCourierIds +
                ", filter=" + filter +
                ", customOidId=" + customOidId +
                ", sdwanAlarmType=" + sdwanAlarmType +
                ", isEnabled=" + isEnabled +
                ", useDefaultSharingConfig=" + useDefaultSharingConfig +
                ", rank=" + rank +
                ", instanceName=" + instanceName +
                ", defaultThresholdValue=" + defaultThresholdValue +
                ", coolDownMinutes=" + coolDownMinutes +
                ", alertFilterConfig=" + alertIdentifierFilterConfig +
                '}';
    }
}
