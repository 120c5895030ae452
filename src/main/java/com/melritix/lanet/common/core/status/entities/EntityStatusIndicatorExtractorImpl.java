/*
 * Derives a status indicator from an alert by reading its origin event's severity and passing it
 * to the severity mapping extractor.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.server.core.alerts2.AlertDto;

public class EntityStatusIndicatorExtractorImpl extends EntityStatusIndicatorExtractor {

    private AlertSeverityEntityStatusIndicatorExtractorImpl extractor = new AlertSeverityEntityStatusIndicatorExtractorImpl();

    @Override
    public EntityStatusIndicator extract(final AlertDto<?> alertDto) {
        // A null alert gives null, but a non-null alert must have an origin event, because
        // getSeverity is called on it directly.
        if (alertDto == null) {
            return null;
        }
        return extractor.extract(alertDto.getOriginEvent().getSeverity());
    }
}
