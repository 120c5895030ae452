/*
 * Swing window that shows the alerts received by the running client in a table with a quick text
 * filter, plus buttons to clear, export, search history and configure alerts. Callers push alerts
 * in with addAlerts and can clear them or query isEmpty. Two checkboxes read and write the general
 * boolean preferences "alertInAppBringToFront" and "alertInAppBeep". Window size, position and
 * state are restored from preferences at construction and saved again on close, move, resize and
 * state change. setClientServices must be called after construction before the Historical search
 * button opens anything.
 */
package com.melritix.lanet.client.ui.alerts;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.QuickTableFilterField;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.JideLicense;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAlertStoreService;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.dashboard.AlertsTableModel;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.alerts.trigger.TriggersOrderedTriggerDescriptorComparator;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.syslog.SyslogSeverity;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreServiceAsync;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class InAppAlertsFrame extends JFrame {
    private static final Logger LOGGER = LogManager.getLogger();
    private static final Comparator<TriggerDescriptor> TRIGGER_DESCRIPTOR_COMPARATOR = new TriggersOrderedTriggerDescriptorComparator();
    private final ClientActions clientActions;
    private final ClientPreferences preferences;
    /**
     * Built in createContentPanel during construction, so it is non-null once the constructor
     * returns; the quick filter, the table and the Clear list and Export list buttons all share
     * this one model.
     */
    private AlertsTableModel alertsTableModel;
    private AlertsTable alertsTable;
    private JLabel fullLabel;
    private JCheckBox bringToFrontCheck;
    private JCheckBox beepCheck;
    private boolean updatingForm;

    private CSPAlertStoreService alertStoreService;
    private FileLocations fileLocations;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;

    private AlertStoreServiceAsync alertStoreServiceAsync;

    /**
     * Stays null until setClientServices is called; the Historical search button does nothing
     * while it is null.
     */
    private ClientServices clientServices;

    private QuickTableFilterField filter;

    public InAppAlertsFrame(ClientActions clientActions, ClientPreferences preferences, AlertsManagerService alertsManagerService, CSPAlertStoreService alertStoreService,
                            AlertStoreServiceAsync alertStoreServiceAsync, FileLocations fileLocations, HistoricalDeviceInfoService historicalDeviceInfoService) {
        super("In-Application Alerts");

        // The first three arguments throw IllegalArgumentException when null; the remaining ones
        // go through ValidationUtils.checkNull instead.
        if (clientActions == null) {
            throw new IllegalArgumentException("clientActions is null");
        }
        if (preferences == null) {
            throw new IllegalArgumentException("preferences is null");
        }
        if (alertsManagerService == null) {
            throw new IllegalArgumentException("alertsManagerService is null");
        }
        ValidationUtils.checkNull(alertStoreService);
        ValidationUtils.checkNull(fileLocations);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertStoreServiceAsync);

        this.clientActions = clientActions;
        this.preferences = preferences;
        this.alertStoreService = alertStoreService;
        this.alertStoreServiceAsync = alertStoreServiceAsync;
        this.fileLocations = fileLocations;
        this.historicalDeviceInfoService = historicalDeviceInfoService;

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        // The content pane reads preferences and fileLocations, so the field assignments above
        // must come first.
        setContentPane(createContentPane());

        // Saved bounds are applied once the content exists; the listeners registered below keep
        // the stored values current from then on.
        ClientPreferencesUtils.loadWindowPreferences(preferences, this);
        setResizable(true);

        WindowAdapter windowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Geometry is saved before dispose so the next frame built with the same
                // preferences reopens where this one closed.
                ClientPreferencesUtils.saveWindowPreference(preferences, InAppAlertsFrame.this);
                setVisible(false);
                dispose();
            }

            @Override
            public void windowStateChanged(WindowEvent e) {
                super.windowStateChanged(e);
                //What if the window goes from normal to maximized, or is minimized and re-maximized?
                // No resize event is sent. Have to save the state here too
                ClientPreferencesUtils.saveWindowPreference(InAppAlertsFrame.this.preferences, InAppAlertsFrame.this);

            }
        };
        addWindowListener(windowAdapter);
        // The same adapter is registered twice because windowStateChanged is only delivered to a
        // WindowStateListener, not to a plain WindowListener.
        addWindowStateListener(windowAdapter);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                super.componentResized(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, InAppAlertsFrame.this);
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                super.componentMoved(e);
                ClientPreferencesUtils.saveWindowPreference(preferences, InAppAlertsFrame.this);
            }
        });
    }

    private JComponent createContentPane() {
        // Row one holds the alerts content and row two the buttons; growprio 101 beats the default
        // of 100, so extra height goes to the content row first.
        JPanel panel = new JPanel(new MigLayout("fill, insets dialog", "[fill]", "[fill, growprio 101][]"));
        panel.add(createContentPanel(), "wrap");
        panel.add(createButtonPanel(), "");
        return panel;
    }

    private JComponent createContentPanel() {
        // The first row, the scrolling table, takes the spare height; the label and two checkboxes
        // keep their preferred heights.
        JPanel panel = new JPanel(new MigLayout("fill, hidemode 0", "[fill]", "[growprio 101, fill][][][]"));
        alertsTableModel = new AlertsTableModel();
        // The limit shown in the label comes from the model, so the text matches however many
        // records the model keeps.
        String msg = "Only the last " + alertsTableModel.getMaxAlertRecords() + " alerts are shown.";
        fullLabel = new JLabel(msg);
        // Typing in the filter field matches text in model columns 0 through 4 only.
        int[] columnsToFilter = new int[]{0, 1, 2, 3, 4};
        this.filter = new QuickTableFilterField(alertsTableModel, columnsToFilter);
        // The table is given the filter field as well, so it can show the filtered view of the
        // same model.
        alertsTable = new AlertsTable(alertsTableModel, fileLocations, filter);
        // Horizontal scrolling is off, so the columns are squeezed to the viewport width instead
        // of scrolling sideways.
        JScrollPane alertsScrollPane = new JScrollPane(alertsTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Painting the viewport with the table colour makes the empty area below the last row
        // blend with the table.
        alertsScrollPane.getViewport().setBackground(alertsTable.getBackground());
        bringToFrontCheck = new JCheckBox("Bring this window to the front when a new alert is received");
        beepCheck = new JCheckBox("Beep when a new alert is received");
        // Each checkbox starts from its stored preference, and its listener below writes every
        // later toggle straight back under the same key.
        boolean isBringToFront = preferences.getGeneralBooleanPreference("alertInAppBringToFront");
        boolean isBeep = preferences.getGeneralBooleanPreference("alertInAppBeep");
        bringToFrontCheck.setSelected(isBringToFront);
        beepCheck.setSelected(isBeep);

        bringToFrontCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (updatingForm) {
                    return;
                }
                // The new boolean comes from the event's state change rather than from isSelected
                // on the box.
                boolean selected = event.getStateChange() == ItemEvent.SELECTED;
                preferences.putGeneralBooleanPreference("alertInAppBringToFront", selected);
            }
        });

        beepCheck.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                if (updatingForm) {
                    return;
                }
                boolean selected = event.getStateChange() == ItemEvent.SELECTED;
                preferences.putGeneralBooleanPreference("alertInAppBeep", selected);
            }
        });


        fullLabel.setVisible(true);
        panel.add(alertsScrollPane, "wrap");
        panel.add(fullLabel, "wrap");
        panel.add(bringToFrontCheck, "wrap");
        panel.add(beepCheck, "wrap");
        return panel;
    }

    public void clearAlerts() {
        alertsTableModel.clearAlerts();
    }

    /**
     * Follows new alerts only if the user was already looking at the bottom. For example, with 50
     * rows and row 49 on screen, adding 3 alerts scrolls to row 52; if the user had scrolled up to
     * row 10, the view stays put. A null list throws IllegalArgumentException.
     */
    public void addAlerts(List<Alert> alerts) {
        if (alerts == null) {
            throw new IllegalArgumentException("alerts is null");
        }
        boolean bottomRowVisible = false;
        int rowCount = alertsTable.getRowCount();
        // An empty table leaves bottomRowVisible false, so the first batch never forces a scroll.
        if (rowCount > 0) {
            Rectangle lastRowBounds = alertsTable.getCellRect(rowCount - 1, 0, true);
            Rectangle visibleTableBounds = alertsTable.getVisibleRect();
            // Only column 0's cell rect is fetched; widening it to the visible width makes the
            // intersection test turn on vertical overlap alone.
            lastRowBounds.width = visibleTableBounds.width;
            bottomRowVisible = visibleTableBounds.intersects(lastRowBounds);
        }

        alertsTableModel.addAlerts(alerts);

        if (bottomRowVisible) {
            // The row count is read again here because the model has just grown.
            alertsTable.scrollRectToVisible(alertsTable.getCellRect(alertsTable.getRowCount() - 1, 0, true));
        }
        // Renderers are reapplied after every batch, after the scroll, so newly added rows are
        // drawn with them.
        alertsTable.applyRenderers();
    }

    public boolean isEmpty() {
        // True when the model holds no alerts, regardless of what the quick filter is currently
        // hiding.
        return alertsTableModel.isEmpty();
    }

    private void exportAlerts() {
        // A null file means the save dialog was cancelled, and then nothing is written.
        File alertsFile = ClientDialogs.promptSaveAlertsFile(preferences, this);
        if (alertsFile != null) {
            alertsTableModel.saveData(this, alertsFile);
        }
    }

    private static List<String> getUniqueFieldNames(List<Alert> alerts) {
        if (alerts == null) {
            throw new IllegalArgumentException("alerts is null");
        }
        Set<TriggerDescriptor> descriptors = new TreeSet<TriggerDescriptor>(TRIGGER_DESCRIPTOR_COMPARATOR);
        for (Alert alert : alerts) {
            descriptors.add(alert.getTriggerDescriptor());
        }
        Set<String> fieldNames = new LinkedHashSet<String>();
        for (TriggerDescriptor descriptor : descriptors) {
            for (AlertField field : descriptor.getAlertTemplate().getFields()) {
                fieldNames.add(field.getName());
            }
        }
        return CollectionUtils.toImmutableList(fieldNames);
    }

    private ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        // The 6-pixel empty border keeps the buttons off the frame edges.
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        panel.add(new JButton(new ActionBean().setName("Clear list")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Clearing works on the shared model, so it has the same effect as a
                        // caller invoking clearAlerts.
                        alertsTableModel.clearAlerts();
                    }
                })));

        panel.add(new JButton(new ActionBean().setName("Export list")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        exportAlerts();
                    }
                })));

        panel.add(new JButton(new ActionBean().setName("Historical search")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        if(clientServices!=null) {//only once client services are set
                            // The historical dialog is owned by the application's main frame, not
                            // by this window, and receives the stores and services passed to the
                            // constructor plus the client services.
                            AlertHistoricalDialog dialog = new AlertHistoricalDialog(clientActions.getMainFrame(),
                                    alertStoreService, alertStoreServiceAsync, fileLocations, historicalDeviceInfoService, clientServices);
                            dialog.setVisible(true);
                        }
                    }
                })));

        panel.add(new JButton(new ActionBean().setName("Configure alerts")
                .setActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // The configure dialog is handed this frame, unlike the historical search,
                        // which uses the main frame.
                        clientActions.showConfigureAlertsDialog(InAppAlertsFrame.this);
                    }
                })));

        return panel;
    }

    public static void main(String... args) throws Exception {
        Log4jUtils.configureConsoleAppender();
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        JideLicense.install();
        InAppAlertsFrame frame = new InAppAlertsFrame(null, null, null, null, null, null, null);
        List<Alert> alerts = Arrays.asList(
                new Alert(false, Triggers.INTERNAL_TEST, new TriggerConfigImpl(Triggers.INTERNAL_TEST.getId(), null, true, SyslogSeverity.WARNING), null),
                new Alert(false, Triggers.QOS_HIGH_CPU, new TriggerConfigImpl(Triggers.QOS_HIGH_CPU.getId(), Triggers.QOS_HIGH_CPU.getTriggerSampleDescriptor().getComparisonFunction(), true, SyslogSeverity.WARNING), null,
                        "192.168.1.10", 89)
        );
        frame.addAlerts(alerts);
        frame.setVisible(true);
        ThreadUtils.sleepUninterruptibly(Long.MAX_VALUE);
    }

    public void setClientServices(ClientServices clientServices) {
        // The table gets the same instance; alertsTable already exists because the constructor
        // built it, so this may be called any time after construction.
        this.clientServices=clientServices;
        this.alertsTable.setClientServices(this.clientServices);
    }

}
