/*
 * Abstract Swing panel that shows a device's IP SLA tests as a legend table above a properties
 * pane, and offers right-click actions on those tests. The constructor builds the title label and
 * then the split pane, and the split pane calls the subclass's createTablePanel, which must assign
 * legendsTable and tableModel before the selection listener is attached to them. Selecting a row
 * looks the test up by its legend name in the cached device configuration and fills the properties
 * pane. The popup offers select-all/none and, for live views, manage, report and stop actions,
 * with each stop gated by a confirmation prompt driven by a client preference.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.jidesoft.grid.Property;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.swing.JideSplitPane;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.GenericPropertiesPanel;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaProperties;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSortOrder;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTSReportSelection;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.DataPointDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaChartsDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDatasetDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class IpslaLegendsPanel<K extends IpslaLegend> extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();
    private static ExecutorService executor = ThreadManagement.getSharedExecutorService();

    private DeviceSerial deviceSerial;

    private final ClientServices services;
    private final ClientPreferences preferences;
    protected String deviceName;
    protected boolean historical;
    protected List<K> legends;
    protected IpslaLegendTableModel<K> tableModel;
    protected JLabel titleLabel;
    protected SortableTable legendsTable;

    /**
     * Static, so all panels share these two formats; every constructor resets df1 to exactly two
     * fraction digits and df2 to none.
     */
    protected static DecimalFormat df1 = new DecimalFormat();
    protected static DecimalFormat df2 = new DecimalFormat();


    public IpslaLegendsPanel(ClientServices services, DeviceSerial deviceSerial, String deviceName,
                             boolean historical, List<K> legends) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(legends);
        this.services = services;
        this.deviceSerial = deviceSerial;

        // A null name is replaced by a placeholder, so the title label and the name passed to the
        // Manage Tests dialog are never null.
        if (deviceName != null) {
            this.deviceName = deviceName;
        } else {
            this.deviceName = "Unknown device";
        }
        this.historical = historical;
        this.legends = legends;

        // Held so the confirmation prompt can read and store the per-dialog "ask again" choice.
        preferences = services.getClientPreferences();
        df1.setMaximumFractionDigits(2);
        df1.setMinimumFractionDigits(2);
        df2.setMaximumFractionDigits(0);
        df2.setMinimumFractionDigits(0);
        setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        setLayout(new BorderLayout());

        // createLabel must run first because it assigns titleLabel, which setDeviceNameInTitle
        // later updates.
        add(createLabel(), BorderLayout.NORTH);
        add(createLegendPanel(), BorderLayout.CENTER);
    }

    protected JLabel createLabel() {
        titleLabel = new JLabel(deviceName);
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);
        return titleLabel;
    }

    /**
     * The field is kept in step with the label because the Manage Tests action reads deviceName
     * when it fires.
     */
    public void setDeviceNameInTitle(String name) {
        deviceName = name;
        titleLabel.setText(name);
    }

    private JComponent createLegendPanel() {
        JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

        // createTablePanel runs during this superclass constructor, so it cannot rely on subclass
        // field initializers, which have not run yet.
        split.addPane(createTablePanel());

        final GenericPropertiesPanel propertiesPane = new GenericPropertiesPanel();
        split.addPane(propertiesPane);
        split.setProportionalLayout(true);
        // The table gets about 35% of the height and the properties pane the rest, and the split
        // keeps that ratio on resize.
        split.setProportions(new double[] { .35 });

        legendsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent lse) {
                // Only the final selection is handled, so dragging across rows does not trigger a
                // config lookup for every row passed.
                if (lse.getValueIsAdjusting()) {
                    return;
                }
                // getActualRowAt turns the sorted view row into a model row; the bounds check
                // drops results outside the model, such as when nothing is selected.
                int index = legendsTable.getActualRowAt(legendsTable.getSelectedRow());
                if ((index < 0) || (index >= tableModel.getRowCount())) {
                    return;
                }
                // process the selection
                final K legend = tableModel.getRowAt(index);
                // The legend's name serves as the IP SLA test id in the device's config model.
                IpSla test = getIpslaTestById(legend.getName());
                List<Property> ipslaProperties = new ArrayList<Property>(IpSlaProperties.makeIpSlaProperties(test));
                propertiesPane.setProperties(ipslaProperties);
            }
        });

        return split;
    }

    private IpSla getIpslaTestById(String id) {
        // Monitor-only devices have no config to read, so null is returned without consulting the
        // cache.
        if (services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial)) {
            return null;
        }
        ConfigModel confgiModel;
        try {
            // A missing cache entry raises NoSuchObjectException, which is logged, and null is
            // returned, the same as a null model.
            confgiModel = services.getConfigModelCache().getCachedValue(deviceSerial);
            if (confgiModel != null) {
                return confgiModel.getIpSla(id);
            } else {
                LOGGER.warn("config model is null");
            }
        } catch (NoSuchObjectException e) {
            LOGGER.warn(e);
        }

        return null;
    }

    protected abstract JComponent createTablePanel();

    public abstract void updateLegends(IpslaChartsDto charts);

    /**
     * The three listener methods delegate to tableModel, so they only work once the subclass has
     * created it.
     */
    public void addLegendSelectionListener(LegendSelectionListener listener) {
        tableModel.addLegendSelectionListener(listener);
    }

    public void removeLegendSelectionListener(LegendSelectionListener listener) {
        tableModel.removeLegendSelectionListener(listener);
    }

    public void removeAllLegendSelectionListeners() {
        tableModel.removeAllLegendSelectionListeners();
    }

    /**
     * One renderer per panel, for subclasses to install on the column that holds the legend
     * objects.
     */
    protected DefaultTableCellRenderer LEGEND_RENDERER = new LegendRenderer();

    class LegendRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                column);
            // Cells whose value is not a legend keep the default text rendering.
            if (value instanceof IpslaLegend) {
                IpslaLegend legend = (IpslaLegend) value;
                label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
                label.setHorizontalAlignment(SwingConstants.LEFT);
                Color color = legend.getColor();
                // A legend with no colour still gets a visible gray swatch.
                if (color == null) {
                    color = Color.gray;
                }
                // The swatch image is tinted with the legend's colour, so each row's icon matches
                // its series.
                ImageIcon colorIcon = new ImageIcon(
                    IconUtils.colorize(
                        SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png")
                            .getImage(),
                        color));
                label.setIcon(colorIcon);
                label.setText(legend.getName());
            }
            return label;
        }
    }

    protected JPopupMenu popup;

    /**
     * The popup is rebuilt on every trigger from the current row and selection; the menu object
     * itself is created once and then emptied and reused.
     */
    protected void showPopup(MouseEvent me) {
        if (me.isPopupTrigger()) {
            //@formatter:off
            if (popup == null) {
                popup = new JPopupMenu();
            } else {
                popup.removeAll();
            }

            popup.add(
                    new AbstractAction("Select All") {
                public void actionPerformed(
                        final ActionEvent ae
                        ) {
                    tableModel.selectAll();
                }
            });

            popup.add(
                    new AbstractAction("Select None") {
                public void actionPerformed(
                        final ActionEvent ae
                        ) {
                    tableModel.selectNone();
                }
            });

            //@formatter:on
            popup.addSeparator();

            // Historical views only get the two selection items, because the test actions act on
            // the live device.
            if (!historical) {
                // Computed once per open and used to disable the manage and stop items on
                // monitor-only devices.
                final boolean isMonitorOnly = services.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial);
                // Uses the row under the mouse, which may differ from the selected rows; clicks
                // below the last row skip the per-row items.
                final int row = legendsTable.rowAtPoint(me.getPoint());
                if (row > -1 && row < tableModel.getRowCount()) {
                    final int i = legendsTable.getActualRowAt(row);
                    // k is fixed when the menu opens, so the actions below act on that test even
                    // if the table changes before a click.
                    final K k = tableModel.getRowAt(i);

                    //@formatter:off

                    popup.add(new AbstractAction("Manage Tests") {
                        public void actionPerformed(
                                final ActionEvent ae
                                ) {
                            services
                                .getIpslaClientActions()
                                .showManageIpSlaDlg(
                                        services.getClientActions().getMainFrame(),
                                        deviceSerial, deviceName, k.getName());
                        }
                    }).setEnabled(!isMonitorOnly);

                    // Builds a last-hour single-test time-series report for the clicked test,
                    // sorted by passing, using threshold settings fetched at open time.
                    IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
                    IpslaTSReportSelection selection =
                        new IpslaTSReportSelection(IpslaReportType.SINGLE_TEST_TIME_SERIES,
                            ReportRange.LAST_HOUR, IpslaReportSortOrder.PASSING,
                            deviceSerial, k.getName(), k.getType() );
                    selection.setIpslaThresholdSettings(settings);
                    popup.add(new IpslaReportPopupAction(services, ReportViewConstants.SHOW_TS_REPORT, selection));

                    popup.addSeparator();

                    popup.add(
                            new AbstractAction("Stop Test") {
                        public void actionPerformed(
                                final ActionEvent ae
                                ) {
                            // 0 means either the user confirmed or the prompt is turned off in
                            // preferences; any other response cancels.
                            if (0 == showStartStopIpSlaPromptDialog()) {
                                List<String> ids = new ArrayList<String>();
                                // The test is the one resolved when the menu opened.
                                ids.add(k.getName());
                                services
                                    .getIpslaClientActions()
                                    .stopIpSlaTests(
                                            services.getClientActions().getMainFrame(),
                                            deviceSerial, ids);
                            }
                        }
                    }).setEnabled(!isMonitorOnly);
                    //@formatter:on
                }

                // These are view rows captured when the menu opens; they are resolved to test
                // names right away.
                final int[] selected = legendsTable.getSelectedRows();
                final List<String> selectedIds = new ArrayList<String>();
                for (int viewRow : selected) {
                    selectedIds.add(tableModel.getRowAt(legendsTable.getActualRowAt(viewRow)).getName());
                }
                JMenuItem stopTests = new JMenuItem(new AbstractAction("Stop Selected Tests") {
                    public void actionPerformed(
                            final ActionEvent ae
                            ) {
                        if (0 == showStartStopIpSlaPromptDialog()) {
                            // Each click hands stopIpSlaTests a list of its own rather than the
                            // list captured when the menu opened.
                            List<String> ids = new ArrayList<String>(selectedIds);
                            services
                                .getIpslaClientActions()
                                .stopIpSlaTests(
                                        services.getClientActions().getMainFrame(),
                                        deviceSerial, ids);
                        }
                    }
                });
                // With no rows selected the list is empty and the item is disabled, so an empty
                // stop request cannot be issued.
                stopTests.setEnabled(!isMonitorOnly && selected.length > 0);
                popup.add(stopTests);
            }

            if (popup.getComponentCount() > 0) {
                popup.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    /**
     * The same key is used both to read the preference and to show the dialog, tying the user's
     * "don't ask again" choice to this prompt.
     */
    private static final String DialogKey = "ShowStartStopIpSlaPrompt";

    protected int showStartStopIpSlaPromptDialog() {
        // When the preference is off, no dialog is shown and 0 is returned, which callers treat as
        // a confirmation.
        if (preferences.getConfirmDlgPreference(DialogKey)) {
            String message = "This action will be saved to device and change the device configuration. Do you want to continue?";
            int response =
                SDFConfirmDialog.showSDFConfirmationDialog(preferences,
                        UiUtils.getParentWindow(getParent()),
                        DialogKey, message, "Confirm IP SLA Action");
            return response;
        }
        return 0;
    }

    /**
     * For each dataset, records the x of every point whose integer y differs from the last
     * recorded value, starting from 0. For example, y values 0,0,1,1,2,0 at x 10,20,30,40,50,60
     * yield [30, 50, 60]. Datasets are keyed by name, so a later dataset with a duplicate name
     * replaces the earlier one, and an empty dataset maps to an empty list.
     */
    public Map<String, List<Double>> getAttemptPoints(Collection<IpslaDatasetDto> attempts) {
        Map<String, List<Double>> attemptPointsMap = new HashMap<String, List<Double>>();
        for (IpslaDatasetDto dto : attempts) {
            int num = 0;
            List<Double> attemptPoints = new ArrayList<Double>();
            for (DataPointDto<Number, Number> point : dto.getDataPoints()) {
                if (point.getY().intValue() != num) {
                    attemptPoints.add(point.getX().doubleValue());
                    num = point.getY().intValue();
                }
            }
            attemptPointsMap.put(dto.getName(), attemptPoints);
        }
        return attemptPointsMap;
    }

    public abstract void close();
}
