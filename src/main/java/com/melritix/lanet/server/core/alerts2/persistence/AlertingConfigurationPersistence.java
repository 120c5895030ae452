/*
 * Saves and loads the alerting configuration as XML through a JAXB file persister for
 * AlertConfigurationXmlContainerImpl. Writing turns identifiers into XML elements with the
 * per-type converters and couriers into courier elements, and then writes both together with the
 * last-updated version in one container. Reading goes the other way and then reconciles the two
 * halves: for a repeated courier id the first courier is kept, and courier ids in identifiers that
 * match no loaded courier are removed with a warning. The converter map is fixed at construction
 * and used by both writing and reading.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersister;
import com.melritix.lanet.commons.configpersistence.ConfigFilePersisterFactory;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertingConfigurationPersistence {

  /**
   * getDefaultConfiguration resolves this name relative to the package of
   * AlertConfigurationXmlContainerImpl, because the name has no leading slash.
   */
  public static final String DEFAULT_IDENTIFIER_XML_FILE_NAME = "defaultAlertIdentifiers.xml";

  public static final String ALERT_IDENTIFIER_XML_FILE_NAME = "alertIdentifiers.xml";

  private static final Logger LOGGER = LogManager.getLogger();

  private final ConfigFilePersister<AlertConfigurationXmlContainerImpl> persistence;
  private final Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap;

  /**
   * The JAXBException comes from building the XML persister for the container class.
   */
  public AlertingConfigurationPersistence(Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap) throws JAXBException {
    ValidationUtils.checkAllNull(identifierXmlConverterMap);
    this.identifierXmlConverterMap = CollectionUtils.toImmutableMap(identifierXmlConverterMap);
    this.persistence = ConfigFilePersisterFactory.makeXmlFilePersister(AlertConfigurationXmlContainerImpl.class);
  }

  public void write(AlertingConfigurationImpl configuration, File parentDir, String filename) throws IOException, JAXBException {
    ValidationUtils.checkNull(configuration);
    ValidationUtils.checkNull(parentDir);
    ValidationUtils.checkNull(filename);

    // Identifiers whose conversion throws are logged and left out by this call, so a saved file
    // can hold fewer identifiers than the configuration.
    List<AlertIdentifierXmlElement> xmlIdentifierConfigs = AlertingConfigurationPersistenceUtils.createIdentifierXmlElements(configuration, this.identifierXmlConverterMap);
    List<AlertCourierXmlElement> xmlCourierConfigs = AlertingConfigurationPersistenceUtils.createCourierXmlElements(configuration);

    AlertConfigurationXmlContainerImpl alertConfigurationXmlContainerImpl = new AlertConfigurationXmlContainerImpl(xmlIdentifierConfigs, xmlCourierConfigs, configuration.getLastUpdatedVersion());
    persistence.writeFile(parentDir, filename, alertConfigurationXmlContainerImpl);
  }

  public AlertingConfigurationImpl read(File parentDir, String filename) throws JAXBException, IOException {
    ValidationUtils.checkNull(parentDir);
    ValidationUtils.checkNull(filename);
    // The read uses the same persister as write, and the result goes through the same
    // reconciliation as the stream overload.
    AlertConfigurationXmlContainerImpl alertConfigurationXmlContainerImpl = persistence.readFile(parentDir, filename);
    return mapXmlContainerToConfig(alertConfigurationXmlContainerImpl);
  }

  public AlertingConfigurationImpl read(InputStream configFileInputStream) throws JAXBException, IOException {
    ValidationUtils.checkNull(configFileInputStream);
    final AlertConfigurationXmlContainerImpl alertConfigurationXmlContainerImpl = persistence.readStream(configFileInputStream);
    return mapXmlContainerToConfig(alertConfigurationXmlContainerImpl);
  }

  public AlertingConfigurationImpl getDefaultConfiguration() throws JAXBException, IOException {
    // getResourceAsStream yields null if the resource is absent, and that null reaches the
    // checkNull in read; try-with-resources skips closing a null resource.
    try (InputStream resource = AlertConfigurationXmlContainerImpl.class.getResourceAsStream(DEFAULT_IDENTIFIER_XML_FILE_NAME)) {
      return read(resource);
    }
  }

  private AlertingConfigurationImpl mapXmlContainerToConfig(AlertConfigurationXmlContainerImpl alertConfigurationXmlContainerImpl) {
    ValidationUtils.checkNull(alertConfigurationXmlContainerImpl);
    // Keyed by courier id; it both deduplicates couriers and serves as the lookup for checking
    // identifier courier references below.
    Map<UUID, AlertCourierConfig> uuidAlertCourierConfigMap = new HashMap<>();
    Collection<AlertCourierXmlElement> alertCouriers = alertConfigurationXmlContainerImpl.getAlertCouriers();
    for (AlertCourierXmlElement alertCourier : alertCouriers) {
      AlertCourierConfig courierConfig = alertCourier.createCourierConfig();
      // putIfAbsent keeps the first courier seen for an id and drops later ones after a warning;
      // for example, two couriers that both have id A leave the first in the map and log once.
      AlertCourierConfig previousCourierConfig = uuidAlertCourierConfigMap.putIfAbsent(courierConfig.getId(), courierConfig);
      if (previousCourierConfig != null) {
        LOGGER.warn("Courier with ID: " + previousCourierConfig.getId().toString() + " had conflicting courier configurations");
      }
    }
    // Built from the map values, so courier order follows HashMap iteration rather than file
    // order.
    List<AlertCourierConfig> courierConfigs = CollectionUtils.toImmutableList(uuidAlertCourierConfigMap.values());
    List<AlertIdentifierConfig> loadedIdentifierConfigs = AlertingConfigurationPersistenceUtils.mapXmlContainerToIdentifierConfig(alertConfigurationXmlContainerImpl, this.identifierXmlConverterMap);
    List<AlertIdentifierConfig> identifierConfigs = new ArrayList<>();
    for (AlertIdentifierConfig alertIdentifierConfig : loadedIdentifierConfigs) {
      // Keeps only the ids that name a loaded courier, preserving their order and repeats, and the
      // set below holds the rest; for ids [A, B, C] with only A and C loaded, valid is [A, C] and
      // invalid is {B}.
      List<UUID> validCourierIds = alertIdentifierConfig.getAlertCourierIds().stream().filter(uuidAlertCourierConfigMap::containsKey).collect(Collectors.toList());
      Set<UUID> invalidCourierIds = new HashSet<>(alertIdentifierConfig.getAlertCourierIds());
      invalidCourierIds.removeAll(validCourierIds);
      if (!invalidCourierIds.isEmpty()) {
        String invalidCourierIdsString = invalidCourierIds.stream().map(Object::toString).collect(Collectors.joining(", "));
        LOGGER.warn("Unable to find couriers " + invalidCourierIdsString + " for alert " + alertIdentifierConfig.getAlertIdentifierId() + " of type " + alertIdentifierConfig.getAlertIdentifierType());
        // The config is rebuilt with only the surviving ids; configs whose courier ids all resolve
        // are added unchanged.
        identifierConfigs.add(alertIdentifierConfig.withCourierIds(validCourierIds));
      } else {
        identifierConfigs.add(alertIdentifierConfig);
      }
    }
    // Identifier order is the order returned by mapXmlContainerToIdentifierConfig, and the version
    // is taken straight from the container.
    return new AlertingConfigurationImpl(identifierConfigs, courierConfigs, alertConfigurationXmlContainerImpl.getLastUpdatedVersion());
  }

}
