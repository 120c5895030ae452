package com.melritix.lanet.commons.core.site;

import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

/**
 * Reads and writes SiteXMLContainer from and to file. A write goes to a temporary file first, so
 * the sites file is never left half written.
 */
public class SitePersistence {

    private final ConfigFilePersister<SiteXMLContainer> persister;

    public SitePersistence() throws JAXBException {
        this.persister = ConfigFilePersisterFactory.makeXmlFilePersister(SiteXMLContainer.class);
    }

    /**
     * @throws java.io.FileNotFoundException if the file does not exist
     */
    public SiteXMLContainer readFile(File folder, String fileName) throws IOException, JAXBException {
        return persister.readFile(folder, fileName);
    }

    public void writeFile(File folder, String fileName, SiteXMLContainer container) throws IOException, JAXBException {
        persister.writeFile(folder, fileName, container);
    }
}
