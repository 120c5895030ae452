package com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the com.melritix.lanet.commons.core.msi.xml.perfmon.descriptor package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class MonIndexFactory {

    private final static QName _MonIndex_QNAME = new QName("urn:cisco:params:xml:ns:yang:medianet-performance-monitoring", "mon-index");

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}
     * 
     * @param value
     * Java instance representing xml element's value.
     * @return
     * the new instance of {@link JAXBElement }{@code <}{@link BigInteger }{@code >}
     */
    @XmlElementDecl(namespace = "urn:cisco:params:xml:ns:yang:medianet-performance-monitoring", name = "mon-index")
    public JAXBElement<BigInteger> createMonIndex(BigInteger value) {
        // BigInteger has no root element annotation, so wrapping it under this name lets a bare
        // index be marshalled as a top-level mon-index; the null scope marks it a global element.
        return new JAXBElement<BigInteger>(_MonIndex_QNAME, BigInteger.class, null, value);
    }

}
