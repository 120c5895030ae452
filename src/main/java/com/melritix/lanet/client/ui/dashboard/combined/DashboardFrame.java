/*
 * Shows one shared dashboard window whose tabs hold the dashboard panels that the client license
 * allows. The static accessors create the window on first use, and the no-argument getInstance
 * returns null until one of them has run. A tab change listener and a show/hide listener keep only
 * the visible, selected panel active through activate and deactivate. Window bounds are loaded
 * from client preferences when the window is built and each time it is shown, and are saved when
 * it is hidden.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.JideTabbedPane;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DashboardFrame extends JFrame 
{
    private final SystemDashboardPanel homeDashboardPanel;
    private final QoSDashboardPanel qosDashboardPanel;
    private final FlowDashboardPanel flowDashboardPanel;
    private final Pfrv3DashboardPanel pfrv3DashboardPanel;
    private final IpslaDashboardPanel ipslaDashboardPanel;
    private final FlowAppDashboardPanel applicationDashboardPanel;
    private final JideTabbedPane tabbedPane;
    /**
     * Created lazily by whichever static method runs first; the services and docking frame passed
     * on later calls are ignored once it exists.
     */
    private static DashboardFrame instance = null;    
    /**
     * Holds nothing the constructor sets; it stays false until setIsAdminUser is called.
     */
    private boolean isAdminUser;
    private DashboardConfigurationManager configManager;
    private ClientServices services;
    private LiveActionDockingFrame liveActionDockingFrame;

    public static DashboardFrame getInstance()
    {
        return instance;
    }

    public static DashboardFrame getInstance(ClientServices services)
    {
        if(instance == null)
        {
            instance = new DashboardFrame(services, null);
        }

        return instance;
    }

    /**
     * The docking frame is kept only if this call creates the instance; otherwise the existing
     * frame's value is returned unchanged.
     */
    public static DashboardFrame getInstance(ClientServices services, LiveActionDockingFrame liveActionDockingFrame)
    {
        if(instance == null)
        {
            instance = new DashboardFrame(services, liveActionDockingFrame);
        }

        return instance;
    }

    /**
     * Each panel may be null when the license lacks NetFlow, so each one is checked before the
     * search string is passed on.
     */
    public static void setParameters(ClientServices services, String flexSearchString)
    {
        if(instance == null)
        {
            instance = new DashboardFrame(services, null);
        }

        if(instance.flowDashboardPanel != null)
        {
            instance.flowDashboardPanel.setParameters(flexSearchString);
        }

        if(instance.applicationDashboardPanel != null)
        {
            instance.applicationDashboardPanel.setParameters(flexSearchString);
        }
    }

    public static void setIsAdminUser(ClientServices services, boolean isAdminUser)
    {
        if(instance == null)
        {
            instance = new DashboardFrame(services, null);
        }
        instance.isAdminUser = isAdminUser;
    }

    /**
     * Calling this before setIsAdminUser creates the window and returns false.
     */
    public static boolean isAdminUser(ClientServices services)
    {
        if(instance == null)
        {
            instance = new DashboardFrame(services, null);
        }

        return instance.isAdminUser;
    }
	
    private DashboardFrame(ClientServices services, LiveActionDockingFrame liveActionDockingFrame)
    {
        super("Dashboard");
        ValidationUtils.checkNull(services);
        
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        setLayout(new GridLayout(1,1));
        setMinimumSize(new Dimension(1250,800));

        this.services = services;
        // Each panel field is set to null when its license feature is off. The System and QoS tabs
        // share one condition, and the Flow, WAN and Application tabs share another.
        LicenseFeatures licenseFeatures = this.services.getClientLicensePropertiesService().getLicenseFeatures();
        this.liveActionDockingFrame = liveActionDockingFrame;
        configManager = new DashboardConfigurationManager(services);

        homeDashboardPanel = (licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled()) ? new SystemDashboardPanel(services, configManager) : null;
        qosDashboardPanel = (licenseFeatures.isQosMonitoringEnabled() || licenseFeatures.isQosConfigurationEnabled()) ? new QoSDashboardPanel(services, configManager) : null;
        flowDashboardPanel = licenseFeatures.isNetFlowEnabled() ? new FlowDashboardPanel(services, configManager) : null;
        pfrv3DashboardPanel = licenseFeatures.isNetFlowEnabled() ? new Pfrv3DashboardPanel(services, configManager) : null;
        ipslaDashboardPanel = licenseFeatures.isIpSlaEnabled() ? new IpslaDashboardPanel(services, configManager) : null;
        applicationDashboardPanel = licenseFeatures.isNetFlowEnabled() ? new FlowAppDashboardPanel(services, configManager) : null;

        // Tab order differs from field order: System, Application, QoS, Flow, IP SLA, WAN, each
        // only if its panel exists.
        tabbedPane = new JideTabbedPane(JTabbedPane.TOP);
        tabbedPane.setTabShape(3);

        if(homeDashboardPanel != null) tabbedPane.add(homeDashboardPanel, "System");

        if(applicationDashboardPanel != null) tabbedPane.add(applicationDashboardPanel, "Application");

        if(qosDashboardPanel != null) tabbedPane.add(qosDashboardPanel, "QoS");

        if(flowDashboardPanel != null) tabbedPane.add(flowDashboardPanel, "Flow");

        if(ipslaDashboardPanel != null) tabbedPane.add(ipslaDashboardPanel, "IP SLA");

        if(pfrv3DashboardPanel != null) tabbedPane.add(pfrv3DashboardPanel, "WAN");

        tabbedPane.setFont(ReportViewConstants.BASE_FILTER_FONT);
        tabbedPane.setSelectedTabFont(ReportViewConstants.THRESHOLD_COMPONENT_FONT);

        add(tabbedPane);

        tabbedPane.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Walks every tab, not just the new selection, so the panel left behind is
                // deactivated and at most the selected one stays active. Every tab component must
                // be an AbstractDashboardPanel, or the cast fails.
                for(int i = 0; i < tabbedPane.getTabCount(); i++)
                {
                    AbstractDashboardPanel dashboardPanel = (AbstractDashboardPanel) tabbedPane.getComponentAt(i);

                    if(tabbedPane.getSelectedIndex() == i)
                    {
                        if(!dashboardPanel.isActive())
                        {
                            dashboardPanel.activate(); 
                        }
                    }
                    else if(dashboardPanel.isActive())
                    {
                        dashboardPanel.deactivate();
                    }
                }
            }
        });
        
        // Caps the starting size to the usable screen area and lowers the minimum to match. For
        // example, with a 1250x800 starting size and usable bounds of 1366x728, the frame becomes
        // 1250x728 and its minimum drops to 1250x728.
        Dimension size = this.getSize();
        int defaultWidth = size.width;
        if(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth() <  defaultWidth)
        {
            defaultWidth = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getWidth();
        }

        int defaultHeight = size.height;
        if(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight() <  defaultHeight)
        {
            defaultHeight = (int) GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getHeight();
        }

        setMinimumSize(new Dimension(Math.min(getMinimumSize().width, defaultWidth), Math.min(getMinimumSize().height, defaultHeight)));
        setSize(defaultWidth, defaultHeight);
        UiUtils.centerWindow(this);
        
        addComponentListener(new FrameComponentListener());
        // Runs after the default sizing and centering, so any bounds it applies replace those
        // defaults.
        ClientPreferencesUtils.loadWindowPreferences(services.getClientPreferences(), this);
    }

    /**
     * Only the selected tab needs handling here because the change listener keeps the other panels
     * inactive.
     */
    private class FrameComponentListener extends ComponentAdapter
    {
        @Override
        public void componentHidden(ComponentEvent e)
        {
            Component selectedComponent = tabbedPane.getSelectedComponent();

            if(selectedComponent instanceof AbstractDashboardPanel)
            {
                AbstractDashboardPanel panel = (AbstractDashboardPanel) selectedComponent;

                if(panel.isActive())
                {
                    panel.deactivate();
                }
            }

            // Saves the bounds after the panel is deactivated, so the next componentShown can
            // restore them.
            ClientPreferencesUtils.saveWindowPreference(services.getClientPreferences(), DashboardFrame.this);
        }

        @Override
        public void componentShown(ComponentEvent e)
        {
            Component selectedComponent = tabbedPane.getSelectedComponent();

            if(selectedComponent instanceof AbstractDashboardPanel)
            {
                AbstractDashboardPanel panel = (AbstractDashboardPanel) selectedComponent;

                if(!panel.isActive())
                {
                    panel.activate();
                }
            }
            // Restores the saved bounds each time the window is shown, after the selected panel
            // has been reactivated.
            ClientPreferencesUtils.loadWindowPreferences(services.getClientPreferences(), DashboardFrame.this);
        }
    }

    public LiveActionDockingFrame getLiveActionDockingFrame()
    {
        return liveActionDockingFrame;
    }
}
