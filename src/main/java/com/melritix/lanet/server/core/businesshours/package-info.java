/**
 * Puts this package's JAXB-bound types in one XML namespace with qualified element names.
 */
@XmlSchema(namespace = "http://www.vendor.example", elementFormDefault = XmlNsForm.QUALIFIED)
package com.melritix.lanet.server.core.businesshours;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
