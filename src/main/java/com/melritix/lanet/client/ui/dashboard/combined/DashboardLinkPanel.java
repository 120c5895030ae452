/*
 * Builds a white sidebar of hyperlink-style buttons for a dashboard, stacked vertically in two
 * collapsible panes, "Main" and "Setup". The constructor runs init, which builds both panes
 * through overridable factory methods. Subclasses change the content by overriding
 * createReportsAction, createSetupLinksBefore or createSetupLinksAfter. Each link wraps an
 * AbstractAction whose handler opens a dialog or a device workflow, finding its parent window from
 * the component tree at click time. The panel also holds a selected interval and start and end
 * dates for subclasses, and their setters reject null.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.alerts.AlertHistoricalDialog;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.report.Interval;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Subclasses must supply the Reports action; every other link has a default.
 */
public abstract class DashboardLinkPanel extends JPanel {

  protected final ClientServices services;
  /**
   * Read only while the Main pane is built, where it decides whether the Reports link appears; a
   * later change does not rebuild the pane.
   */
  protected boolean historicalLicenseEnabled = true;
  /**
   * Kept between clicks together with isDialogOpen, so a click while the dialog is open brings the
   * same dialog back instead of creating another.
   */
  private AlertHistoricalDialog dialog;
  private boolean isDialogOpen;
  /**
   * Passed to the Configure Alerts dialog when that link is clicked; it stays null unless a
   * subclass sets it.
   */
  protected String tabName;
  /**
   * Stays at fifteen minutes until setSelectedInterval is called.
   */
  protected Interval selectedInterval = AlertsDashboardInterval.FIFTEEN_MINUTES;
  protected Date startDate;
  protected Date endDate;

  /**
   * services is checked before it is stored because every link action reads it. The layout is set
   * before init so both panes stack on the Y axis.
   */
  public DashboardLinkPanel(ClientServices services) {
    ValidationUtils.checkNull(services);
    this.services = services;
    setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
    // init runs inside this constructor, before any subclass constructor body, so the factory
    // methods it calls see subclass fields still at their default values.
    init();
    setBackground(Color.WHITE);
  }

  public void setStartDate(Date startDate) {
    if (startDate == null) {
      throw new IllegalArgumentException("startDate is null.");
    }
    this.startDate = startDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    if (endDate == null) {
      throw new IllegalArgumentException("endDate is null.");
    }
    this.endDate = endDate;
  }

  public void setSelectedInterval(Interval interval) {
    if (interval == null) {
      throw new IllegalArgumentException("interval is null.");
    }
    this.selectedInterval = interval;
  }

  /**
   * Treats null and any time at or before the epoch as unset. For example, new Date(0) gives false
   * and new Date(1) gives true.
   */
  public boolean isStartDateInitialized() {
    return startDate != null && startDate.getTime() > 0;
  }

  /**
   * Uses the same rule as isStartDateInitialized.
   */
  public boolean isEndDateInitialized() {
    return endDate != null && endDate.getTime() > 0;
  }

  protected void init() {
    add(createCommonLinkPanel(), JideBoxLayout.FIX);
    add(createSetupPane(), JideBoxLayout.FIX);
  }

  protected Component createCommonLinkPanel() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

    // The Alerts link is always added, and Reports only when historicalLicenseEnabled is true. The
    // 20-pixel filler leaves space below the last link.
    panel.add(createLink(createAlertsAction("Alerts")), JideBoxLayout.FIX);
    if (historicalLicenseEnabled) {
      panel.add(createLink(createReportsAction(MenuStrings.Reports.REPORTS)), JideBoxLayout.FIX);
    }
    panel.add(createFillerPanel(20), JideBoxLayout.FIX);

