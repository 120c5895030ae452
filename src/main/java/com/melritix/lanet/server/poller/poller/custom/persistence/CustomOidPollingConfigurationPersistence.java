/*
 * Saves and loads the custom OID polling configuration as an XML file. write turns each
 * SingleOidConfiguration into its XML form, wraps the list in a container stamped with file format
 * version 1, and passes it to an XML file persister. read reverses this and rebuilds each entry
 * with toConfiguration. The persister is made once in the constructor for the container class, so
 * JAXB and SAX setup errors surface there.
 */
package com.melritix.lanet.server.poller.poller.custom.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.server.poller.poller.custom.CustomOidPollingConfiguration;
import com.melritix.lanet.server.poller.poller.custom.SingleOidConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class CustomOidPollingConfigurationPersistence {
    private final ConfigFilePersister<CustomPollingConfigurationXmlContainerImpl> persistence;

    public CustomOidPollingConfigurationPersistence() throws JAXBException, SAXException {
        persistence = ConfigFilePersisterFactory.makeXmlFilePersister(CustomPollingConfigurationXmlContainerImpl.class);
    }

    public void write(final CustomOidPollingConfiguration configuration, final File parentDir, final String filename) throws IOException, JAXBException {
        ValidationUtils.checkNull(configuration);
        ValidationUtils.checkNull(parentDir);
        ValidationUtils.checkNull(filename);

        final List<SingleOidConfigurationXml> xmlConfigurations = configuration.getOidConfigurationList().stream()
                .map(SingleOidConfigurationXml::new)
                .collect(Collectors.toList());
        // Version 1 is the only format written, and read never checks the stored version.
        final CustomPollingConfigurationXmlContainerImpl xmlContainer = new CustomPollingConfigurationXmlContainerImpl(1, xmlConfigurations);
        persistence.writeFile(parentDir, filename, xmlContainer);
    }

    public CustomOidPollingConfiguration read(final File parentDir, final String filename) throws JAXBException, IOException {
        ValidationUtils.checkNull(parentDir);
        ValidationUtils.checkNull(filename);

        // An entry with a malformed UUID or an unknown enum name makes toConfiguration throw
        // IllegalArgumentException, and read passes that exception up.
        final CustomPollingConfigurationXmlContainerImpl xmlContainer = persistence.readFile(parentDir, filename);
        final List<SingleOidConfiguration> singleOidConfigurations = xmlContainer.getOidConfigurations().stream()
                .map(SingleOidConfigurationXml::toConfiguration)
                .collect(Collectors.toList());
        return new CustomOidPollingConfiguration(singleOidConfigurations);
    }
}
