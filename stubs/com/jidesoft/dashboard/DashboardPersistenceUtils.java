// Stand-in for JIDE Dashboard's DashboardPersistenceUtils (commercial, not served by Maven Central):
// saves the dashboards of a holder as XML and loads them back. Written from the callers, which read
// the saved document as root > holder > dashboards > columns > gadgets (with a "key" attribute).
package com.jidesoft.dashboard;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.jidesoft.utils.PersistenceUtilsCallback;

public class DashboardPersistenceUtils {

    /** The layout of the holder's dashboards; the callback, if any, may add to each gadget element. */
    public static Document save(DashboardHolder holder, PersistenceUtilsCallback.Save callback) throws ParserConfigurationException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("DashboardLayout");
        doc.appendChild(root);
        Element holderElement = doc.createElement("Dashboards");
        String active = holder.getGadgetManager().getActiveDashboardKey();
        if (active != null) {
            holderElement.setAttribute("active", active);
        }
        root.appendChild(holderElement);
        for (int i = 0; i < holder.getDashboardCount(); i++) {
            Dashboard dashboard = holder.getDashboardAt(i);
            Element dashboardElement = doc.createElement("Dashboard");
            dashboardElement.setAttribute("key", dashboard.getKey() == null ? dashboard.getTitle() : dashboard.getKey());
            dashboardElement.setAttribute("title", dashboard.getTitle());
            dashboardElement.setAttribute("columns", String.valueOf(dashboard.getColumnCount()));
            holderElement.appendChild(dashboardElement);
            for (int c = 0; c < dashboard.getColumnCount(); c++) {
                Element column = doc.createElement("Column");
                dashboardElement.appendChild(column);
                for (java.awt.Component component : dashboard.getGadgetContainer(c).getComponents()) {
                    if (component instanceof GadgetComponent) {
                        Element gadget = doc.createElement("Gadget");
                        gadget.setAttribute("key", ((GadgetComponent) component).getGadget().getKey());
                        column.appendChild(gadget);
                        if (callback != null) {
                            callback.save(doc, gadget, component);
                        }
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Replaces the holder's dashboards by those of the saved layout, creating a component for each saved
     * gadget the manager still has.
     */
    public static void load(DashboardHolder holder, InputStream in) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(in);
        GadgetManager manager = holder.getGadgetManager();
        Element holderElement = firstElement(doc.getDocumentElement().getChildNodes());
        if (holderElement == null) {
            throw new IOException("no dashboards in the saved layout");
        }
        while (manager.getDashboardCount() > 0) {
            manager.removeDashboard(manager.getDashboard(manager.getDashboardCount() - 1));
        }
        NodeList dashboards = holderElement.getChildNodes();
        for (int i = 0; i < dashboards.getLength(); i++) {
            if (!(dashboards.item(i) instanceof Element)) {
                continue;
            }
            Element dashboardElement = (Element) dashboards.item(i);
            Dashboard dashboard = new Dashboard();
            dashboard.setKey(dashboardElement.getAttribute("key"));
            dashboard.setTitle(dashboardElement.getAttribute("title"));
            NodeList columns = dashboardElement.getChildNodes();
            int columnCount = 0;
            for (int c = 0; c < columns.getLength(); c++) {
                columnCount += columns.item(c) instanceof Element ? 1 : 0;
            }
            dashboard.setColumnCount(Math.max(1, columnCount));
            manager.addDashboard(dashboard);
            int column = 0;
            for (int c = 0; c < columns.getLength(); c++) {
                if (!(columns.item(c) instanceof Element)) {
                    continue;
                }
                NodeList gadgets = columns.item(c).getChildNodes();
                for (int g = 0; g < gadgets.getLength(); g++) {
                    if (gadgets.item(g) instanceof Element) {
                        Gadget gadget = manager.getGadget(((Element) gadgets.item(g)).getAttribute("key"));
                        if (gadget != null) {
                            manager.createGadgetComponent(gadget, dashboard, column);
                        }
                    }
                }
                column++;
            }
        }
        if (holderElement.hasAttribute("active")) {
            manager.setActiveDashboardKey(holderElement.getAttribute("active"));
        }
    }

    private static Element firstElement(NodeList nodes) {
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                return (Element) nodes.item(i);
            }
        }
        return null;
    }
}
