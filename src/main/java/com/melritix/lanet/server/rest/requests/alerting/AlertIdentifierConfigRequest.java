/*
 * Gives every alert identifier config request access to its filter config.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;

public interface AlertIdentifierConfigRequest
{
    AlertIdentifierFilterConfig getAlertIdentifierFilterConfig();
}
