/*
 * Marshals FilterXmlContainer to an XML file and unmarshals it back using one JAXBContext created
 * in the constructor. Reading parses through a stream reader with DTD support and external
 * entities turned off, and rethrows every failure after logging it. Writing goes to a sibling .tmp
 * file first, which is then moved over the target, atomically when the file system allows.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads and writes FilterXmlContainer from and to file
 */
public class FilterPersistence {

    private static final Logger LOGGER = LogManager.getLogger();
    private JAXBContext context;

    /**
     * A context failure becomes an IllegalStateException, so no instance exists without a usable
     * context.
     */
    public FilterPersistence() {
        try {
            this.context = JAXBContext.newInstance(FilterXmlContainer.class);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            throw new IllegalStateException(e.getMessage());
        }
    }

    public FilterXmlContainer readFile(File folder, String fileName)
            throws JAXBException, IOException {

        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(fileName);
        File fileToRead = new File(folder, fileName);
        return readFile(fileToRead);
    }

    public FilterXmlContainer readFile(File fileToRead) throws JAXBException, IOException {

        ValidationUtils.checkNull(fileToRead);
        try (FileInputStream fileInputStream = new FileInputStream(fileToRead)) {

            // JAXB unmarshallers are not thread-safe, so each call creates its own from the shared
            // context.
            Unmarshaller um = context.createUnmarshaller();

            // if this throws ClassCastException it is a programming error
            // and we want it to propagate up to a catch-all handler
            FilterXmlContainer container =
                    (FilterXmlContainer) um.unmarshal(createSafeReader(fileInputStream));
            return container;
        } catch (FileNotFoundException e) {
            LOGGER.info(fileToRead + " not found.");
            throw e;
        } catch (JAXBException ex) {
            LOGGER.error("Corrupted " + fileToRead + " configuration file.", ex);
            throw ex;
        } catch (IOException e) {
            LOGGER.error("Failed to read " + fileToRead, e);
            throw e;
        }
    }

    // Reader with DTDs and external entities disabled
    private static XMLStreamReader createSafeReader(InputStream inputStream) throws JAXBException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            return factory.createXMLStreamReader(inputStream);
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    public void writeFile(File folder, String fileName, FilterXmlContainer container)
            throws IOException, JAXBException {

        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(fileName);
        ValidationUtils.checkNull(container);
        try {
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            File outputFile = new File(folder, fileName);
            // The temp file sits in the target's own directory, for example filters.xml.tmp beside
            // filters.xml. If marshalling throws, the move never runs and the existing file is
            // left as it was.
            File tempFile = getTempFile(outputFile);
            m.marshal(container, tempFile);

            // Replace existing file with new file
            try {
                // REPLACE_EXISTING is needed on both paths because the target normally exists
                // after the first save.
                Files.move(
                        tempFile.toPath(),
                        outputFile.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // Cross partition may not support atomic move
                Files.move(
                        tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException ioe) {
            LOGGER.error("Failed to replace file during writing of " + fileName, ioe);
            throw ioe;
        } catch (JAXBException e) {
            LOGGER.error("Error writing to " + fileName, e);
            throw e;
        }
    }

    /**
     * The name is fixed, so writes to the same target rely on the caller running them one at a
     * time, as FilterManager's serializing executor does.
     */
    private static File getTempFile(File file) {

        if (file == null) throw new IllegalArgumentException("file is null");
        return new File(file.getParentFile(), file.getName() + ".tmp");
    }
}
