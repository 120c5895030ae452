/*
 * Gives read access to the alert identifier elements of a configuration.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import java.util.Collection;

public interface AlertConfigurationXmlContainer {
    Collection<AlertIdentifierXmlElement> getAlertIdentifierElementList();
}
