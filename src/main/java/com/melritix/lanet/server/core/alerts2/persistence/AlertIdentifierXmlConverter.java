/*
 * Two-way conversion between alert identifier configs and the XML elements that persist them.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;

public interface AlertIdentifierXmlConverter {

    AlertIdentifierXmlElement convertToXml(AlertIdentifierConfig config);

    AlertIdentifierConfig convertFromXml(AlertIdentifierXmlElement confiXmlElement);
}
