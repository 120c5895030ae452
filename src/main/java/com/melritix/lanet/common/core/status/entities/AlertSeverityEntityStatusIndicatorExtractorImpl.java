/*
 * Maps an alert severity label to a status indicator: CRITICAL to CRITICAL, WARNING to WARNING and
 * INFO to GOOD.
 */
package com.melritix.lanet.common.core.status.entities;

import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

public class AlertSeverityEntityStatusIndicatorExtractorImpl extends Extractor<DefaultAlertLabel, EntityStatusIndicator> {
    @Override
    public EntityStatusIndicator extract(final DefaultAlertLabel severity) {
        // A null severity returns null here, since switching on a null enum would throw.
        if (severity == null) {
            return null;
        }

        switch (severity) {
            case CRITICAL: {
                return EntityStatusIndicator.CRITICAL;
            }
            case WARNING: {
                return EntityStatusIndicator.WARNING;
            }
            case INFO: {
                return EntityStatusIndicator.GOOD;
            }
            // Any other label has no indicator and yields null.
            default:
                return null;
        }
    }
}