    CollapsiblePane pane = new CollapsiblePane("Main");
    pane.setForeground(Color.BLACK);
    pane.setContentPane(panel);
    return pane;
  }

  protected Component createSetupPane() {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);
    panel.setLayout(new JideBoxLayout(panel, JideBoxLayout.Y_AXIS, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

    // Setup order is the subclass links before (Discover and Manage Devices by default), then
    // Define Sites and Configure Alerts, then the subclass links after (none by default), then the
    // filler.
    for (Component c : createSetupLinksBefore()) {
      panel.add(c, JideBoxLayout.FIX);
    }
    panel.add(createDefineSitesLink(), JideBoxLayout.FIX);
    panel.add(createAlertThresholdsLink(), JideBoxLayout.FIX);
    for (Component c : createSetupLinksAfter()) {
      panel.add(c, JideBoxLayout.FIX);
    }
    panel.add(createFillerPanel(20), JideBoxLayout.FIX);

    CollapsiblePane pane = new CollapsiblePane("Setup");
    pane.setForeground(Color.BLACK);
    pane.setContentPane(panel);
    return pane;
  }

  protected Component createDiscoverLink() {
    return createLink(new AbstractAction("Discover Devices") {
      public void actionPerformed(ActionEvent e) {
        // The cast requires the panel to sit inside a DashboardFrame at click time. Its docking
        // frame supplies both the owner and the status bar for discovery.
        LiveActionDockingFrame mainFrame = ((DashboardFrame) getParentWindow()).getLiveActionDockingFrame();
        services.getAddDeviceClientActions().handleDeviceDiscovery(mainFrame, services, mainFrame.getStatusBarProxy());
      }
    });
  }

  protected Component createManageLink() {
    return createLink(new AbstractAction("Manage Devices") {
      public void actionPerformed(ActionEvent e) {
        services.getAddDeviceClientActions().handleManageDevices(getParentWindow());
      }
    });
  }

  protected List<Component> createSetupLinksBefore() {
    return Arrays.asList(createDiscoverLink(), createManageLink());
  }

  protected List<Component> createSetupLinksAfter() {
    return Collections.emptyList();
  }

  protected AbstractAction createAlertsAction(String name) {
    return new AbstractAction(name) {
      public void actionPerformed(ActionEvent event) {
        // While the dialog is open, a click only shows it again rather than building a second one.
        if (isDialogOpen) {
          dialog.setVisible(true);
          return;
        }
        dialog = new AlertHistoricalDialog(DashboardFrame.getInstance(), services.getAlertStoreService(),
            services.getAlertStoreServiceAsync(), services.getFileLocations(),
            services.getHistoricalDeviceInfoService(), services);
        dialog.setLocationRelativeTo(DashboardFrame.getInstance());
        // The flag is cleared on windowClosing, so the next click builds a fresh dialog.
        dialog.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent event) {
            isDialogOpen = false;
          }
        });
        isDialogOpen = true;
        dialog.setVisible(true);
      }
    };
  }

  protected abstract AbstractAction createReportsAction(String name);

  private Component createDefineSitesLink() {
    return createLink(new AbstractAction("Define Sites") {
      public void actionPerformed(ActionEvent e) {
        DefineSiteDialog.showDialog(getParentWindow());
      }
    });
  }

  private Component createAlertThresholdsLink() {
    return createLink(new AbstractAction("Configure Alerts") {
      public void actionPerformed(ActionEvent e) {
        services.getClientActions().showConfigureAlertsDialog(DashboardFrame.getInstance(), tabName);
      }
    });
  }

  /**
   * Resolved from the component tree on each call, so it returns null while the panel is not in a
   * window.
   */
  protected Window getParentWindow() {
    return SwingUtilities.getWindowAncestor(this);
  }

  /**
   * Every link is created through here, so overriding this changes how all links look.
   */
  protected Component createLink(AbstractAction action) {
    return createStyledButton(action);
  }

  protected JideButton createStyledButton(AbstractAction action) {
    JideButton button = new JideButton(action);
    button.setButtonStyle(JideButton.HYPERLINK_STYLE);
    button.setRolloverEnabled(true);
    button.setHorizontalAlignment(SwingConstants.LEADING);
    button.setOpaque(false);
    return button;
  }

  /**
   * The preferred width is fixed at 100 pixels; only the height varies.
   */
  protected JPanel createFillerPanel(int height) {
    JPanel panel = new JPanel();
    panel.setBackground(Color.WHITE);
    panel.setPreferredSize(new Dimension(100, height));
    return panel;
  }
}
