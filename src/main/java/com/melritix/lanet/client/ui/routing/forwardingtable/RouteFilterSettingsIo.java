/*
 * Reads and writes route filter settings as a small XML file. Its filter root holds the selected
 * protocol names, a default-route flag, and a destination flag plus text. Loading falls back to
 * default settings when the file is missing, cannot be parsed, lacks an element, or holds a
 * destination that cannot be built, logging a warning for the last three. Storing overwrites the
 * file and wraps any IOException in RouteFilterStoreException.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.forwardingtable.RouteFilterSettings;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Helper class to load and store route filter settings.
 */
class RouteFilterSettingsIo {
    private static final Logger LOGGER = LogManager.getLogger();

    static RouteFilterSettings loadRouteFilter(File file) {
        if (!file.exists()) {
            return new RouteFilterSettings();
        }

        try {
            SAXReader reader = new SAXReader();
            // The settings file never needs a DTD; refuse one to keep external entities out
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(file);

            Node rootNode = document.selectSingleNode("filter");

            // A HashSet drops duplicate protocol entries, so the protocol list passed on has no
            // fixed order.
            List<?> protocolNodes = rootNode.selectNodes("protocols/protocol");
            Set<RoutingProtocol> selectedProtocols = new HashSet<>(protocolNodes.size());

            for (Object protocolNodeObj : protocolNodes) {
                Node protocolNode = (Node) protocolNodeObj;
                RoutingProtocol protocol = RoutingProtocol.getEnumForName(protocolNode.valueOf("@name"));
                selectedProtocols.add(protocol);
            }

            Node showDefaultRouteNode = rootNode.selectSingleNode("show-default-route");
            // selectSingleNode returns null for a missing element, and calling getText on it
            // throws; the outer catch turns that into default settings.
            boolean isShowDefaultRoute = interpretSchemaBooleanString(showDefaultRouteNode.getText(), false);

            Node destinationSelectedNode = rootNode.selectSingleNode("show-destinations/destination-selected");
            boolean showDestinations = interpretSchemaBooleanString(destinationSelectedNode.getText(), false);
            
            Node destinationTextNode = rootNode.selectSingleNode("show-destinations/destination-text");
            String destinationText = destinationTextNode.getText();

            Ipv4Address selectedIpAddress = null;
            Ipv4Subnet selectedNetwork = null;

            // Text that is neither an address nor a network leaves both values null, but its raw
            // text is still returned.
            if (!Ipv4Address.checkIsFormatted(destinationText)) {
                if (RouteFilterSettings.getIpNetworkValidator().validate(destinationText)) {
                    String[] splitString = destinationText.split("/");
                    String ipAddressString = splitString[0];
                    String subnetString = splitString[1];
                    Ipv4Address ipAddress = new Ipv4Address(ipAddressString);
                    try {
                        selectedNetwork = new Ipv4Subnet(ipAddress, Integer.valueOf(subnetString));
                    } catch (IllegalArgumentException iae) {
                        // A bad subnet discards the whole file, including the protocols and flags
                        // already read.
                        return new RouteFilterSettings();
                    }
                }
            }
            else {
                try {
                    selectedIpAddress = new Ipv4Address(destinationText);
                }
                catch (IllegalArgumentException iae) {
                    return new RouteFilterSettings();
                }
            }

            return new RouteFilterSettings(new ArrayList<RoutingProtocol>(selectedProtocols), isShowDefaultRoute,
                                            showDestinations, selectedIpAddress, selectedNetwork, destinationText);
        } catch (Exception e) {
            LOGGER.warn("failed to load route filter settings file; default settings will be used");
            return new RouteFilterSettings();
        }
    }

    static void storeRouteFilter(RouteFilterSettings settings, File routeFilterFile) throws RouteFilterStoreException {
        try {
            Document routeFilterDocument = DocumentHelper.createDocument();

            Element root = routeFilterDocument.addElement("filter");

            Element protocolsElement = root.addElement("protocols");
            for (RoutingProtocol selectedProtocol : settings.getSelectedProtocols()) {
                Element protocolElement = protocolsElement.addElement("protocol");
                // Protocols are stored by enum constant name, and loadRouteFilter reads them back
                // through getEnumForName.
                protocolElement.addAttribute("name", selectedProtocol.name());
            }

            Element showDefaultRouteElement = root.addElement("show-default-route");
            // Written as "true" or "false", which interpretSchemaBooleanString reads back.
            showDefaultRouteElement.addText(Boolean.valueOf(settings.isShowDefaultRoute()).toString());

            Element destinationsElement = root.addElement("show-destinations");

            Element destinationSelectedElement = destinationsElement.addElement("destination-selected");
            destinationSelectedElement.addText(Boolean.valueOf(settings.isDestinationSelected()).toString());

            Element destinationAddressElement = destinationsElement.addElement("destination-text");
            // A null destination text is stored as an empty element, so it loads back as empty
            // text rather than null.
            destinationAddressElement.addText(stringToNonNullString(settings.getDestinationText()));

            OutputFormat format = OutputFormat.createPrettyPrint();
            // Opening the stream truncates any existing file, and try-with-resources closes it
            // even when writing fails.
            try (FileOutputStream outputStream = new FileOutputStream(routeFilterFile)) {
                XMLWriter writer = new XMLWriter(outputStream, format);

                writer.write(routeFilterDocument);
                writer.close();
            }
        } catch (IOException ioe) {
            throw new RouteFilterStoreException(ioe);
        }
    }

    private static String stringToNonNullString(String s) {
        return s != null ? s : "";
    }

    /**
     * Treats exactly "1" or "true" as true and any other non-blank text as false; null or blank
     * returns the default. The trim only serves the blank test, so " true" with a leading space
     * reads as false.
     */
    private static boolean interpretSchemaBooleanString(String s, boolean defaultValue) {
        return (s != null && s.trim().length() != 0) ?
            s.matches("1|true") :
            defaultValue;
    }
}
