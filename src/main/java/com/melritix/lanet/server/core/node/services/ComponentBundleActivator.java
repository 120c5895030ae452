/*
 * Starts a pluggable Component inside its own bundle. The component class is chosen by the bundle
 * property componentActivatorName and created through its no-argument constructor. It is started
 * with a context built from registered services: the broker connection factory tagged
 * type=appBroker, the Camel context, the config store, the network node, a control panel container
 * and a bundle-specific resource. If starting fails, the context and grabber are closed before the
 * exception is rethrown and the fields stay unset; stop reverses a successful start.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.service.registry.BundleActivator;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.service.registry.util.ServiceGrabber;
import com.melritix.commons.service.registry.util.ServicePropertyFilter;
import com.melritix.lanet.server.core.node.Component;
import com.melritix.lanet.server.core.node.ComponentContextImpl;
import com.melritix.lanet.server.core.node.NetworkNode;
import com.melritix.lanet.server.core.node.NodeUtils;

import javax.jms.ConnectionFactory;
import javax.swing.JTabbedPane;

import org.apache.camel.CamelContext;

public final class ComponentBundleActivator implements BundleActivator {

    /**
     * These three fields are set together, only after component.start returns without an
     * exception.
     */
    private ComponentContextImpl componentContext;
    private Component component;
    private ServiceGrabber grabber;

    /**
     * {@inheritDoc}
     */
    @Override
    public void start(final BundleContext context) throws Exception {
        final String componentActivatorName = context.getProperty("componentActivatorName");
        if (componentActivatorName == null) {
            throw new IllegalArgumentException("componentActivatorName is null");
        }

        final Component component = getInstance(componentActivatorName);

        // The grabber stays open for the component's lifetime and is closed in stop or when start
        // fails.
        final ServiceGrabber grabber = new ServiceGrabber(context);
        ComponentContextImpl componentContext = null;
        try {
            final String componentName = component.getName();
            // The bundle's symbolic name selects the resource service meant for this bundle.
            componentContext = makeComponentContext(grabber, componentName, context.getBundle().getSymbolicName());

            component.start(componentContext);
        } catch (Exception e) {
            // The context is closed only if it was built; the grabber is closed even if closing
            // the context throws.
            try {
                if (componentContext != null) {
                    componentContext.close();
                }
            } finally {
                grabber.close();
            }
            throw e;
        }

        this.componentContext = componentContext;
        this.component = component;
        this.grabber = grabber;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop(final BundleContext context) throws Exception {
        try {
            // componentContext.close runs even when component.stop throws.
            component.stop(componentContext);
        } finally {
            componentContext.close();
            componentContext = null;
            component = null;

            try {
                grabber.close();
            } finally {
                grabber = null;
            }
        }
    }

    private static Component getInstance(final String componentActivatorName) throws IllegalArgumentException {
        if (componentActivatorName == null) {
            throw new IllegalArgumentException("componentActivatorName is null");
        }

        final Class<? extends Component> clazz = NodeUtils.getComponentActivatorClass(componentActivatorName);
        try {
            // Any failure to create the instance is wrapped in an IllegalArgumentException that
            // names the requested activator.
            return clazz.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format("failed to instantiate %s", componentActivatorName), e);
        }
    }

    private static ComponentContextImpl makeComponentContext(final ServiceGrabber grabber, final String componentName, final String componentBundleName) {
        if (grabber == null) {
            throw new IllegalArgumentException("grabber is null");
        }
        if (componentName == null) {
            throw new IllegalArgumentException("componentName is null");
        }

        // The connection factory is selected by the type=appBroker property that
        // AppBrokerBundleActivator registers it with. Only the control panel container and the
        // resource are fetched with getServiceOrNull; all other services use getService.
        final ConnectionFactory appConnectionFactory = grabber.getService(ConnectionFactory.class, new ServicePropertyFilter(new ImmutablePair<>("type", "appBroker")));
        final JTabbedPane controlPanelContainer = grabber.getServiceOrNull(JTabbedPane.class);
        final CamelContext camelContext = grabber.getService(CamelContext.class);
        final PropNodeStore configStore = grabber.getService(PropNodeStore.class);
        final NetworkNode networkNode = grabber.getService(NetworkNode.class);
        // The resource is any service whose ResourceForComponentBundle property equals this
        // bundle's symbolic name.
        final Object resource = grabber.getServiceOrNull(Object.class, new ServicePropertyFilter("ResourceForComponentBundle", componentBundleName));

        return new ComponentContextImpl(componentName, resource, appConnectionFactory, camelContext, configStore, controlPanelContainer, networkNode);
    }
}
