/**
 * Places every JAXB element of the layout XML in one qualified namespace.
 */
@XmlSchema(namespace = "http://www.melritix.com", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melritix.lanet.server.core.topologyLayoutManager;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
