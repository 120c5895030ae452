// Stand-in for a JAXB class generated from the Cisco Medianet/Mediatrace YANG models (package
// cisco.params.xml.ns.yang, served by no Maven repository). A plain JAXB bean with the fields the
// MSI 4.0 code reads or sets; element names follow the YANG leaf names, as in the project's MSI 3.x
// classes under com.melritix.lanet.commons.core.msi.xml.
// Namespace of the YANG module (or RPC) this package was generated from, by the standard
// namespace-to-package mapping: urn:cisco:params:xml:ns:yang:medianet-base
@XmlSchema(namespace = "urn:cisco:params:xml:ns:yang:medianet-base", elementFormDefault = XmlNsForm.QUALIFIED)
package cisco.params.xml.ns.yang.medianet_base;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
