/*
 * Read-only view of a configuration exposing its alert identifier configs.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;

import java.util.List;

public interface AlertingConfiguration {
    List<AlertIdentifierConfig> getIdentifiers();
}
