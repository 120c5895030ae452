/*
 * Runs a network node: start() builds NetworkNodeServices from the config and route builder,
 * optionally after showing a Swing control window built on the event thread, and stop() tears the
 * services down and disposes that window. Components can be added before or after start; they are
 * kept by name so that every start installs all of them again. nodeServices and controlFrame are
 * null while stopped and set while running, and start, stop and the map access in addComponent all
 * lock the node instance. A Shiro security manager is installed globally once, when the class is
 * loaded.
 */
package com.melritix.lanet.server.core.node;

import com.jidesoft.plaf.LookAndFeelFactory;
import com.jidesoft.plaf.office2003.Office2003Painter;
import com.jidesoft.utils.SystemInfo;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.node.NetworkNodeConfig;
import com.melritix.lanet.server.core.node.services.NetworkNodeServices;
import com.melritix.lanet.server.core.security.NullRealm;
import com.melritix.lanet.server.core.security.authc.AnyRealmAuthenticationStrategy;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.camel.builder.RouteBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.pam.ModularRealmAuthenticator;
import org.apache.shiro.mgt.DefaultSecurityManager;

@ThreadSafe
public class NetworkNode {

    static {
        // Runs before LOGGER below is assigned, because static initializers execute in textual
        // order, so initSecurityManager must not log.
        initSecurityManager();
    }
    private static final Logger LOGGER = LogManager.getLogger();
    private final NetworkNodeConfig config;
    private final RouteBuilder routeBuilder;
    /**
     * Maps component name to resource for every accepted component and survives stop and start; it
     * is only touched while holding the node lock. HashMap order means the order of
     * re-installation on start is unspecified.
     */
    private final Map<String, Object> installedComponents = new HashMap<>();

    /**
     * Non-null exactly while the node is running; start and stop use it as the started flag.
     */
    @GuardedBy("this") private NetworkNodeServices nodeServices;
    /**
     * Set only after a successful start with the control panel enabled; disposed and cleared by
     * stop.
     */
    @GuardedBy("this") private JFrame controlFrame;

    public NetworkNode(NetworkNodeConfig networkNodeConfig, RouteBuilder routeBuilder) {
        if (networkNodeConfig == null) {
            throw new IllegalArgumentException("networkNodeConfig is null");
        }
        if (routeBuilder == null) {
            throw new IllegalArgumentException("routeBuilder is null");
        }
        this.config = networkNodeConfig;
        this.routeBuilder = routeBuilder;
    }

    private static void initSecurityManager() {
        // global Shiro security manager backed by a NullRealm
        DefaultSecurityManager securityManager = new DefaultSecurityManager(new NullRealm());

        // authentication succeeds if any realm accepts it
        ModularRealmAuthenticator authenticator = (ModularRealmAuthenticator) securityManager.getAuthenticator();
        // The cast relies on DefaultSecurityManager's default authenticator being a
        // ModularRealmAuthenticator.
        authenticator.setAuthenticationStrategy(new AnyRealmAuthenticationStrategy());

        SecurityUtils.setSecurityManager(securityManager);
    }

    public NetworkNodeConfig getNetworkNodeConfig() {
        return config;
    }

