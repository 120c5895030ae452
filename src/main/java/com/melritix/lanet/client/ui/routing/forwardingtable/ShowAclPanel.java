/*
 * Shows per-ACL statistics for one device in a tree table, above which sits a status bar with
 * Refresh and Export buttons, a red error label and a last-updated label. The constructor stores
 * the initial statistics map and builds the layout, and the tree table model is created from a
 * key-sorted copy of that map. refresh fetches a new map through a callable under a progress
 * window, updates the labels, and then, on the event queue, passes a freshly sorted copy to the
 * model and expands the tree again. exportData writes the model's contents to a file chosen in a
 * dialog, and two renderers format the name and packet columns.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable;

import com.jidesoft.action.CommandBar;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.AclEntryExpandableRow;
import com.melritix.lanet.client.ui.acl.AclExpandableRow;
import com.melritix.lanet.client.ui.acl.AclTreeTableModel;
import com.melritix.lanet.client.ui.acl.BaseExpandableRow;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.acl.AclResults;
import com.melritix.lanet.commons.remote.dto.acl.AclStatistics;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShowAclPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();


    private AclTreeTableModel aclTreeTableModel;

    private TreeTable aclTreeTable;

    /**
     * Current statistics map, keyed by string. It is replaced as a whole on each successful
     * refresh and never changed in place here; the model only ever receives sorted copies made by
     * sortAclStatistics.
     */
    private Map<String, AclStatistics> aclStatistics;

    private static final String refreshErrorString = "Last refresh unsuccessful.";
    private static final String lastUpdatedAtString = "Last updated at";
    private static final String displayDataFromString = "Displaying data from";
    private static final String PLEASE_REFRESH_STATS = "Please Refresh Statistics.";
    private static final String noStatisticsAvailable = "No statistics available.";

    /**
     * Formats the last-success timestamp in the locale's short date and short time styles.
     */
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /**
     * Stays null until the first success, or until the constructor is given a non-null initial
     * map. After a failed refresh, this null check picks between "Displaying data from <time>" and
     * "No statistics available."
     */
    private String lastSuccessfulTimeString;
    private JLabel refreshErrorLabel = new JLabel(refreshErrorString);
    /**
     * Starts with the refresh prompt, and the constructor replaces it with a timestamp when
     * initial data is supplied.
     */
    private JLabel lastUpdateLabel = new JLabel(PLEASE_REFRESH_STATS);


    private DeviceSerial deviceSerial;

    private final ClientServices services;
    private final ClientPreferences preferences;

    /**
     * The serial is not checked here. A null serial makes makeCallableAclStatisticsRetriever throw
     * inside refresh's try block, so each refresh then shows the error label instead of failing
     * outright.
     */
    public ShowAclPanel(final DeviceSerial serial, Map<String, AclStatistics> initialStatistics, ClientServices services) {

        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        this.deviceSerial = serial;
        this.services = services;
        this.preferences = services.getClientPreferences();

        // A null map means there is no data yet: an empty TreeMap is used and the labels keep the
        // prompt. A non-null map, even an empty one, counts as a successful fetch stamped with the
        // current time from the time service.
        if (initialStatistics == null) {
            initialStatistics = new TreeMap<String, AclStatistics>();
        } else {
            lastSuccessfulTimeString = dateFormat.format(this.services.getTimeService().getCurrentDate());
            lastUpdateLabel.setText(String.format("%s %s", lastUpdatedAtString, lastSuccessfulTimeString));
        }


        // This must be set before createContentPanel runs, because the model is built from this
        // map. Building the panel first would pass null to sortAclStatistics and throw a
        // NullPointerException.
        this.aclStatistics = initialStatistics;

        refreshErrorLabel.setForeground(Color.RED);
        // Hidden until a refresh fails, and hidden again by the next successful one.
        refreshErrorLabel.setVisible(false);

        setLayout(new BorderLayout());
        add(createContentPanel());
    }

    /**
     * Places the status bar above the table. Both share one trailing-aligned horizontal group, and
     * vertically they are separated by a related-size gap.
     */
    private JComponent createContentPanel() {

        final JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        JComponent showACLPanel = makeShowAccessListsPanel();
        final JComponent componentsStatusPanel = createStatusPanel();

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(componentsStatusPanel)
                        .addComponent(showACLPanel)
        );

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(componentsStatusPanel)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(showACLPanel)
        );

        return panel;
    }

    /**
     * The gap after the command bar can stretch up to Short.MAX_VALUE, so the two labels are
     * pushed to the right edge at their preferred sizes. All three components are centered
     * vertically.
     */
    private JComponent createStatusPanel() {

        final JPanel panel = new JPanel();

        // Create the command bar.
        final JComponent commandBar = createCommandBar();

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        layout.setHorizontalGroup(
                layout.createSequentialGroup()
                        .addComponent(commandBar)
                        .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(refreshErrorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(lastUpdateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                        .addComponent(commandBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(refreshErrorLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lastUpdateLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        return panel;
    }

    /**
     * Builds a fixed, stretched, background-less bar. The buttons call refresh and exportData from
     * their action listeners, so both run on the event dispatch thread.
     */
    private JComponent createCommandBar() {

        final CommandBar commandBar = new CommandBar();

        commandBar.setFloatable(false);
        commandBar.setMenuBar(true);

        commandBar.setPaintBackground(false);
        commandBar.setStretch(true);

        final JideButton refreshStatsButton = new JideButton("Refresh", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"));

        refreshStatsButton.setToolTipText("Refresh ACL Statistics");
        refreshStatsButton.setFocusable(false);
        refreshStatsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });


        final JideButton exportButton = new JideButton("Export");

        exportButton.setToolTipText("Export ACL Statistics");
        exportButton.setFocusable(false);
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportData();
            }
        });

        commandBar.add(refreshStatsButton);
        commandBar.addSeparator();
        commandBar.add(exportButton);

        return commandBar;
    }

    /**
     * Assigns the aclTreeTableModel and aclTreeTable fields, which refresh and exportData use
     * later. The constructor therefore runs this before either button can be pressed.
     */
    private JComponent makeShowAccessListsPanel() {

        final JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        aclTreeTableModel = new AclTreeTableModel(sortAclStatistics(aclStatistics));
        aclTreeTable = new TreeTable(aclTreeTableModel);

        aclTreeTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Column sorting is turned off so that rows keep the key order produced by
        // sortAclStatistics.
        aclTreeTable.setSortable(false);
        aclTreeTable.getTableHeader().setReorderingAllowed(false);
        aclTreeTable.setShowGrid(false);

        TableColumnModel columnModel = aclTreeTable.getColumnModel();
        // Column 0 gets the row-label renderer and column 1 the packet-count renderer. Under
        // AUTO_RESIZE_ALL_COLUMNS, the preferred widths of 200 and 50 set the starting proportion
        // of about 4:1.
        TableColumn aclNameColumn = columnModel.getColumn(0);
        aclNameColumn.setCellRenderer(new AclBaseRowRenderer());
        aclNameColumn.setPreferredWidth(200);

        TableColumn packetsColumn = columnModel.getColumn(1);
        packetsColumn.setCellRenderer(new PacketRowRenderer());
        packetsColumn.setPreferredWidth(50);

        // Every row is expanded so that entry rows appear without user action. refresh repeats
        // this after each model update.
        aclTreeTable.expandAll();

        final JScrollPane treeScrollPane = new JScrollPane(aclTreeTable);
        // The viewport is painted in the table's background colour, so the empty area below the
        // last row matches the rows.
        treeScrollPane.getViewport().setBackground(aclTreeTable.getBackground());

        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(treeScrollPane)
        );

        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(treeScrollPane)
        );

        return panel;
    }


    /**
     * Static because it needs nothing from the panel. For example, a Long of 1234567 is shown as
     * "1,234,567" in a locale that groups with commas.
     */
    static class PacketRowRenderer extends DefaultTableCellRenderer {

        NumberFormat nf = NumberFormat.getInstance();

        public PacketRowRenderer() {
            nf.setGroupingUsed(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            // The superclass call runs the overridden setValue below, so the text is already
            // formatted before the Long branch sets it again.
            final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (nf == null) {
                nf = NumberFormat.getInstance();

            }

            // Values that are not Long keep the text that setValue produced.
            if (value instanceof Long) {

                final Long packets = (Long) value;

                String labelText = nf.format(packets.longValue());

                ((JLabel) c).setText(labelText);

            }
            return c;
        }

        @Override
        public void setValue(Object value) {
            if (nf == null) {
                nf = NumberFormat.getInstance();
            }

            // NumberFormat.format(Object) throws IllegalArgumentException for anything that is not
            // a Number. A String cell, for example, therefore falls back to its toString. Null
            // becomes an empty string before format is reached.
            try {
                setText((value == null) ? "" : nf.format(value));
            } catch (Exception ex) {
                setText(value.toString());
            }
        }

    }


    /**
     * An inner class because it reads the panel's deviceSerial and calls getConfigModel for ACL
     * rows. Values that are not BaseExpandableRow keep the superclass text.
     */
    class AclBaseRowRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

            final Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            if (value instanceof BaseExpandableRow) {

                final BaseExpandableRow baseRow = (BaseExpandableRow) value;
                String label = null;

                // For ACL rows, the icon depends on whether the cached config model marks this row
                // id as a service ACL, and the text becomes "id:type". When no model is cached,
                // label stays null and the text falls back to the id.
                if (value instanceof AclExpandableRow) {

                    final AclExpandableRow aclRow = (AclExpandableRow) baseRow;
                    final ConfigModel configModel = getConfigModel(deviceSerial);

                    if (configModel != null) {
                        final boolean serviceAcl = configModel.isAclServiceAcl(baseRow.getId());
                        ((JLabel) c).setIcon(aclRow.getIcon(serviceAcl));
                        label = aclRow.getId() + ":" + aclRow.getType();
                    }
                } else if (value instanceof AclEntryExpandableRow) {

                    // Entry rows supply their own label, tooltip and icon.
                    final AclEntryExpandableRow entryRow = (AclEntryExpandableRow) baseRow;

                    label = entryRow.getLabelString();
                    ((JLabel) c).setToolTipText(entryRow.getToolTip());
                    ((JLabel) c).setIcon(entryRow.getIcon());

                } else {
                    ((JLabel) c).setIcon(baseRow.getIcon());
                }

                // Rows that set no label, such as base rows or ACL rows with no cached config
                // model, show their id.
                if (label != null) {
                    ((JLabel) c).setText(label);
                } else {
                    ((JLabel) c).setText(baseRow.getId());
                }

            }
            return c;
        }
    }

    private ConfigModel getConfigModel(final DeviceSerial serial) {
        // The cache lookup is by device serial; the result may be null.
        return services.getConfigModelCache().getCachedValue(serial);

    }


    /**
     * A ConnectionUnavailableException is rethrown unchanged so callers can tell it apart. Any
     * other failure, including a NullPointerException if showACL returns null, is wrapped in a
     * generic router-communication Exception that keeps the cause.
     */
    private static Map<String, AclStatistics> retrieveAclStatistics(final ClientServices services, final DeviceSerial serial) throws ConnectionUnavailableException, Exception {

        try {

            final AclResults result = services.getShowCommandManager().showACL(serial);

            return result.getAclResults();

        } catch (ConnectionUnavailableException cue) {
            throw cue;
        } catch (Exception e) {
            throw new Exception("Error communicating with router.", e);
        }

    }


    /**
     * The sequence is fetch, update labels, then update the model later on the event queue. The
     * queued step runs after a success and after a failure; after a failure the table is rebuilt
     * from the unchanged map.
     */
    public void refresh() {

        try {
            // The callable built below returns the device's ACL map. If this throws, aclStatistics
            // keeps its previous map, so the table below shows the last good data again.
            aclStatistics = UiUtils.runWithProgressWindow(makeCallableAclStatisticsRetriever(services, deviceSerial), null, "Refreshing ACL Statistics...");
            // Runs only when the fetch succeeded: the error label is cleared and a new timestamp
            // is recorded.
            refreshErrorLabel.setVisible(false);
            lastSuccessfulTimeString = dateFormat.format(services.getTimeService().getCurrentDate());
            lastUpdateLabel.setText(String.format("%s %s", lastUpdatedAtString, lastSuccessfulTimeString));

        } catch (Exception e) {

            // aclStatistics and lastSuccessfulTimeString are left as they were, so the label can
            // still point to the time of the data being shown.
            refreshErrorLabel.setVisible(true);

            if (lastSuccessfulTimeString != null) {
                lastUpdateLabel.setText(String.format("%s %s", displayDataFromString, lastSuccessfulTimeString));
            } else {
                lastUpdateLabel.setText(noStatisticsAvailable);
            }
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                aclTreeTableModel.setStatistics(sortAclStatistics(aclStatistics));
                aclTreeTable.expandAll();
            }
        });


    }


    /**
     * Returns a new LinkedHashMap in ascending natural String order and leaves the input map
     * untouched. The order is case-sensitive and character by character: keys "acl2", "Acl1" and
     * "acl10" come out as "Acl1", "acl10", "acl2", because 'A' sorts before 'a' and '1' before
     * '2'.
     */
    private LinkedHashMap<String, AclStatistics> sortAclStatistics(Map<String, AclStatistics> aclStatistics) {

        List<Map.Entry<String, AclStatistics>> entries = new ArrayList<Map.Entry<String, AclStatistics>>(aclStatistics.entrySet());

        Collections.sort(entries, new Comparator<Map.Entry<String, AclStatistics>>() {

            public int compare(Map.Entry<String, AclStatistics> entry1, Map.Entry<String, AclStatistics> entry2) {
                // A null key would throw a NullPointerException here; the default TreeMap from the
                // constructor also rejects null keys.
                return entry1.getKey().compareTo(entry2.getKey());
            }
        });

        LinkedHashMap<String, AclStatistics> sortedMap = new LinkedHashMap<String, AclStatistics>();

        for (Map.Entry<String, AclStatistics> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }


    /**
     * A null file means the dialog returned no choice, and nothing happens. A failure to write is
     * shown to the user with the exception message and logged together with its stack trace.
     */
    public void exportData() {

        File file = ClientDialogs.promptExportAclStatisticsData(preferences, UiUtils.getParentWindow(ShowAclPanel.this));

        if (file != null) {

            try {

                aclTreeTableModel.exportData(file);

            } catch (Exception ex) {

                JOptionPane.showMessageDialog(UiUtils.getParentWindow(ShowAclPanel.this), "Error in saving file.\n" + ex.getMessage());
                LOGGER.error("failed to export ACL Statistics  data", ex);

            }
        }
    }


    /**
     * Static so that other code can fetch statistics without a panel. The serial is checked when
     * the callable is created, not when it is called; services is not checked here.
     */
    public static Callable<Map<String, AclStatistics>> makeCallableAclStatisticsRetriever(final ClientServices services, final DeviceSerial serial) {

        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        return new Callable<Map<String, AclStatistics>>() {
            public Map<String, AclStatistics> call() throws ConnectionUnavailableException, Exception {
                return retrieveAclStatistics(services, serial);
            }
        };

    }


}
