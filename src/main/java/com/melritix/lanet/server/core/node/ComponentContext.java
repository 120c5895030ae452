/*
 * Services a running component receives: its resource, the JMS connection factory, the Camel
 * context, a configuration store, the network node and registration of Swing control panels.
 */
package com.melritix.lanet.server.core.node;

import com.melritix.commons.propnode.store.PropNodeStore;

import javax.jms.ConnectionFactory;
import javax.swing.JComponent;

import net.jcip.annotations.ThreadSafe;

import org.apache.camel.CamelContext;

/**
 * Marked thread safe, so implementations must accept calls from any thread.
 */
@ThreadSafe
public interface ComponentContext {

    /**
     * called to return the "componentResource" used to instantiate the current component
     */
    public Object getComponentResource();

    public ConnectionFactory getAppConnectionFactory();

    public CamelContext getCamelContext();

    public PropNodeStore getConfigStore();

    public void addControlPanel(String title, JComponent controlPanel);

    public void removeControlPanel(JComponent controlPanel);

    public NetworkNode getNetworkNode();

}
