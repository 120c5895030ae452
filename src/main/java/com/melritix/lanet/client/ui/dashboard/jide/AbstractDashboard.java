/*
 * Opens a desktop window for the user's custom widget dashboard and fills it from settings saved
 * on the server. show() builds the frame around the tabbed dashboard panel and registers two
 * listeners. When the window opens, the saved layout XML is fetched asynchronously and stripped of
 * widgets the license does not cover by verifyWidgets. It is then loaded into the panel on the
 * Swing event thread, and per-gadget settings, the active tab, tab titles and frame size are
 * applied. The dashboardPanel and dashboardFrame fields are set by show() and cleared when the
 * window closes, which also stops a late load from touching a closed window.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardListener;
import com.jidesoft.dashboard.DashboardPersistenceUtils;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.dashboard.GadgetContainer;
import com.jidesoft.dashboard.GadgetListener;
import com.jidesoft.dashboard.GadgetManager;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.CollapsiblePaneGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.DeviceGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.InterfaceGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.ResizableGadgetComponent;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.SiteGadget;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.netflow.NFGadgetType;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos.QosGadgetType;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.widget.CurrentUserWidgetDashboardServiceAsync;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base for dashboards that are shown in their own frame; subclasses supply the name and the panel,
 * which show() casts to CustomDashboardTabbedPane.
 */
public abstract class AbstractDashboard implements Dashboard, GadgetListener, DashboardListener {
    private final static Logger LOGGER = LogManager.getLogger();
    /**
     * Required non-null services; the constructor derives the widget dashboard service from it
     * once, so later calls to the services object do not change which dashboard service is used.
     */
    protected final ClientServices services;
    protected final CurrentUserWidgetDashboardServiceAsync widgetDashboardService;
    protected final ObjectWrapper<Controllers> controllers;

    /**
     * Set by show() and reset to null in windowClosing; the deferred load checks it for null to
     * detect a closed window.
     */
    private CustomDashboardTabbedPane dashboardPanel;
    private JFrame dashboardFrame;

