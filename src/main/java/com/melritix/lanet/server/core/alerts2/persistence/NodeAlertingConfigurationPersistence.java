/*
 * Saves and loads a NodeAlertingConfiguration as XML, either from a file in a directory or from a
 * stream. On write, each identifier becomes an XML element through
 * AlertingConfigurationPersistenceUtils and the converter map. The elements are wrapped in a
 * NodeAlertConfigurationXmlContainer and handed to the XML file persister. On read, the persister
 * parses the file or stream into that container, and mapXmlContainerToConfig turns it back into a
 * configuration with the same converter map. The map and the persister are fixed at construction
 * and shared by every call.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Wrapper to provide persistence service for NodeAlertingConfiguration.
 */
public class NodeAlertingConfigurationPersistence {

    /**
     * The write and read methods take the file name as a parameter, so this constant only applies
     * where a caller passes it in.
     */
    public static final String ALERT_IDENTIFIER_XML_FILE_NAME = "alertIdentifiers.xml";

    private static final Logger LOGGER = LogManager.getLogger();

    private final ConfigFilePersister<NodeAlertConfigurationXmlContainer> persistence;
    /**
     * Both directions pass this same map to AlertingConfigurationPersistenceUtils, so the
     * converters that wrote a file are the ones used to read it back.
     */
    private final Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap;


    /**
     * The map is checked and turned into an immutable map before the persister is built.
     * JAXBException and SAXException from creating the XML persister for the container class
     * propagate out of this constructor.
     */
    public NodeAlertingConfigurationPersistence(Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap) throws JAXBException, SAXException {
        ValidationUtils.checkNull(identifierXmlConverterMap);
        this.identifierXmlConverterMap = CollectionUtils.toImmutableMap(identifierXmlConverterMap);

        this.persistence = ConfigFilePersisterFactory.makeXmlFilePersister(NodeAlertConfigurationXmlContainer.class);
    }

    /**
     * Every argument is checked before any conversion, so a null argument fails before a file is
     * touched. IOException and JAXBException from the persister pass straight to the caller.
     */
    public void write(NodeAlertingConfiguration configuration, File parentDir, String filename)
            throws IOException, JAXBException {
        ValidationUtils.checkNull(configuration);
        ValidationUtils.checkNull(parentDir);
        ValidationUtils.checkNull(filename);

        final List<AlertIdentifierXmlElement> xmlIdentifierConfigs = AlertingConfigurationPersistenceUtils.createIdentifierXmlElements(configuration, identifierXmlConverterMap);
        final NodeAlertConfigurationXmlContainer alertConfigurationXmlContainer =
                new NodeAlertConfigurationXmlContainer(xmlIdentifierConfigs);

        this.persistence.writeFile(parentDir, filename, alertConfigurationXmlContainer);
    }

    /**
     * Reads the named file under parentDir, then runs the same container-to-configuration mapping
     * as the stream overload.
     */
    public NodeAlertingConfiguration read(File parentDir, String filename)
            throws JAXBException, IOException {
        ValidationUtils.checkNull(parentDir);
        ValidationUtils.checkNull(filename);
        final NodeAlertConfigurationXmlContainer alertConfigurationXmlContainer = this.persistence.readFile(parentDir, filename);
        return mapXmlContainerToConfig(alertConfigurationXmlContainer);
    }

    /**
     * Stream variant of read: the persister parses the stream directly, and the result goes
     * through the shared mapping step.
     */
    public NodeAlertingConfiguration read(InputStream configFileInputStream)
            throws JAXBException, IOException {
        ValidationUtils.checkNull(configFileInputStream);
        final NodeAlertConfigurationXmlContainer alertConfigurationXmlContainer = this.persistence.readStream(configFileInputStream);
        return mapXmlContainerToConfig(alertConfigurationXmlContainer);
    }

    private NodeAlertingConfiguration mapXmlContainerToConfig(NodeAlertConfigurationXmlContainer alertConfigurationXmlContainer) {
        // Guards against the persister handing back no container before its contents are mapped.
        ValidationUtils.checkNull(alertConfigurationXmlContainer);
        final List<AlertIdentifierConfig> identifierConfigs = AlertingConfigurationPersistenceUtils.mapXmlContainerToIdentifierConfig(alertConfigurationXmlContainer, identifierXmlConverterMap);
        return new NodeAlertingConfiguration(identifierConfigs);
    }
}
