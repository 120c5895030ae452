/*
 * Stores topology layouts as JAXB XML, one file per user in a layout folder. readFile parses each
 * plain file there and merges all their site layouts into one model, logging and skipping files
 * that fail. writeFile marshals one user's model into a temporary sibling file, then moves it over
 * that user's file. One JAXB context, built in the constructor, serves both directions.
 */
package com.melritix.lanet.server.core.topologyLayoutManager;

import com.melritix.commons.util.ValidationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public class TopologyLayoutPersistence {

  private static final Logger LOGGER = LogManager.getLogger();
  private JAXBContext context;
  private Schema schema;
  private boolean useSchema = false;

  public static final String SUB_FOLDER = "layouts/sites";
  private static final String LAYOUT_SCHEMA = "topologyLayout.xsd";

  public TopologyLayoutPersistence() {
    try {
      context = JAXBContext.newInstance(TopologyLayoutXmlModel.class);
      if (useSchema) {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        File schemaFileToRead = new File(TopologyLayoutPersistence.class.getResource(LAYOUT_SCHEMA).getFile());
        schema = schemaFactory.newSchema(schemaFileToRead);
      }
    } catch (JAXBException e) {
      LOGGER.error("", e);
      // A context failure is rethrown as IllegalArgumentException, so the owning manager cannot be
      // constructed without one.
      throw new IllegalArgumentException(e.getMessage());
    } catch (SAXException e) {
      LOGGER.error("", e);
    }
  }

  /**
   * Read all site layout xml file from config folder.
   * @param configFolder top layout config folder
   * @return {@link TopologyLayoutXmlModel}
   */
  public TopologyLayoutXmlModel readFile(File configFolder) {
    ValidationUtils.checkNull(configFolder);
    Set<LayoutXmlModel> layouts = new HashSet<>();
    Unmarshaller um = null;
    try {
      um = context.createUnmarshaller();
      if (useSchema && schema != null)
        um.setSchema(schema);
    } catch (Exception e) {
      LOGGER.error("", e);
      // Without an unmarshaller an empty model is returned rather than an exception, so a load
      // just adds nothing.
      return new TopologyLayoutXmlModel(layouts);
    }

    // Creating the folder first means a first run lists an empty folder.
    configFolder.mkdirs();
    for (File fileEntry : configFolder.listFiles()) {
      // Subfolders are skipped; every other file, whatever its extension, is parsed and its
      // entries merged into one set across files.
      if (!fileEntry.isDirectory()) {
        try (InputStream in = new FileInputStream(fileEntry.getAbsolutePath())) {
          // DTDs and external entities are not needed for layout files
          XMLInputFactory inputFactory = XMLInputFactory.newFactory();
          inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
          inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
          TopologyLayoutXmlModel container = (TopologyLayoutXmlModel) um.unmarshal(inputFactory.createXMLStreamReader(in));
          layouts.addAll(container.getAllSiteLayouts());

        } catch (JAXBException e) {
          // A file that fails to parse is only logged; the loop continues with the rest.
          LOGGER.error("Failed to read layout file - " +fileEntry.getName() + ". Ignore this file...", e);
        } catch (Exception e) {
          LOGGER.error("", e);
        }
      }
    }

    return new TopologyLayoutXmlModel(layouts);
  }

  /**
   * Write a site layout to file.
   * @param configFolder top layout config folder
   * @param userName owner of the layouts, used as file name
   * @param container  xml jaxb model.
   * @throws IOException
   */
  public void writeFile(File configFolder, String userName, TopologyLayoutXmlModel container) throws IOException {
    ValidationUtils.checkNull(configFolder);
    ValidationUtils.checkNull(userName);
    ValidationUtils.checkNull(container);
    try {
      Marshaller m = context.createMarshaller();
      m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE );

      if (useSchema && schema != null)
        m.setSchema(schema);

      // For user "alice" the target is alice.xml directly in the config folder.
      File outputFile = new File(configFolder, userName + ".xml");
      // Runs before anything is written, so a name resolving outside the folder throws IOException
      // to the caller.
      checkInsideFolder(configFolder, outputFile);
      outputFile.mkdirs();
      // The class-wide lock runs one write at a time across all instances in this JVM, so writes
      // never share a temp file, and the previous file stays in place until the move.
      synchronized (TopologyLayoutPersistence.class) {
        File tempFile = getTempFile(outputFile);
        m.marshal(container, tempFile);
        Files.move(tempFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (JAXBException e) {
      // Marshalling failures are logged and not rethrown, so the caller sees a normal return.
      LOGGER.error(e);
    }
  }

  /**
   * Canonical paths resolve ".." and symbolic links, and Path.startsWith matches whole name
   * elements, so "sites2/x.xml" is not inside "sites"; the folder itself is also rejected.
   */
  private static void checkInsideFolder(File folder, File file) throws IOException {
    java.nio.file.Path base = folder.getCanonicalFile().toPath();
    java.nio.file.Path target = file.getCanonicalFile().toPath();
    if (!target.startsWith(base) || target.equals(base)) {
      throw new IOException("Layout file name is not within the layout folder: " + file.getName());
    }
  }

  /**
   * For "alice.xml" this gives "alice.xml.tmp" in the same directory, so the move stays within one
   * folder.
   */
  private static File getTempFile(File file) {
    if (file == null)
      throw new IllegalArgumentException("file is null");
    return new File(file.getParentFile(), file.getName() + ".tmp");
  }
}