    /**
     * Both arguments are checked for null before any field is assigned, so a partly built instance
     * is never left behind.
     */
    public AbstractDashboard(ClientServices services, ObjectWrapper<Controllers> controllers) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(controllers);
        this.services = services;
        this.widgetDashboardService = this.services.getWidgetDashboardServiceAsync();
        this.controllers = controllers;
    }

    /**
     * Hashes by name only, so two dashboards with the same name fall into the same hash bucket.
     */
    public int hashCode() {
        return getName().hashCode();
    }

    public String toString() {
        return getName();
    }

    /**
     * Must be called before getDashboardFrame() returns a frame; each call builds a new frame and
     * panel reference, replacing the previous fields.
     */
    public void show() {
        dashboardPanel = (CustomDashboardTabbedPane) getPanel();

        final JPanel panel = new JPanel(new BorderLayout());
        dashboardFrame = new JFrame(getName());
        dashboardFrame.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent event) {
                // Walks every gadget on every dashboard tab, because a frame resize can leave
                // gadgets on hidden tabs too wide as well.
                GadgetManager manager = dashboardPanel.getGadgetManager();
                for (int idx = 0; idx < manager.getDashboardCount(); idx++) {
                    com.jidesoft.dashboard.Dashboard dash = manager.getDashboard(idx);
                    GadgetComponent[] components = dash.getGadgetComponents();
                    for (int gadIdx = 0; gadIdx < components.length; gadIdx++) {
                        GadgetComponent comp = components[gadIdx];
                        if (comp instanceof ResizableGadgetComponent) {
                            ResizableGadgetComponent gadgetComponent = (ResizableGadgetComponent) comp;

                            // Shrink gadgets that no longer fit into the frame
                            if (gadgetComponent.getSize().width > dashboardFrame.getSize().width - 100) {
                                int width = 0;
                                // Inside a gadget container the new width is the container width
                                // minus 20, so an 800 pixel container gives 780; otherwise it
                                // falls back to the frame width minus 100, that is 900 for a 1000
                                // pixel frame. The height is kept.
                                if (gadgetComponent.getParent() instanceof GadgetContainer) {
                                    GadgetContainer parent = (GadgetContainer) gadgetComponent.getParent();
                                    width = parent.getSize().width - 20;
                                } else {
                                    width = dashboardFrame.getSize().width - 100;
                                }
                                Dimension newSize = new Dimension(width, gadgetComponent.getSize().height);
                                // Only the first mouse motion listener is detached while the new
                                // size is set and re-attached afterwards; any other listeners stay
                                // attached throughout.
                                MouseMotionListener mml = null;
                                if (gadgetComponent.getMouseMotionListeners().length != 0) {
                                    mml = gadgetComponent.getMouseMotionListeners()[0];
                                    gadgetComponent.removeMouseMotionListener(mml);
                                }
                                gadgetComponent.setSize(newSize);
                                // Size, preferred size and maximum size are all set to the same
                                // value so the layout does not grow the gadget back past the
                                // frame.
                                gadgetComponent.setPreferredSize(newSize);
                                gadgetComponent.setMaximumSize(newSize);
                                if (mml != null) {
                                    gadgetComponent.addMouseMotionListener(mml);
                                }
                                // invalidate then validate forces an immediate relayout of the
                                // gadget's children at the new width before repainting.
                                gadgetComponent.invalidate();
                                gadgetComponent.validate();
                                gadgetComponent.repaint();
                            }
                        }
                    }
                }
            }

            @Override
            public void componentMoved(ComponentEvent event) {
            }

            @Override
            public void componentShown(ComponentEvent event) {
            }

            @Override
            public void componentHidden(ComponentEvent event) {
            }
        });

        dashboardFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                try {
                    // The load is started only once the window has opened, so the empty frame with
                    // its loading label is on screen while the request is pending.
                    widgetDashboardService.loadDashboard(new AsyncCallback<WidgetSettingsDto>() {
                        public void onSuccess(final WidgetSettingsDto dto) {
                            ValidationUtils.checkNull(dto);

                            // A non-null error message ends the load here; the loading label then
                            // stays visible.
                            if (dto.getErrorMessage() != null) {
                                LOGGER.error(dto.getErrorMessage());
                                return;
                            }

                            // The result is applied through invokeLater, so all changes to the
                            // panel happen on the Swing event thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The window may have been closed while the request was
                                    // running; windowClosing nulls dashboardPanel, and the update
                                    // is dropped.
                                    if (dashboardPanel == null) {
                                        return;
                                    }
                                    // No saved custom dashboard: only hide the loading label
                                    if (!dto.getUserSettingsNode().hasChild("custom-dashboard")) {
                                        dashboardPanel.getLoadingTextLabel().setVisible(false);
                                        return;
                                    }

                                    PropNode widgetDashboardNode = dto.getUserSettingsNode().getChild("custom-dashboard");
                                    PropNode xmlDocumentNode = widgetDashboardNode.getChild("xml-document");
                                    String xmlString = xmlDocumentNode.getString("contents");
                                    // Keeps only the text from the first '<' to the last '>', so
                                    // leading or trailing whitespace or other characters around
                                    // the XML are cut off: "  <a/>\n" becomes "<a/>".
                                    xmlString = xmlString.substring(xmlString.indexOf('<'), xmlString.lastIndexOf('>') + 1);
                                    xmlString = verifyWidgets(xmlString);

                                    // Load dashboard layout from the saved XML
                                    try {
                                        // The layout is encoded as UTF-8. If loading
                                        // fails, the method returns here, so no settings, active
                                        // tab, titles or frame size are applied and the loading
                                        // label stays visible.
                                        DashboardPersistenceUtils.load(dashboardPanel, new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8)));
                                    } catch (Exception e) {
                                        // Any exception from the layout load is caught here, not
                                        // just I/O errors, and logged with its stack trace.
                                        LOGGER.error(e.getMessage(), e);
                                        return;
                                    }

                                    // Per-gadget settings can only be applied after the layout
                                    // load has created the gadget components, which is why this
                                    // loop follows the load.
                                    for (int idx = 0; idx < dashboardPanel.getDashboardCount(); idx++) {
                                        com.jidesoft.dashboard.Dashboard dashboard = dashboardPanel.getDashboardAt(idx);
                                        for (GadgetComponent c : dashboard.getGadgetComponents()) {
                                            if (c instanceof CollapsiblePaneGadget) {
                                                try {
                                                    CollapsiblePaneGadget cpg = (CollapsiblePaneGadget) c;
                                                    // The widgets node holds one child per saved gadget,
                                                    // which the CustomPropNodeOp lookups read from.
                                                    PropNode widgetsNode = widgetDashboardNode.getChild("widgets");

                                                    String isMinimized = new CustomPropNodeOp(cpg, "isMinimized").perform(widgetsNode);
                                                    // Boolean.valueOf treats null or any text other than
                                                    // "true" (case ignored) as false, so a missing value
                                                    // leaves the gadget expanded.
                                                    if (Boolean.valueOf(isMinimized)) {
                                                        // Clicking the expand button toggles the freshly
                                                        // loaded gadget into its minimized state.
                                                        cpg.getExpandButton().doClick();
                                                    }

                                                    loadSettings(cpg, widgetsNode);
                                                    // Removing the gadget's entry after use means a
                                                    // later gadget with the same name can no longer find
                                                    // that entry. This changes the settings tree held by
                                                    // dto in memory.
                                                    removeGadgetNode(cpg, widgetsNode);
                                                } catch (NoSuchObjectException e) {
                                                    // A failure for one gadget is logged and the loop
                                                    // moves on to the remaining gadgets.
                                                    LOGGER.error(e.getMessage(), e);
                                                }
                                            }
                                        }
                                    }

                                    // Each level is checked before it is read, and an empty key is
                                    // skipped, so the panel's default active tab stays when no
                                    // usable key was saved.
                                    if (widgetDashboardNode.hasChild("active-dashboard")) {
                                        PropNode child = widgetDashboardNode.getChild("active-dashboard");
                                        if (child.hasString("dashboardKey")) {
                                            String key = child.getString("dashboardKey");
                                            if (!key.isEmpty()) {
                                                dashboardPanel.getGadgetManager().setActiveDashboardKey(key);
                                            }
                                        }
                                    }

                                    // Tab titles are replaced, not merged: the map is cleared
                                    // before the saved titles are added.
                                    dashboardPanel.clearTabTitlesMap();
                                    dashboardPanel.addTabTitles(dto.getTabTitles());
                                    dashboardPanel.getLoadingTextLabel().setVisible(false);
                                    // The frame is found as the panel's JFrame ancestor, which is
                                    // the frame built in show(); its preferred size comes from the
                                    // saved width and height, and pack() applies it.
                                    JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, dashboardPanel);
                                    frame.setPreferredSize(new Dimension(dto.getFrameWidth(), dto.getFrameHeight()));
                                    frame.pack();
                                }
                            });
                        }

                        // A failed request is only logged; the loading label is not hidden in this
                        // case.
                        public void onFailure(final Throwable e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    });
                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                }
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Clearing the panel first makes any load still pending return early instead of
                // updating a closed window.
                dashboardPanel = null;
                if (dashboardFrame != null) {
                    dashboardFrame.dispose();
                    dashboardFrame = null;
                }
                // Records in the client preferences that the custom dashboard is no longer open.
                services.getClientPreferences().putCustomBooleanPreference("isCustomDashboardOpen", false);

                // Calls the outer dashboard's dispose, not the frame's, which was already disposed
                // above.
                AbstractDashboard.this.dispose();
            }
        });
        // Ten pixels of empty border on each side around the header and the dashboard panel.
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(createHeaderPanel(dashboardPanel), BorderLayout.NORTH);
        panel.add(dashboardPanel, BorderLayout.CENTER);

        // The palette is opened programmatically at startup, and the button label is then set to
        // match the open state.
        dashboardPanel.getShowPaletteButton().doClick();
        dashboardPanel.getShowPaletteButton().setText("Hide Palette");

        dashboardFrame.getContentPane().setLayout(new BorderLayout());
        dashboardFrame.getContentPane().add(panel, BorderLayout.CENTER);
        // 1000 by 750 is both the initial and the minimum size; a saved frame size applied later
        // via setPreferredSize and pack cannot make the window smaller than this minimum.
        dashboardFrame.setPreferredSize(new Dimension(1000, 750));
        dashboardFrame.setMinimumSize(new Dimension(1000, 750));
        dashboardFrame.pack();
        dashboardFrame.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        // The frame is centred over the client's main frame.
        dashboardFrame.setLocationRelativeTo(services.getClientActions().getMainFrame());
        dashboardFrame.setVisible(true);
        dashboardFrame.toFront();
    }

    /**
     * Stops at the first child whose gadgetName matches, so at most one entry is removed per call.
     * The loop breaks right after removeChild, so iteration does not continue over the changed
     * children. A child without a gadgetName is logged and skipped.
     */
    private void removeGadgetNode(CollapsiblePaneGadget gadget, PropNode root) {
        for (PropNode node : root.getChildren()) {
            try {
                String gadgetName = node.getString("gadgetName");
                if (!gadgetName.equals(gadget.getGadgetName())) {
                    continue;
                } else {
                    root.removeChild(node.getName());
                    break;
                }
            } catch (NoSuchObjectException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes widgets whose features are not licensed from the dashboard definition before it is loaded
     *
     * @param xmlString - XML definition of widget dashboard
     */
    private String verifyWidgets(String xmlString) {
        // Create DocumentBuilder for parsing xml contents
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
            // Never resolve external entities
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
        } catch (ParserConfigurationException e) {
            LOGGER.error(e.getMessage(), e);
        }

        // Parse contents, search for widgets which are not licensed and remove them
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
        Document doc = null;
        try {
            doc = db.parse(inputStream);
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
            return xmlString;
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return xmlString;
        }

        // Assumes a fixed nesting: root element, then a dashboard holder as its first child, then
        // dashboards, gadget containers and finally widget nodes carrying a "key" attribute.
        Node componentNode = doc.getFirstChild();
        Node dashboardHolderNode = componentNode.getFirstChild();
        NodeList dashboardNodes = dashboardHolderNode.getChildNodes();
        for (int dashboardIdx = 0; dashboardIdx < dashboardNodes.getLength(); dashboardIdx++) {
            NodeList gadgetContainerNode = dashboardNodes.item(dashboardIdx).getChildNodes();
            for (int idx = 0; idx < gadgetContainerNode.getLength(); idx++) {
                Node node = gadgetContainerNode.item(idx);
                // The loop bound is re-read every pass because removeChild shrinks the live
                // NodeList.
                for (int widgetIdx = 0; widgetIdx < node.getChildNodes().getLength(); widgetIdx++) {
                    Node widgetNode = node.getChildNodes().item(widgetIdx);
                    for (int index = 0; index < widgetNode.getAttributes().getLength(); index++) {
                        if ("key".equals(widgetNode.getAttributes().item(index).getNodeName())) {
                            // NetFlow interface widgets are matched on the type's name, while the
                            // two QoS types below are matched on their display name.
                            if (NFGadgetType.INTERFACE.getName().equals(widgetNode.getAttributes().item(index).getNodeValue()) && !services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled()) {
                                node.removeChild(widgetNode);
                                // After removal the next widget moves into the current index, so
                                // the index is stepped back by one to revisit it: removing the
                                // widget at index 2 of 5 leaves 4, and the former index 3 is
                                // checked next at index 2.
                                widgetIdx--;
                                // Leaves the attribute loop, since the widget node has been
                                // removed and its attributes need no further checks.
                                break;
                            } else if (QosGadgetType.NBAR_DEVICE.getDisplayName().equals(widgetNode.getAttributes().item(index).getNodeValue()) && !services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
                                node.removeChild(widgetNode);
                                widgetIdx--;
                                break;
                            } else if (QosGadgetType.CLASS_DEVICE.getDisplayName().equals(widgetNode.getAttributes().item(index).getNodeValue()) && !services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
                                node.removeChild(widgetNode);
                                widgetIdx--;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Create Transformer for transforming updated document back to string
        Transformer t;
        try {
            t = TransformerFactory.newInstance().newTransformer();
        } catch (TransformerConfigurationException e) {
            LOGGER.error(e.getMessage(), e);
            return xmlString;
        } catch (TransformerFactoryConfigurationError e) {
            LOGGER.error(e.getMessage(), e);
            return xmlString;
        }
        // Only the root element is serialized, without an XML declaration, so the result starts
        // with '<' just like the trimmed input.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();

        // Transform document back to string and return it
        try {
            // Serializing componentNode rather than the whole document keeps the output limited to
            // the element tree that was filtered above.
            t.transform(new DOMSource(componentNode), new StreamResult(sw));
        } catch (TransformerException e) {
            LOGGER.error(e.getMessage(), e);
            return xmlString;
        }
        return sw.toString();
    }

    /**
     * Settings are applied only when every value the gadget type needs was found; if any value is
     * null, the gadget keeps its defaults. The order of the instanceof checks decides which branch
     * a gadget takes.
     */
    private void loadSettings(CollapsiblePaneGadget gadget, PropNode widgetsNode) {
        if (gadget instanceof SiteGadget) {
            String destination = new CustomPropNodeOp(gadget, "destination").perform(widgetsNode);
            String direction = new CustomPropNodeOp(gadget, "direction").perform(widgetsNode);
            if (destination != null && direction != null) {
                ((SiteGadget) gadget).setSettings(destination, direction);
            }
        } else if (gadget instanceof DeviceGadget) {
            String deviceName = new CustomPropNodeOp(gadget, "deviceName").perform(widgetsNode);
            String interfaceName = new CustomPropNodeOp(gadget, "interfaceName").perform(widgetsNode);
            String chartType = new CustomPropNodeOp(gadget, "chartType").perform(widgetsNode);
            // The two placeholder texts are rejected as well, so a gadget saved while it had no
            // device or interface to show is not restored with that text as a real name.
            if (deviceName != null && interfaceName != null && chartType != null &&
                    !deviceName.equals("No devices found.") &&
                    !interfaceName.equals("No interfaces found.")) {
                ((DeviceGadget) gadget).setSettings(deviceName, interfaceName, chartType);
            }
        } else if (gadget instanceof InterfaceGadget) {
            String deviceName = new CustomPropNodeOp(gadget, "deviceName").perform(widgetsNode);
            String interfaceName = new CustomPropNodeOp(gadget, "interfaceName").perform(widgetsNode);
            String direction = new CustomPropNodeOp(gadget, "direction").perform(widgetsNode);
            String chartType = new CustomPropNodeOp(gadget, "chartType").perform(widgetsNode);

            // Interface gadgets need four values, one more than device gadgets: a direction is
            // required as well.
            if (deviceName != null && interfaceName != null && direction != null && chartType != null) {
                ((InterfaceGadget) gadget).setSettings(deviceName, interfaceName, direction, chartType);
            }
        }
    }

    /**
     * Builds the header strip with the title and a row holding the new-dashboard button, the
     * palette button and the loading label.
     */
    private JPanel createHeaderPanel(CustomDashboardTabbedPane dashboardPanel) {
        Image background = null;

        try {
            // If the image cannot be read, the error is logged and the header is built with a null
            // background.
            background = ImageIO.read(AbstractDashboard.class.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }

        JPanel headerPanel = new BackgroundPanel(background);
        // One growing column. The first row is fixed at 46 pixels and does not grow; it holds the
        // title label, and the second row holds the buttons.
        headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));

        JLabel headerLabel = new JLabel(MenuStrings.Reports.CUSTOM_DASHBOARD);
        headerLabel.setFont(ReportViewConstants.HEADER_FONT);
        headerLabel.setForeground(Color.WHITE);

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.add(dashboardPanel.getNewDashboardButton());
        buttonsPanel.add(dashboardPanel.getShowPaletteButton());
        // The loading label sits next to the buttons and stays there until the saved layout has
        // been applied.
        buttonsPanel.add(dashboardPanel.getLoadingTextLabel());
        buttonsPanel.setOpaque(false);

        headerPanel.add(headerLabel, "cell 0 0");
        headerPanel.add(buttonsPanel, "cell 0 1");
        return headerPanel;
    }

    /**
     * Returns null before show() has been called and after the window has been closed.
     */
    public JFrame getDashboardFrame() {
        return this.dashboardFrame;
    }
}
