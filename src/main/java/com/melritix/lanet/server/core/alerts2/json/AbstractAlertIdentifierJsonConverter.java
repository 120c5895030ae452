/*
 * Converts between stored alert identifier configs and their REST request and response forms,
 * leaving threshold parsing and the type-specific config part to subclasses. convertToResponse
 * checks the stored thresholds, derives the name, description and a severity summary, and then
 * calls buildAlertIdentifierConfigResponse. convertFromRequest assembles a new config by calling
 * extractThresholds and resolving the named display filter through obtainFilter. Both directions
 * and the subclasses share the definition manager and the optional display filter manager.
 */
package com.melritix.lanet.server.core.alerts2.json;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierConfigResponse;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierResponse;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAlertIdentifierJsonConverter implements AlertIdentifierJsonConverter {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * May be null because the constructor does not check it; obtainFilter then returns no filter
     * for any request.
     */
    protected final NFDisplayFilterServerManager displayFilterManager;
    protected final AlertDefinitionManager alertDefinitionManager;

    /**
     * Takes the definition manager first, while the subclass constructors take the display filter
     * manager first, so keep the order straight when calling super.
     */
    public AbstractAlertIdentifierJsonConverter(
            final AlertDefinitionManager alertDefinitionManager,
            final NFDisplayFilterServerManager displayFilterServerManager) {
        ValidationUtils.checkNull(alertDefinitionManager);
        this.displayFilterManager = displayFilterServerManager;
        this.alertDefinitionManager = alertDefinitionManager;
    }


    @Override
    public AlertIdentifierResponse convertToResponse(final AlertIdentifierConfig config) {
        ValidationUtils.checkNull(config);
        // Empty thresholds are rejected before anything is built, which keeps the get(0) below in
        // range, along with any subclass that reads the first threshold in
        // buildAlertIdentifierConfigResponse.
        if (config.getThresholds() == null || config.getThresholds().isEmpty()) {
            throw new IllegalArgumentException("Identifier missing threshold configuration");
        }
        final AlertIdentifierConfigResponse alertIdentifierConfigResponse = buildAlertIdentifierConfigResponse(config);
        final List<String> courierIds = config.getAlertCourierIds().stream().map(UUID::toString)
                .collect(Collectors.toList());

        final AlertIdentifierType alertIdentifierType = config.getAlertIdentifierType();
        final AlertCategory alertCategory = alertDefinitionManager.getAlertCategory(alertIdentifierType);
        final String name = config.getName() == null ? alertIdentifierType.getDisplayName() : config.getName();
        final String filterName = config.getFilter() == null ? null : config.getFilter().getName();
        final SdwanAlarmType sdwanAlarmType = config.getSdwanAlarmType();
        // A set SD-WAN alarm type supplies the description in place of the identifier type's own.
        final String description = sdwanAlarmType == null ? alertIdentifierType.getDescription() : sdwanAlarmType.getDescription();
        final String severityString;
        // Summarises severity: thresholds whose types are A and B give "MULTIPLE", while
        // thresholds that all have type A give A's name, taken from the first threshold.
        if (!CollectionUtils.allElementsEqualBy(config.getThresholds(), LabeledAlertThreshold::getType)) {
            severityString = "MULTIPLE";
        } else {
            severityString = config.getThresholds().get(0).getType().name();
        }
        return new AlertIdentifierResponse(config.getAlertIdentifierId().toString(), name,
                alertIdentifierType, alertCategory, description, config.isEnabled(), config.getUseDefaultSharingConfig(),
                config.getRank(), config.getInstanceName(), alertIdentifierConfigResponse,
                severityString, courierIds, filterName, config.getCoolDownMinutes(), config.getCustomOidId(),
                sdwanAlarmType);
    }

    @Override
    public AlertIdentifierConfig convertFromRequest(final AlertIdentifierRequest request) throws IllegalArgumentException {
        ValidationUtils.checkNull(request);
        return new AlertIdentifierConfig(request.getId(),
                request.getName(),
                request.getType(),
                extractThresholds(request),
                request.getCourierIds(),
                request.isEnabled(),
                request.getUseDefaultSharingConfig(),
                request.getRank(),
                request.getInstanceName(),
                obtainFilter(request), null, null, null,
                request.getCoolDownMinutes(),
                request.getConfig().getAlertIdentifierFilterConfig());
    }

    /**
     * Returns null when there is no filter manager or the name is null or empty; otherwise it
     * looks up the filter's UUID and resolves that filter at the current time.
     */
    private ResolvedNFDisplayFilter obtainFilter(final AlertIdentifierRequest request) throws IllegalArgumentException {
        if (displayFilterManager != null) {
            final String filterName = request.getFilterName();
            if (filterName != null && !filterName.isEmpty()) {
                try {
                    final UUID filterUuid = displayFilterManager.getFilterUuid(filterName);
                    if (filterUuid == null) {
                        throw new IllegalArgumentException("filter uuid was null");
                    }
                    final ResolvedNFDisplayFilter resolvedFilter = displayFilterManager.getResolvedNetflowDisplayFilter(filterUuid, new Date().getTime(), null);
                    if (resolvedFilter == null) {
                        throw new IllegalArgumentException("Resolved filter was null");
                    }
                    return resolvedFilter;
                } catch (final InterfaceFilterResolutionException | IllegalStateException | IllegalArgumentException e) {
                    LOGGER.warn("Failed to resolve request for a filter for filter name {}", filterName, e);
                    throw new IllegalArgumentException("Invalid filter name");
                }
            }
        }
        return null;
    }

    /**
     * Both implementations in this package cast the request config to their own request type and
     * throw IllegalArgumentException on input they reject.
     */
    protected abstract List<LabeledAlertThreshold<?>> extractThresholds(AlertIdentifierRequest request);

    /**
     * Called only after convertToResponse has confirmed the thresholds are non-empty.
     */
    protected abstract AlertIdentifierConfigResponse buildAlertIdentifierConfigResponse(AlertIdentifierConfig config);

}
