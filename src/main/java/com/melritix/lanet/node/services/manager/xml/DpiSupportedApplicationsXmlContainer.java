/*
 * Models the root XML document that lists DPI supported applications and loads the default list
 * bundled as a resource. loadDefaultDpiSupportedApplications reads that resource into this
 * container through an XML file persister. It then hands the element list to
 * DpiApplicationsConverter and wraps the result as an immutable map. A missing resource, a
 * document without a list, or an IOException yields an empty map, while JAXBException and
 * SAXException reach the caller. main runs the same load and prints the entry count.
 */
package com.melritix.lanet.node.services.manager.xml;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.server.viptela.dpi.ViptelaAppDpiSupportedApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * The root element name and namespace must match the document's root element for unmarshalling to
 * produce this type.
 */
@XmlRootElement(name = "app", namespace = "http://viptela.com/oper-vpn") // XML namespace and element name
@XmlAccessorType(XmlAccessType.FIELD)
public class DpiSupportedApplicationsXmlContainer {

    private static final String DPI_SUPPORTED_APP_SOURCE_FILE = "dpisupportedapplications.xml";

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each repeated supported-applications element becomes one list entry; the list stays null
     * when none are present, which the loader checks.
     */
    @XmlElement(name = "supported-applications")
    private List<DpiSupportedApplicationXmlElement> supportedApplications;

    public DpiSupportedApplicationsXmlContainer() {
    }

    public DpiSupportedApplicationsXmlContainer(final List<DpiSupportedApplicationXmlElement> supportedApplications) {
        ValidationUtils.checkAllNull(supportedApplications);
        this.supportedApplications = supportedApplications;
    }

    public List<DpiSupportedApplicationXmlElement> getSupportedApplications() {
        return supportedApplications;
    }

    public void setSupportedApplications(final List<DpiSupportedApplicationXmlElement> supportedApplications) {
        this.supportedApplications = supportedApplications;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DpiSupportedApplicationsXmlContainer that = (DpiSupportedApplicationsXmlContainer) o;
        return Objects.equals(supportedApplications, that.supportedApplications);
    }

    public static Map<Integer, ViptelaAppDpiSupportedApplication> loadDefaultDpiSupportedApplications() throws JAXBException, SAXException {

        final ConfigFilePersister<DpiSupportedApplicationsXmlContainer> dpiSupportedApplicationsPersistence =
                ConfigFilePersisterFactory.makeXmlFilePersister(DpiSupportedApplicationsXmlContainer.class);
        // The name has no leading slash, so Class.getResourceAsStream resolves it inside this
        // class's package; try-with-resources closes the stream on every path.
        try (final InputStream resourceStream = DpiSupportedApplicationsXmlContainer.class.getResourceAsStream(DPI_SUPPORTED_APP_SOURCE_FILE)) {
            // A null stream means the resource is absent, and the method then falls through to the
            // empty map instead of failing.
            if (resourceStream != null) {
                final DpiSupportedApplicationsXmlContainer xmlContainer = dpiSupportedApplicationsPersistence.readStream(resourceStream);
                final List<DpiSupportedApplicationXmlElement> supportedApplicationXmlElements = xmlContainer.getSupportedApplications();
                if (supportedApplicationXmlElements != null) {
                    return CollectionUtils.toImmutableMap(DpiApplicationsConverter.convertDpiSupportedApplicationToPojo(supportedApplicationXmlElements));
                }
            }
        } catch (final IOException ioe) {
            // Only IOException is caught here, so failures declared as JAXBException or
            // SAXException propagate to the caller.
            LOGGER.error("Unable to load DPI supported applications XML file", ioe);
        }
        return CollectionUtils.emptyImmutableMap();
    }

    @Override
    public int hashCode() {
        return Objects.hash(supportedApplications);
    }

    public static void main(final String[] args) {

        try {
            final Map<Integer, ViptelaAppDpiSupportedApplication> dpiSupportedApplications = loadDefaultDpiSupportedApplications();
            // Prints only the number of entries loaded, for example 0 when the resource is
            // missing.
            System.out.println(dpiSupportedApplications.size());
        } catch (Exception e) {
            LOGGER.error("Unable to load DPI cached applications XML file", e);
        }
    }
}
