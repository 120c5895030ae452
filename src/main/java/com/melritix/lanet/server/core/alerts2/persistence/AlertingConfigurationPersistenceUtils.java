/*
 * Static helpers that convert between alert configuration objects and their XML element forms.
 * Each identifier goes through a converter picked from the supplied map by the identifier's type,
 * and each courier goes through the AlertCourierXmlElement constructor.
 * AlertingConfigurationPersistence calls the two create methods when writing and
 * mapXmlContainerToIdentifierConfig when reading.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertingConfigurationPersistenceUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Output keeps the order of configuration.getIdentifiers(), minus any identifier whose
     * conversion throws.
     */
    public static List<AlertIdentifierXmlElement> createIdentifierXmlElements(AlertingConfiguration configuration, Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap) {
        ValidationUtils.checkAllNull(configuration, identifierXmlConverterMap);
        List<AlertIdentifierXmlElement> xmlIdentifierConfigs = new ArrayList<>();
        for (AlertIdentifierConfig alertIdentifier : configuration.getIdentifiers()) {
            AlertIdentifierXmlConverter alertIdentifierXmlConverter = identifierXmlConverterMap.get(alertIdentifier.getAlertIdentifierType());
            // Any exception is logged and that identifier is skipped so the rest can still be
            // saved; a type with no converter in the map also ends here, because calling the null
            // converter throws inside the try.
            try {
                AlertIdentifierXmlElement alertIdentifierXmlElement = alertIdentifierXmlConverter.convertToXml(alertIdentifier);
                xmlIdentifierConfigs.add(alertIdentifierXmlElement);
            } catch (Exception e) {
                LOGGER.error("Unable to convert identifier to be saved: {}", alertIdentifier, e);
            }
        }
        return xmlIdentifierConfigs;
    }

    public static List<AlertCourierXmlElement> createCourierXmlElements(AlertingConfigurationImpl configuration) {
        ValidationUtils.checkNull(configuration);
        List<AlertCourierXmlElement> xmlCourierConfigs = new ArrayList<>();
        // One element per courier, in the configuration's order; no conversion error is caught
        // here.
        for (AlertCourierConfig courierConfig : configuration.getCouriers()) {
            AlertCourierXmlElement xmlElement = new AlertCourierXmlElement(courierConfig);
            xmlCourierConfigs.add(xmlElement);
        }
        return xmlCourierConfigs;
    }

    /**
     * Maps the XML container to identifier configs. Entries without an
     * identifier type and duplicate identifiers are warned about and ignored.
     */
    public static List<AlertIdentifierConfig> mapXmlContainerToIdentifierConfig(AlertConfigurationXmlContainer alertConfigurationXmlContainer, Map<AlertIdentifierType, AlertIdentifierXmlConverter> identifierXmlConverterMap) {
        // Unlike createIdentifierXmlElements, this method does not catch a throwing conversion, so
        // such an exception ends the whole read.
        ValidationUtils.checkAllNull(alertConfigurationXmlContainer, identifierXmlConverterMap);
        Collection<AlertIdentifierXmlElement> alertIdentifierXmlElementList = alertConfigurationXmlContainer.getAlertIdentifierElementList();
        Map<UUID, AlertIdentifierConfig> identifierConfigs = new HashMap<>();
        for (AlertIdentifierXmlElement alertIdentifierXmlElement : alertIdentifierXmlElementList) {
            final AlertIdentifierType alertIdentifierType = alertIdentifierXmlElement.getAlertIdentifierType();
            // The null check has to come before the map lookup, which needs a type to pick a
            // converter.
            if (alertIdentifierType == null) {
                LOGGER.warn("Unable to support identifier type for identifier with id " + alertIdentifierXmlElement.getIdentifierId() + ", ignoring identifier");
                continue;
            }
            AlertIdentifierXmlConverter alertIdentifierXmlConverter = identifierXmlConverterMap.get(alertIdentifierXmlElement.getAlertIdentifierType());
            AlertIdentifierConfig alertIdentifierConfig = alertIdentifierXmlConverter.convertFromXml(alertIdentifierXmlElement);

            // Duplicates are judged by the id of the converted config, and the first one in the
            // file wins.
            AlertIdentifierConfig previousConfig = identifierConfigs.putIfAbsent(alertIdentifierConfig.getAlertIdentifierId(), alertIdentifierConfig);
            if (previousConfig != null) {
                LOGGER.warn("Alert Identifier with id: " + previousConfig.getAlertIdentifierId().toString() + " had conflicting identifier configurations");
            }
        }
        // Result order follows HashMap iteration over identifier ids, not the order of elements in
        // the file.
        return CollectionUtils.iterateToList(identifierConfigs.values());
    }
}
