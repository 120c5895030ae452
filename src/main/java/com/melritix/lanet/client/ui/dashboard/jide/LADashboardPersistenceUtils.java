/*
 * Serializes a dashboard pane's state into a property tree for saving. createPropNodes stores the
 * JIDE layout XML as a string, then each collapsible gadget's own settings, then the active
 * dashboard key. It wraps the tree together with the enclosing frame's height and width.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardHolder;
import com.jidesoft.dashboard.DashboardPersistenceUtils;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.utils.PersistenceUtilsCallback;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;

import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class LADashboardPersistenceUtils extends DashboardPersistenceUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Uses the inherited JIDE save with no callback to produce the layout DOM.
	 */
	private static Document generateXml(final DashboardHolder dashboardHolder) throws ParserConfigurationException {
		final PersistenceUtilsCallback.Save callback = null;
		return save(dashboardHolder, callback);
	}

	/**
	 * Serializes the DOM with a default identity transformer; any failure is logged and yields
	 * null.
	 */
	private static String getXmlString(final Document xmlDocument) {
		final StringWriter stw = new StringWriter();
		Transformer serializer = null;
		try {
			serializer = TransformerFactory.newInstance().newTransformer();
			serializer.transform(new DOMSource(xmlDocument), new StreamResult(stw));
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}
		return stw.toString();
	}

	/**
	 * Returns null if the XML cannot be produced or serialized. The pane must sit inside a JFrame,
	 * because the frame's size is read at the end.
	 */
	public static WidgetSettingsDto createPropNodes(final CustomDashboardTabbedPane tabbedPane) {
		PropNode dashboardNode = new PropNodeImpl("custom-dashboard");
		PropNode xmlDocumentNode = dashboardNode.addChild("xml-document");
		Document oldXmlDocument = null;

		try {
			oldXmlDocument = generateXml(tabbedPane);
		} catch (ParserConfigurationException ex) {
			LOGGER.error(ex.getMessage(), ex);
			return null;
		}

		final String xmlString = getXmlString(oldXmlDocument);
		if(xmlString == null) {
			return null;
		}

		xmlDocumentNode.putString("contents", xmlString);

		PropNode widgetsNode = dashboardNode.addChild("widgets");

		// One counter runs across all dashboards, so every exported gadget gets a unique index.
		// For example, two collapsible gadgets on the first dashboard and one on the second are
		// exported as 0, 1 and 2. Other gadget types are skipped and take no index.
		int counter = 0;
		for(int i=0; i<tabbedPane.getDashboardCount(); i++) {
			for(GadgetComponent c: tabbedPane.getDashboardAt(i).getGadgetComponents()) {
				if(c instanceof CollapsiblePaneGadget) {
					((CollapsiblePaneGadget)c).export(widgetsNode, counter);
					counter++;
				}
			}
		}

		dashboardNode.addChild("active-dashboard").putString("dashboardKey", tabbedPane.getGadgetManager().getActiveDashboardKey());

		JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, tabbedPane);
		return new WidgetSettingsDto(dashboardNode, frame.getHeight(), frame.getWidth());
	}	
}
