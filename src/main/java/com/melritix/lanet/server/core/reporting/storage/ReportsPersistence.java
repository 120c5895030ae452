/*
 * Reads and writes one XML file per user inside a fixed subfolder of a caller-given application
 * folder, using a JAXB context built once for the configuration class. readFile unmarshals every
 * regular file in that subfolder and keys the result by file name without extension, while
 * writeFile marshals one user's object to "<username>.xml". Both create the subfolder first if
 * needed.
 */
package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles disk I/O for report configs, groups, and schedules.
 */
public class ReportsPersistence<T> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String folderName;
    private final JAXBContext context;

    public ReportsPersistence(String directory, Class<? extends T> configurationClass) {
        ValidationUtils.checkNull(directory);
        ValidationUtils.checkNull(configurationClass);

        this.folderName = directory;

        try {
            // A class JAXB cannot bind is reported as IllegalArgumentException, so construction
            // never yields an instance without a context.
            this.context = JAXBContext.newInstance(configurationClass);
        } catch (JAXBException e) {
            LOGGER.error("", e);
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public Map<String, T> readFile(File appFolder) {
        try {
            ValidationUtils.checkNull(appFolder);

            Unmarshaller um = this.context.createUnmarshaller();

            // parse without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            // DTD support and external entities are switched off before any reader is created, so
            // stored files are parsed without resolving them.
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

            Map<String, T> userGroupConfigs = new HashMap<String, T>();

            File rootFolder = new File(appFolder, this.folderName);
            FileUtils.ensureDir(rootFolder, true);
            for (final File fileEntry : rootFolder.listFiles()) {
                if (!fileEntry.isDirectory()) {
                    try (FileInputStream input = new FileInputStream(fileEntry.getAbsolutePath())) {
                        // The user key is the file name minus its extension, so "user1.xml" is
                        // returned under "user1", matching the name writeFile chooses.
                        String username = FilenameUtils.removeExtension(fileEntry.getName());
                        XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(input);
                        T container = (T) um.unmarshal(reader);
                        userGroupConfigs.put(username, container);
                    } catch (FileNotFoundException e) {
                        LOGGER.info(e);
                    } catch (Exception e) {
                        LOGGER.warn("Unable to read file " + fileEntry, e);
                    }
                }
            }
            return userGroupConfigs;
        } catch (Exception e) {
            // Any failure outside the per-file handling, such as creating the folder or the
            // unmarshaller, makes the method return an empty map rather than throw.
            LOGGER.error("Error Reading Schedule Report Configs", e);
        }
        return new HashMap<>();
    }

    public void writeFile(File folder, String username, T options) throws Exception {
        try {
            ValidationUtils.checkNull(folder);
            ValidationUtils.checkNull(username);
            ValidationUtils.checkNull(options);

            Marshaller m = this.context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            File rootFolder = new File(folder, this.folderName);
            FileUtils.ensureDir(rootFolder, true);

            File outputFile = new File(rootFolder, username + ".xml");
            File tempFile = getTempFile(outputFile);
            // Marshalling goes to "user1.xml.tmp" first, and only a completed write is moved over
            // "user1.xml", so a failure while marshalling leaves the previous file in place.
            m.marshal(options, tempFile);

            Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LOGGER.error("Error writing report configs", e);
            // Unlike readFile, write failures are logged and then rethrown to the caller.
            throw e;
        }
    }

    private static File getTempFile(File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        } else {
            return new File(file.getParentFile(), file.getName() + ".tmp");
        }
    }
}
