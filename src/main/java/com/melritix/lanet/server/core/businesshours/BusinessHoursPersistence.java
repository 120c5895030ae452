/*
 * Reads and writes the business hours XML file with JAXB, mapping its root to
 * BusinessHoursStorageConfiguration. The JAXB context is built once in the constructor and reused
 * for every read and write. Reading goes through a StAX reader and lets the caller tell a missing
 * file, which is rethrown, from a broken one, which yields null. Writing logs failures instead of
 * throwing. Validation against business_hours.xsd takes part only when useSchema is true.
 */
package com.melritix.lanet.server.core.businesshours;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class BusinessHoursPersistence {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String BUSINESS_HOURS_STORED_SCHEMA = "business_hours.xsd";

    public static final String BUSINESS_HOURS_STORED_FILE = "business_hours.xml";

    private JAXBContext context;
    private Schema schema;

    private boolean useSchema = false;

    /**
     * A JAXB or schema error here becomes an IllegalArgumentException, so no instance is left
     * without a context.
     */
    public BusinessHoursPersistence() {
        try {
            context = JAXBContext.newInstance(BusinessHoursStorageConfiguration.class);
            if (useSchema) {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                // The schema is looked up as a class-path resource next to this class and then
                // opened by its file path.
                File schemaFileToRead = new File(BusinessHoursPersistence.class.getResource(BUSINESS_HOURS_STORED_SCHEMA).getFile());
                schema = schemaFactory.newSchema(schemaFileToRead);
            }
        } catch (JAXBException e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException(e.getMessage());
        } catch (SAXException e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public BusinessHoursStorageConfiguration readFile(File folder, String filename) throws FileNotFoundException {
        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(filename);
        File fileToRead = new File(folder, filename);
        // try-with-resources closes the stream on every path, including the returns of null below.
        try (FileInputStream inputStream = new FileInputStream(fileToRead)) {

            Unmarshaller um = context.createUnmarshaller();
            if (useSchema && schema != null) {
                um.setSchema(schema);
            }

            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(inputStream);

            // The cast relies on BusinessHoursStorageConfiguration being the only root class the
            // context knows.
            BusinessHoursStorageConfiguration parsedOptions = (BusinessHoursStorageConfiguration) um.unmarshal(reader);
            return parsedOptions;
        } catch (JAXBException | XMLStreamException e) {
            LOGGER.error(e);
            return null;
        } catch (FileNotFoundException e) {
            // Rethrown so that loadInternal can log a missing file at info level and handle it
            // like a first start.
            LOGGER.info(e);
            throw e;
        } catch (IOException e) {
            LOGGER.error(e);
            return null;
        }
    }

    public void writeFile(File folder, String filename, BusinessHoursStorageConfiguration options) {

        ValidationUtils.checkNull(folder);
        ValidationUtils.checkNull(filename);
        ValidationUtils.checkNull(options);
        try {
            Marshaller m = context.createMarshaller();
            // Indented output keeps the stored file readable by hand.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            if (useSchema && schema != null) {
                m.setSchema(schema);
            }

            File outputFile = new File(folder, filename);
            // marshal writes straight to the target file, replacing any previous content.
            m.marshal(options, outputFile);
        } catch (JAXBException e) {
            // Write failures are logged and swallowed, so callers get no signal that the file was
            // not written.
            LOGGER.error(e);
        }
    }
}
