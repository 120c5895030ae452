/*
 * Per-component implementation of ComponentContext that holds the services handed in at
 * construction, derives a component-scoped config store lazily and tracks the Swing control panels
 * the component registers. Panel changes are posted to the Swing event thread, which is the only
 * thread that touches the panel list and the tab pane. close removes every registered panel and
 * waits for that to finish. When no tab pane is given, the panel methods only check their
 * arguments.
 */
package com.melritix.lanet.server.core.node;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.SubPropNodeStore;

import java.util.ArrayList;
import java.util.List;

import javax.jms.ConnectionFactory;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.jcip.annotations.GuardedBy;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentContextImpl implements ComponentContext {

    private static final Logger LOGGER = LogManager.getLogger();


    private final String componentName;
    private final Object componentResource;
    private final ConnectionFactory appConnectionFactory;
    private final CamelContext camelContext;
    private final PropNodeStore baseConfigStore;
    /**
     * Created on the first getConfigStore call under this object's lock, so all callers share one
     * instance.
     */
    @GuardedBy("this") private PropNodeStore componentConfigStore;
    /**
     * May be null; then adding and removing panels does nothing beyond the argument checks.
     */
    private final JTabbedPane controlPanelContainer;

    /**
     * Panels added through this context, in add order; read and changed only inside runnables on
     * the Swing event thread, so no lock is used.
     */
    private final List<JComponent> controlPanels = new ArrayList<JComponent>();

    private final NetworkNode networkNode;

    /**
     * componentResource and controlPanelContainer may be null; every other argument is required,
     * and a null one throws IllegalArgumentException.
     */
    public ComponentContextImpl(String componentName, Object componentResource, ConnectionFactory appConnectionFactory, CamelContext camelContext, PropNodeStore configStore, JTabbedPane controlPanelContainer, NetworkNode networkNode) {
        if (componentName == null) {
            throw new IllegalArgumentException("componentName is null");
        }
        if (appConnectionFactory == null) {
            throw new IllegalArgumentException("appConnectionFactory is null");
        }
        if (camelContext == null) {
            throw new IllegalArgumentException("camelContext is null");
        }
        if (configStore == null) {
            throw new IllegalArgumentException("configStore is null");
        }
        if (networkNode == null) {
            throw new IllegalArgumentException("networkNode is null");
        }

        this.componentName = componentName;
        this.componentResource = componentResource;
        this.appConnectionFactory = appConnectionFactory;
        this.camelContext = camelContext;
        this.baseConfigStore = configStore;
        this.controlPanelContainer = controlPanelContainer;

        this.networkNode = networkNode;
    }

    /**
     * Blocks until the event thread has removed every registered panel and emptied the list; adds
     * queued earlier with invokeLater run first, so they are removed too. Must not be called on
     * the event thread, where invokeAndWait throws an Error that the Exception catch does not
     * trap.
     */
    public void close() {
        if (this.controlPanelContainer != null) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        for (JComponent controlPanel : ComponentContextImpl.this.controlPanels) {
                            ComponentContextImpl.this.controlPanelContainer.remove(controlPanel);
                        }

                        ComponentContextImpl.this.controlPanels.clear();
                    }
                });

            } catch (Exception e) {
                // An interruption or a failure inside the runnable is logged and swallowed, so
                // close still returns normally.
                LOGGER.error("", e);
            }
        }
    }

    @Override
    public Object getComponentResource() {
        return this.componentResource;
    }

    @Override
    public ConnectionFactory getAppConnectionFactory() {
        return this.appConnectionFactory;
    }

    @Override
    public CamelContext getCamelContext() {
        return this.camelContext;
    }

    @Override
    public synchronized PropNodeStore getConfigStore() {
        if (this.componentConfigStore == null) {
            this.componentConfigStore = new SubPropNodeStore(this.baseConfigStore, "components", this.componentName);
        }

        return this.componentConfigStore;
    }

    @Override
    public void addControlPanel(final String title, final JComponent controlPanel) {
        if (title == null) {
            throw new IllegalArgumentException("title is null");
        }
        if (controlPanel == null) {
            throw new IllegalArgumentException("component is null");
        }

        if (this.controlPanelContainer != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    ComponentContextImpl.this.controlPanels.add(controlPanel);

                    ComponentContextImpl.this.controlPanelContainer.addTab(title, controlPanel);
                }
            });
        }
    }

    @Override
    public void removeControlPanel(final JComponent controlPanel) {
        if (controlPanel == null) {
            throw new IllegalArgumentException("component is null");
        }

        if (this.controlPanelContainer != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (ComponentContextImpl.this.controlPanels.remove(controlPanel)) {
                        ComponentContextImpl.this.controlPanelContainer.remove(controlPanel);
                    }
                }
            });
        }
    }

    /**
     * Required at construction, so never null.
     */
    @Override
    public NetworkNode getNetworkNode() {
        return networkNode;
    }

}