    /**
     * Queues the dispose on the event dispatch thread and returns at once, so callers on other
     * threads never touch Swing directly; a null frame is ignored.
     */
    private static void disposeFrame(final JFrame frame) {
        if (frame != null) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    frame.dispose();
                }
            });
        }
    }

    /**
     * A second call while running returns with no effect. With the control panel enabled,
     * invokeAndWait blocks until the window is built and shown, and the two holders carry the
     * frame and tabbed pane out of the Runnable. Any exception, including one thrown on the event
     * thread and wrapped by invokeAndWait, leaves nodeServices null, disposes a frame that was
     * created and is rethrown as NetworkNodeException.
     */
    public synchronized void start() throws NetworkNodeException {
        if (nodeServices != null) {
            return; // already started
        }
        final MutableSingleton<JFrame> frameContainer = new MutableSingleton<JFrame>();
        try {
            final MutableSingleton<JTabbedPane> controlPanelContainer = new MutableSingleton<JTabbedPane>();
            if (config.isEnableControlPanel()) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        initUi();
                        JFrame frame = new JFrame("NetworkNode: " + config.getBrokerName());
                        frameContainer.set(frame);
                        JPanel panel = new JPanel(new BorderLayout());
                        JTabbedPane tabbedPane = new JTabbedPane();
                        tabbedPane.addTab("Node", new NodeControlPanel());
                        panel.add(tabbedPane, BorderLayout.CENTER);
                        frame.setContentPane(panel);
                        frame.setSize(500, 200);
                        UiUtils.centerWindow(frame);
                        frame.setVisible(true);
                        controlPanelContainer.set(tabbedPane);
                    }
                });
            } else {
                //if we do not enable the control panel we should install the Jide License anyway...
                JideLicense.install();
            }

            // start network component services
            nodeServices = new NetworkNodeServices(config, routeBuilder, controlPanelContainer.get(), this);
            // Every remembered component is offered to the new services before they start; a
            // failure only logs the name, and the entry stays in the map for the next start.
            for (Map.Entry<String, Object> entry : installedComponents.entrySet()) {
                try {
                    // add any network components that were specified before the server was started
                    nodeServices.addComponent(entry.getKey(), entry.getValue());
                } catch (Exception e) {
                    // a faulty component does not prevent the node from starting, but it is logged
                    LOGGER.warn("failed to install network component: " + entry.getKey());
                }
            }
            nodeServices.start();
            // Assigned only once the services have started, so a failed start never leaves a frame
            // referenced.
            controlFrame = frameContainer.get();
        } catch (Exception e) {
            nodeServices = null;
            disposeFrame(frameContainer.get());
            throw new NetworkNodeException("failed to start node", e);
        }
    }

    /**
     * The finally block clears nodeServices and disposes the frame even when stopping throws, so
     * the node always ends up stopped and a later start builds fresh services; installedComponents
     * is kept for that restart.
     */
    public synchronized void stop() throws NetworkNodeException {
        if (nodeServices == null) {
            return; // server not started, nothing to do
        }
        try {
            nodeServices.stop();
        }
        catch (Exception e) {
            throw new NetworkNodeException("failed to stop node", e);
        }
        finally {
            nodeServices = null;
            disposeFrame(controlFrame);
            controlFrame = null;
        }
        LOGGER.info("shutdown complete.");
    }

    /**
     * Add a network component to this node. If the component was already added, this method has no effect. If the
     * node is not started yet, the component will be installed when the node is started.
     * @param componentName Component name.
     * @param componentResource Component resource.
     * @throws NetworkNodeException if the component is not a NetworkComponentActivator or cannot be installed.
     */
    public void addComponent(String componentName, Object componentResource) throws NetworkNodeException {
        if (componentName == null) {
            throw new IllegalArgumentException("componentName is null");
        }
        try {
            // Checked before taking the lock because it only loads a class and touches no node
            // state; either IllegalArgumentException case, class missing or wrong type, becomes a
            // NetworkNodeException.
            NodeUtils.getComponentActivatorClass(componentName);
        }
        catch (IllegalArgumentException iae) {
            throw new NetworkNodeException(String.format("%s is not a NetworkComponentActivator", componentName));
        }
        synchronized (this) {
            // Duplicates are matched by name only, so a second call with the same name but a
            // different resource is ignored.
            if (installedComponents.containsKey(componentName)) {
                // safe to return as the component is already deployed (or scheduled to be deployed)
                return;
            }
            // If installing on the running services throws, put below is skipped, so the name is
            // not remembered and can be added again.
            if (nodeServices != null) {
                // node is started, install the component right away
                nodeServices.addComponent(componentName, componentResource);
            }
            // remember the component, in case the node is restarted
            installedComponents.put(componentName, componentResource);
        }
    }

    /**
     * Must run on the event dispatch thread; start calls it inside invokeAndWait. The JIDE look
     * and feel with its extension is installed first, then replaced by the system look and feel,
     * and on macOS by Aqua; a failure to set one is logged and the previous look and feel stays.
     */
    private static void initUi() {
        JideLicense.install();
        // Install Jide/Swing laf
        LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
        if (SystemInfo.isWindowsXP()) {
            Office2003Painter.setNative(true);
        }
        else {
            Office2003Painter.setNative(false);
        }
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            if (SystemInfo.isMacOSX())
            { // Look and feel for MacOSX
                UIManager.setLookAndFeel("apple.laf.AquaLookAndFeel");
                System.setProperty("apple.laf.useScreenMenuBar", "true");
            }
        }
        catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException", e);
        }
        catch (InstantiationException e) {
            LOGGER.error("InstantiationException", e);
        }
        catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException", e);
        }
        catch (UnsupportedLookAndFeelException e) {
            LOGGER.error("UnsupportedLookAndFeelException", e);
        }
        //activate the tooltip mode for all windows
        UIManager.getDefaults().put("ToolTipManager.enableToolTipMode", "allWindows");
    }

    /**
     * An inner, non-static class so the button can call stop on its enclosing node.
     */
    private class NodeControlPanel extends JPanel {
        public NodeControlPanel() {
            JButton button = new JButton("Shut down");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The shutdown runs under a progress window owned by this panel's window; the
                    // process then exits with status 0 after a clean stop, or with status 1 after
                    // logging the error and showing a modal error dialog.
                    UiUtils.runWithProgressWindow(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                NetworkNode.this.stop();
                                LOGGER.info("shutdown complete.");
                                LOGGER.info("END ##############################################################");
                                System.exit(0);
                            }
                            catch (Exception e) {
                                LOGGER.error("error during node shutdown", e);
                                JOptionPane.showMessageDialog(
                                        getParentWindow(),
                                        "An error occurred during node shutdown.",
                                        "Node Shutdown Failed",
                                        JOptionPane.ERROR_MESSAGE);
                                LOGGER.info("END ##############################################################");
                                System.exit(1);
                            }
                        }
                    }, getParentWindow(), "Shutting down...");
                }
            });
            add(button);
        }

        private Window getParentWindow() {
            return UiUtils.getParentWindow(this);
        }
    }
}
