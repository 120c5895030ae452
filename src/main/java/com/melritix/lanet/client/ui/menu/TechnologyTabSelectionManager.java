/*
 * Tracks which technology the user is viewing by listening to tab changes, mapping the selected
 * tab's component to a TechnologyType and telling registered TechnologyTabListeners only when that
 * type actually changes. The recorded type starts as QOS and is replaced only inside stateChanged,
 * so getSelectedTechnology reflects the last handled tab event rather than reading the panes.
 * stateChanged also handles a nested pane named "Routing System Tabbed Pane", whose tabs choose
 * between routing and next-hop routing. selectTechnologyTab has an effect only after
 * setTechnologyTabs has supplied the top-level pane.
 */
package com.melritix.lanet.client.ui.menu;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.IpSlaDocumentComponent;
import com.melritix.lanet.client.ui.layer2.LanDocumentComponent;
import com.melritix.lanet.client.ui.netflow.NetflowDocumentComponent;
import com.melritix.lanet.client.ui.qos.QoSDocumentComponent;
import com.melritix.lanet.client.ui.routing.RoutingDocumentComponent;
import com.melritix.lanet.client.ui.technology.NoLicenseTechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyDocumentComponent;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyPanel;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Component;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TechnologyTabSelectionManager implements ChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final TimeIntervalFormat timeIntervalFormat = new TimeIntervalFormat();

    private TechnologyType currentTechnology = TechnologyType.QOS;

    /**
     * Copy-on-write, so each notification loop iterates a snapshot: listeners added or removed
     * during a callback neither break the loop nor take part in the current pass.
     */
    private List<TechnologyTabListener> listeners = new CopyOnWriteArrayList<>();
    private volatile JTabbedPane technologyTabs;

    public void setTechnologyTabs(JTabbedPane technologyTabs) {
        ValidationUtils.checkNull(technologyTabs);
        this.technologyTabs = technologyTabs;
    }

    public void selectTechnologyTab(TechnologyType technologyType) {
        ValidationUtils.checkNull(technologyType);
        // Calls made before setTechnologyTabs are silently ignored.
        if (technologyTabs != null) {
            String tabName = technologyType.getDisplayName();
            // Tabs are looked up by title, so a tab must be titled with the type's display name;
            // with no match indexOfTab gives -1, which JTabbedPane treats as clearing the
            // selection.
            int tabIndex = technologyTabs.indexOfTab(tabName);
            technologyTabs.setSelectedIndex(tabIndex);
        }
    }

    private void logStatisticsDebugMessage(long startTime, Supplier<String> message) {
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        // Defaults to the current type, so a selection that matches no branch below leaves the
        // state unchanged and notifies no one.
        TechnologyType newTechnology = currentTechnology;
        JTabbedPane pane = (JTabbedPane) ce.getSource();
        Component selectedComponent = pane.getSelectedComponent();
        if (selectedComponent instanceof TechnologyDocumentComponent) {
            TechnologyDocumentComponent techDocComp = (TechnologyDocumentComponent) pane.getSelectedComponent();
            if (techDocComp instanceof QoSDocumentComponent) {
                newTechnology = TechnologyType.QOS;
            } else if (techDocComp instanceof NetflowDocumentComponent) {
                newTechnology = TechnologyType.NETFLOW;
            } else if (techDocComp instanceof RoutingDocumentComponent) {
                RoutingDocumentComponent routingDocument = (RoutingDocumentComponent) techDocComp;
                // For routing, the type comes from the routing document's topology panel, which
                // must be a RoutingSystemTopologyPanel or the cast fails.
                RoutingSystemTopologyPanel routingTopology = ((RoutingSystemTopologyPanel) routingDocument.getSystemTopologyPanel());
                newTechnology = routingTopology.getSelectedTechnology();
            } else if (techDocComp instanceof IpSlaDocumentComponent) {
                newTechnology = TechnologyType.IPSLA;
            } else if (techDocComp instanceof LanDocumentComponent) {
                newTechnology = TechnologyType.LAYER2;
            } else if (techDocComp instanceof NoLicenseTechnologyDocumentComponent) {
                newTechnology = ((NoLicenseTechnologyDocumentComponent) techDocComp).getTechnologyType();
            } else {
                // Any other TechnologyDocumentComponent subtype is rejected, so a new document
                // kind needs its own branch here.
                throw new IllegalArgumentException("unknown technology document");
            }
        } else if ("Routing System Tabbed Pane".equals(pane.getName())) {
            String tabName = selectedComponent.getName();
            if ("Routing".equals(tabName)) {
                newTechnology = TechnologyType.ROUTING;
            } else if ("Next Hop".equals(tabName)) {
                newTechnology = TechnologyType.NEXT_HOP_ROUTING;
            }
        }

        // Listeners hear only real changes; selecting another tab of the same type fires nothing.
        if (newTechnology != currentTechnology) {
            TechnologyType oldTechnology = currentTechnology;
            // Updated before notifying, so a listener that calls getSelectedTechnology sees the
            // new type.
            currentTechnology = newTechnology;
            for (TechnologyTabListener listener : listeners) {
                long startTime = LOGGER.isDebugEnabled() ? System.currentTimeMillis() : 0;
                listener.technologyTabSelectionChanged(oldTechnology, newTechnology);
                logStatisticsDebugMessage(startTime, () -> listener.getClass().getName());
            }
        }
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice and needs two removals.
     */
    public void addTechnologyTabListener(TechnologyTabListener listener) {
        listeners.add(listener);
    }

    public void removeTechnologyTabListener(TechnologyTabListener listener) {
        listeners.remove(listener);
    }

    public void removeAllTechnologyTabListener() {
        listeners.clear();
    }

    public TechnologyType getSelectedTechnology() {
        return currentTechnology;
    }

}
