/*
 * Presents learned PfRv3 site stages for review and commits them through IwanSemanticsService. The
 * constructor builds a split pane, then setSiteStages wraps the stages in SiteStageTableModel,
 * chains it through the quick filter field and a SortableTableModel, and installs the resulting
 * table on the event thread, selecting its first row. Each selection change runs valueChanged,
 * which first saves the IP text into the stage being left, then maps the view row back to the
 * model and fills the name field, IP area, master controller table and border router table for the
 * new stage. Name and IP edits write straight into the shared selectedSiteStage, and the Apply and
 * Apply Site buttons package all stages or only the selected one, keyed by name, into an
 * IwanSemanticsReturnValueWrapper for commitIwanSemantics under a progress window.
 */
package com.melritix.lanet.client.ui.pfr.semantics;

import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.DefaultStyleTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.Labeled;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.system.Ipv4AddressCellRenderer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.pfr.BRStage;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsReturnValueWrapper;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsService;
import com.melritix.lanet.commons.core.pfr.SiteStage;
import com.melritix.lanet.commons.core.pfr.WanInterfaceStage;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registers itself on the site table's selection model, so valueChanged is the only place
 * selectedSiteStage is reassigned and the detail panel is refilled.
 */
public class IwanSemanticsDialog extends JDialog implements ListSelectionListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String DIALOG_TITLE = "Learned PfRv3 Settings";
    private final static Dimension DIALOG_SIZE = new Dimension(850, 500);
    /**
     * Services handed in by showDialog or the caller; sdfConfigManager resolves device serials to
     * hostnames for the device tables, and ipAddressProperties configures the IPv4 cell renderer.
     */
    private final IwanSemanticsService iwanSemanticsService;
    private final SdfConfigManager sdfConfigManager;
    private final IpAddressProperties ipAddressProperties;
    private final UserDefinedEntityProperties udep;

    private JPanel sitePanel;
    private QuickTableFilterField filterField;
    private JScrollPane tableScrollPane;
    /**
     * The site table and its sorting wrapper are created only inside the task that setSiteStages
     * queues, so both are null until that task has run on the event thread.
     */
    private SortableTable sortableSiteTable;
    /**
     * Holds its own copy of the stages; replaced on every setSiteStages call and read by the Apply
     * action and the rename check.
     */
    private SiteStageTableModel sstm;
    private SortableTableModel sortableSiteTableModel;
    private JPanel siteDetailsPanel;
    private JTextField siteNameTextField;
    private JTextArea siteIpsTextArea;
    private JPanel deviceDetailsPanel;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton applyButton;
    private JLabel masterControllerLabel;
    private JLabel borderRouterLabel;
    private JTable mcTable;
    private JScrollPane siteDetailsPanelScrollPane;
    private JScrollPane brScrollPane;
    private JScrollPane mcScrollPane;
    private JTable brTable;
    private JSplitPane splitPane;
    /**
     * Stage currently shown in the detail panel, or null before the first selection; the name
     * listener, updateSiteIpRanges and Apply Site all act on this object directly, so edits change
     * the stage in place rather than a copy.
     */
    private SiteStage selectedSiteStage;

    private JButton applySingleSiteButton;

    /**
     * Pulls the four needed services out of ClientServices, builds the dialog and shows it centred
     * on the parent; closing the window disposes it.
     */
    public static void showDialog(Window parent, ClientServices services, IwanSemanticsReturnValueWrapper siteStagesReturnValueWrapper) {
        IwanSemanticsDialog dialog = new IwanSemanticsDialog(parent, services.getIwanSemanticsService(), services.getSdfConfigManager(),
                services.getIpAddressProperties(), services.getUserDefinedEntityProperties(), siteStagesReturnValueWrapper);
        dialog.setTitle(DIALOG_TITLE);
        dialog.setName("pfrSemanticsSync");
        dialog.setSize(DIALOG_SIZE);
        dialog.setLocationRelativeTo(parent);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * Builds the whole layout first and loads the stages last, because setSiteStages queues work
     * that touches filterField, tableScrollPane and the detail scroll pane, all of which must
     * already exist.
     */
    public IwanSemanticsDialog(Window parent, IwanSemanticsService iwanSemanticsService, SdfConfigManager sdfConfigManager,
            IpAddressProperties ipAddressProperties, UserDefinedEntityProperties udep, IwanSemanticsReturnValueWrapper siteStagesReturnValueWrapper) {
        super(parent);
        this.iwanSemanticsService = iwanSemanticsService;
        this.sdfConfigManager = sdfConfigManager;
        this.ipAddressProperties = ipAddressProperties;
        this.udep = udep;

        buttonPanel = new JPanel();
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        applyButton = new JButton("Apply");
        applyButton.addActionListener(new AbstractAction("Apply") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Saves any pending text in the IP area into the selected stage before all stages
                // are committed, so an edit not yet confirmed with Enter or a selection change is
                // still applied.
                IwanSemanticsDialog.this.updateSiteIpRanges();
                IwanSemanticsDialog.this.applySiteStages();
            }
        });
        buttonPanel.add(applyButton);

        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes without calling commitIwanSemantics; name and IP edits made so far remain
                // only in the SiteStage objects.
                IwanSemanticsDialog.this.dispose();
                IwanSemanticsDialog.this.setVisible(false);
            }
        });
        buttonPanel.add(cancelButton);

        splitPane = new JSplitPane();
        // Gives 40% of any extra width to the site list and the rest to the details when the
        // dialog is resized.
        splitPane.setResizeWeight(0.4);
        getContentPane().add(splitPane, BorderLayout.CENTER);

        sitePanel = new JPanel();
        splitPane.setLeftComponent(sitePanel);
        sitePanel.setLayout(new MigLayout("", "[grow][grow]", "[][grow]"));

        filterField = new QuickTableFilterField();
        sitePanel.add(filterField, "cell 0 0,growx");

        tableScrollPane = new JScrollPane();
        sitePanel.add(tableScrollPane, "cell 0 1,alignx left,aligny top");
        // sortableSiteTable is still null at this point, so the viewport starts empty; the queued
        // task in setSiteStages later puts the real table here.
        tableScrollPane.setViewportView(sortableSiteTable);

        siteDetailsPanel = new JPanel();
        splitPane.setRightComponent(siteDetailsPanel);
        siteDetailsPanel.setLayout(new MigLayout("", "[grow]", "[][][][grow][][grow][]"));

        JLabel siteNameLabel = new JLabel("Site Name:");
        siteDetailsPanel.add(siteNameLabel, "cell 0 0");

        siteNameTextField = new JTextField();
        // Stays disabled until valueChanged selects a site and finds it editable.
        siteNameTextField.setEnabled(false);
        siteDetailsPanel.add(siteNameTextField, "cell 0 1,growx");
        siteNameTextField.setColumns(10);

        // Every insert or remove, including those caused by valueChanged's setText, renames
        // selectedSiteStage live.
        siteNameTextField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateSiteText();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateSiteText();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateSiteText();
            }

            // Accepts the trimmed text as the new name only when it is non-empty and not used by
            // another stage; the stage's own current name is removed from the set so re-entering
            // it is no clash. Example: with stages A and B and A selected, typing B is ignored and
            // A keeps its name, while typing B2 renames A to B2. Keeping names unique matters
            // because the Apply actions key their maps by name.
            public void updateSiteText() {
                String newText = siteNameTextField.getText();
                if (null != selectedSiteStage) {
                    if (null != sstm) {
                        String trim = newText.trim();
                        Set<String> existingSiteNames = new HashSet<String>();
                        List<SiteStage> protectedTemp = new ArrayList<SiteStage>(sstm.getSiteStageTableList());
                        for (SiteStage ss : protectedTemp) {
                            existingSiteNames.add(ss.getName());
                        }
                        existingSiteNames.remove(selectedSiteStage.getName());
                        if (!trim.isEmpty() && !existingSiteNames.contains(trim)) {
                            selectedSiteStage.setName(trim);
                        }
                    }
                }
                // Repaints so the Site Name column of the table shows the new name at once.
                IwanSemanticsDialog.this.repaint();
                if (null != sortableSiteTable) {
                    sortableSiteTable.revalidate();
                }
            }
        });

        JLabel siteIpsLabel = new JLabel("Site IPs:");
        siteDetailsPanel.add(siteIpsLabel, "cell 0 2");

        JScrollPane scrollPane = new JScrollPane();
        siteDetailsPanel.add(scrollPane, "cell 0 3,grow");

        siteIpsTextArea = new JTextArea();
        // Enter commits the IP text on both press and release: the text is parsed, stored in the
        // stage, and replaced by the normalized, sorted list of accepted ranges.
        siteIpsTextArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    updateSiteIpRanges();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    updateSiteIpRanges();
                }
            }
        });

        // Read-only until a site is selected; valueChanged then enables it only for stages that
        // allow add/edit.
        siteIpsTextArea.setEnabled(false);
        siteIpsTextArea.setEditable(false);
        scrollPane.setViewportView(siteIpsTextArea);

        JLabel devicesLabel = new JLabel("Devices:");
        siteDetailsPanel.add(devicesLabel, "flowx,cell 0 4");

        deviceDetailsPanel = new JPanel();
        deviceDetailsPanel.setLayout(new MigLayout("", "[grow]", "[][grow][][grow]"));

        masterControllerLabel = new JLabel("Master Controller:");
        deviceDetailsPanel.add(masterControllerLabel, "cell 0 0, grow");

        mcScrollPane = new JScrollPane();

        mcTable = new JTable();
        mcScrollPane.setViewportView(mcTable);
        deviceDetailsPanel.add(mcScrollPane, "cell 0 1,grow");

        borderRouterLabel = new JLabel("Border Routers:");
        deviceDetailsPanel.add(borderRouterLabel, "cell 0 2, grow");
        brScrollPane = new JScrollPane();
        brTable = new JTable();
        brScrollPane.setViewportView(brTable);
        deviceDetailsPanel.add(brScrollPane, "cell 0 3,grow");

        siteDetailsPanelScrollPane = new JScrollPane();
        siteDetailsPanelScrollPane.setViewportView(deviceDetailsPanel);

        siteDetailsPanel.add(siteDetailsPanelScrollPane, "cell 0 5,grow");

        // Commits only the selected stage, using it as it stands without reparsing the IP area
        // first, and leaves the dialog open afterwards.
        applySingleSiteButton = new JButton("Apply Site");
        applySingleSiteButton.addActionListener(new AbstractAction("Apply Site") {
            @Override
            public void actionPerformed(ActionEvent e) {
                applySiteStage(selectedSiteStage);
            }
        });
        siteDetailsPanel.add(applySingleSiteButton, "cell 0 6,alignx trailing");

        // Rows come from the values of the wrapper's stage map; a null wrapper gives an empty
        // table.
        if (null != siteStagesReturnValueWrapper) {
            Map<String, SiteStage> siteStageMap = siteStagesReturnValueWrapper.getSiteStageMap();
            setSiteStages(new ArrayList<SiteStage>(siteStageMap.values()));
        } else {
            setSiteStages(new ArrayList<SiteStage>());
        }
    }

    /**
     * Parses the IP area, replaces the selected stage's ranges with the result, and rewrites the
     * area with what was accepted, one formatted range per line in sorted order. Tokens that fail
     * to parse or contain a dash are dropped, so they vanish from the text, and empty text clears
     * all ranges. Does nothing before a site has been selected.
     */
    public void updateSiteIpRanges() {
        if (null != selectedSiteStage) {
            String text = siteIpsTextArea.getText();
            Set<IpAddressRange> newIpRanges = parseIpRangeFromString(text);
            // Clears and refills the collection returned by getIpRanges in place, so the stage
            // object itself carries the edit.
            selectedSiteStage.getIpRanges().clear();
            selectedSiteStage.getIpRanges().addAll(newIpRanges);

            // Show the parsed ranges instead of the raw text
            StringBuilder sb = new StringBuilder();
            List<IpAddressRange> sorted = new ArrayList<IpAddressRange>(selectedSiteStage.getIpRanges());
            Collections.sort(sorted);
            for (IpAddressRange ipRange : sorted) {
                sb.append(ipRange.format()).append("\n");
            }
            siteIpsTextArea.setText(sb.toString());
        }
    }

    /**
     * Commits every stage in the model after a confirmation; any answer other than Yes, including
     * closing the prompt, aborts. On success or failure the dialog closes, with failures showing
     * the stack trace in a scrollable warning.
     */
    private void applySiteStages() {
        if (null != sstm) {
            int result = JOptionPane.showConfirmDialog(this, "Are you sure you want to apply all learned site semantics?");
            if (result != JOptionPane.YES_OPTION) {
                return;
            }
            List<SiteStage> siteStageTableList = sstm.getSiteStageTableList();
            // Keys the map by stage name; two stages sharing a name would leave only the later one
            // in list order, and the rename listener refuses to create such duplicates.
            Map<String, SiteStage> siteStageMap = new HashMap<String, SiteStage>();
            for (SiteStage siteStage : siteStageTableList) {
                siteStageMap.put(siteStage.getName(), siteStage);
            }
            // Final so the anonymous Runnable can capture it.
            final IwanSemanticsReturnValueWrapper valueWrapper = new IwanSemanticsReturnValueWrapper(siteStageMap);
            try {
                // An exception reaching this frame from the progress-window run jumps to the
                // catch, skipping the success message and closing the dialog from there instead.
                UiUtils.runWithProgressWindow(new Runnable() {
                    @Override
                    public void run() {
                        iwanSemanticsService.commitIwanSemantics(valueWrapper);
                    }
                }, this, "Applying learned semantics...");
                JOptionPane.showMessageDialog(this, "Applied learned semantics successfully!", "Success", JOptionPane.PLAIN_MESSAGE);
                // Closes only after the success message has been dismissed.
                dispose();
                setVisible(false);
            } catch (Exception e) {
                LOGGER.error("Something unexpected occurred!", e);
                StringBuilder sb = new StringBuilder();
                sb.append("Unable to apply learned semantics. The following error occurred:").append("\n\n");
                // Renders the full stack trace into text so the user sees the same detail that was
                // logged.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                sb.append(sw.toString());

                JTextArea messageTextArea = new JTextArea(sb.toString());
                messageTextArea.setColumns(65);
                messageTextArea.setRows(20);
                messageTextArea.setEditable(false);
                messageTextArea.setOpaque(false);
                JOptionPane.showMessageDialog(this, new JScrollPane(messageTextArea), "Unsuccessful", JOptionPane.WARNING_MESSAGE);
                dispose();
                setVisible(false);
            }
        } else {
            JOptionPane.showMessageDialog(this, "No semantics to apply!");
        }
    }

    /**
     * Commits one stage, wrapped in a single-entry map keyed by its name, after confirmation; a
     * null stage, meaning nothing is selected, only shows a prompt.
     */
    private void applySiteStage(SiteStage siteStage) {
        if (null == siteStage) {
            JOptionPane.showMessageDialog(this, "Please select a site", "Select a site", JOptionPane.PLAIN_MESSAGE);
            return;
        }
        int result = JOptionPane.showConfirmDialog(this,
                String.format("Are you sure you want to apply learned site semantics to site (%s)?", siteStage.getName()));
        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        Map<String, SiteStage> siteStageMap = new HashMap<String, SiteStage>();
        siteStageMap.put(siteStage.getName(), siteStage);
        final IwanSemanticsReturnValueWrapper valueWrapper = new IwanSemanticsReturnValueWrapper(siteStageMap);
        try {
            UiUtils.runWithProgressWindow(new Runnable() {
                @Override
                public void run() {
                    iwanSemanticsService.commitIwanSemantics(valueWrapper);
                }
            }, this, "Applying learned semantics...");
            String msg = String.format("Applied learned semantics to site (%s) successfully!", selectedSiteStage.getName());
            JOptionPane.showMessageDialog(this, msg, "Success", JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e) {
            LOGGER.error("Something unexpected occurred!", e);
            StringBuilder sb = new StringBuilder();
            sb.append("Unable to apply learned semantics. The following error occurred:").append("\n\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sb.append(sw.toString());

            JTextArea messageTextArea = new JTextArea(sb.toString());
            messageTextArea.setColumns(65);
            messageTextArea.setRows(20);
            messageTextArea.setEditable(false);
            messageTextArea.setOpaque(false);
            JOptionPane.showMessageDialog(this, new JScrollPane(messageTextArea), "Unsuccessful", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Replaces the table contents with a copy of the given list, treating null as empty. The model
     * is built at once, but all Swing work is queued on the event thread: the first task wires
     * model, filter, sort and table together and warns about uneditable sites, and the second,
     * queued after it and so run after it, selects row 0.
     */
    public void setSiteStages(List<SiteStage> siteStageListParam) {
        if (null == siteStageListParam) {
            siteStageListParam = new ArrayList<SiteStage>();
        }
        List<SiteStage> siteStageList = new ArrayList<SiteStage>(siteStageListParam);
        sstm = new SiteStageTableModel(siteStageList, ipAddressProperties);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Chain order matters: the filter field wraps sstm and the sortable model wraps
                // the filter's display model, so a view row must be traced back through both to
                // reach sstm.
                IwanSemanticsDialog.this.filterField.setTableModel(sstm);
                sortableSiteTableModel = new SortableTableModel(IwanSemanticsDialog.this.filterField.getDisplayTableModel());
                sortableSiteTable = new SortableTable(sortableSiteTableModel);
                sortableSiteTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // getColumn looks columns up by header value, so these strings must match the enum
                // display labels exactly.
                sortableSiteTable.getColumn(SiteStageTableColumn.SITESTAGE_NOTE_COLUMN.getDisplayName()).setPreferredWidth(10);
                sortableSiteTable.getColumn(SiteStageTableColumn.SITESTAGE_LOOPBACKIP_COLUMN.getDisplayName()).setPreferredWidth(50);
                sortableSiteTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
                ListSelectionModel selectionModel = sortableSiteTable.getSelectionModel();
                selectionModel.addListSelectionListener(IwanSemanticsDialog.this);
                filterField.setTable(sortableSiteTable);
                tableScrollPane.setViewportView(sortableSiteTable);

                Dimension d = sortableSiteTable.getPreferredSize();
                // Fixes the preferred height to one row height per site plus one pixel, e.g. 12
                // sites at 16 px give 193, so the scroll pane scrolls the full list.
                sortableSiteTable.setPreferredSize(new Dimension(d.width, (sortableSiteTable.getRowHeight() * sstm.getRowCount()) + 1));

                siteDetailsPanelScrollPane.revalidate();
                tableScrollPane.revalidate();

                // Shows the dialog here as well, so a dialog built directly with the constructor
                // becomes visible once its table is ready.
                setVisible(true);
                repaint();

                // Check if a site can't be edited by seeing if one of the sites has a device with a group-level site.
                boolean foundUneditableSite = false;
                StringBuilder errorSb = new StringBuilder();
                errorSb.append(
                        "The following sites will not be created/edited due to devices with a group-level site tied to them:").append("\n");
                Set<SiteStage> errorSiteStages = new HashSet<SiteStage>();
                // Collects names of stages whose shouldAllowSiteAddEdit is false from the local
                // copy, which has the same contents as sstm; the message is shown only if at least
                // one was found.
                for (SiteStage siteStage : siteStageList) {
                    if (!siteStage.shouldAllowSiteAddEdit()) {
                        foundUneditableSite = true;
                        errorSiteStages.add(siteStage);
                        errorSb.append(siteStage.getName()).append("\n");
                    }
                }
                errorSb.append(
                        "Please remove the devices from their associated groups, or remove the group-level site from the devices.");

                if (foundUneditableSite) {
                    JOptionPane.showMessageDialog(IwanSemanticsDialog.this, errorSb.toString());
                }
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (sortableSiteTable != null && sortableSiteTable.getRowCount() > 0) {
                    // Selecting the first row fires valueChanged, which fills the detail panel; an
                    // empty list leaves the details as they were.
                    sortableSiteTable.setRowSelectionInterval(0, 0);
                }
            }
        });
    }

    /**
     * An emptied selection changes nothing, so the panel keeps showing the previous site and
     * selectedSiteStage keeps pointing at it.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Ignore intermediate events while the selection is still adjusting
        if (e.getValueIsAdjusting()) {
            return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();

        if (!lsm.isSelectionEmpty()) {
            updateSiteIpRanges();   // Update IP ranges if we are moving off of one site
            int selectedRow = lsm.getMinSelectionIndex();
            // Resolves the view row through the sort and filter models before indexing sstm, so the
            // chosen SiteStage is right even after the user re-sorts or filters the table.
            int actualRowAt = TableModelWrapperUtils.getActualRowAt(sortableSiteTableModel, selectedRow);
            SiteStage siteStage = sstm.getSiteStageAt(actualRowAt);
            // Reassigned only after updateSiteIpRanges saved the old site's text and before
            // setText below, so the name listener fired by setText acts on the new stage; writing
            // its own name back is accepted as a no-op.
            selectedSiteStage = siteStage;
            if (null != siteStage) {
                siteNameTextField.setEnabled(true);
                siteNameTextField.setText(siteStage.getName());
                siteNameTextField.setEnabled(siteStage.shouldAllowSiteAddEdit());

                StringBuilder sb = new StringBuilder();
                // Copies into a set and sorts so the area lists each range once, in the same order
                // updateSiteIpRanges later writes it.
                Set<IpAddressRange> allSiteIpRanges = new HashSet<IpAddressRange>(siteStage.getIpRanges());
                List<IpAddressRange> sorted = new ArrayList<IpAddressRange>(allSiteIpRanges);
                Collections.sort(sorted);
                for (IpAddressRange ipRange : sorted) {
                    sb.append(ipRange.format()).append("\n");
                }
                siteIpsTextArea.setText(sb.toString());
                // Stages tied to a group-level site stay read-only: both name and IP controls
                // follow shouldAllowSiteAddEdit.
                siteIpsTextArea.setEnabled(siteStage.shouldAllowSiteAddEdit());
                siteIpsTextArea.setEditable(siteStage.shouldAllowSiteAddEdit());

                // Shows only the first master controller the set yields; the set must be
                // non-empty, since iterator().next() throws NoSuchElementException on an empty
                // one.
                Set<DeviceSerial> mcSet = siteStage.getMasterControllers();
                DeviceSerial ds = mcSet.iterator().next();
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(ds);
                String name = deviceInfo.getHostName();
                // One-row read-only table; its Loopback IP cell is filled from the site id.
                TableModel mcTableModel = new DefaultTableModel(new String[] { "Hostname", "Loopback IP" }, 1) {

                    @Override
                    public boolean isCellEditable(int row, int col) {
                        return false;
                    }
                };
                mcTableModel.setValueAt(name, 0, 0);
                mcTableModel.setValueAt(siteStage.getSiteId().format(), 0, 1);
                mcTable.setModel(mcTableModel);

                Dimension d = mcTable.getPreferredSize();
                // Sizes the master controller scroll pane to two row heights, one for the data row
                // and one as room for the header.
                mcScrollPane.setPreferredSize(new Dimension(d.width, (mcTable.getRowHeight()) * 2));

                Map<DeviceSerial, BRStage> borderRouters = siteStage.getBorderRouters();
                // One border router row per WAN interface: two routers with 2 and 1 interfaces
                // give 3 rows, each repeating its router's hostname and loopback IP.
                int rowCount = 0;
                for (BRStage brStage : borderRouters.values()) {
                    rowCount += brStage.getWanInterfaceStages().size();
                }
                TableModel brTableModel = new DefaultTableModel(
                        new String[] { "Hostname", "Loopback IP", "WAN Interface", "Service Provider", "Input Capacity (Kbps)",
                                "Output Capacity (Kbps)" },
                        rowCount) {

                    @Override
                    public boolean isCellEditable(int row, int col) {
                        return false;
                    }
                };
                // i is the next free row; after the loops it equals rowCount, which sizes the
                // scroll pane below, so a site with no WAN interfaces gets zero height.
                int i = 0;
                for (BRStage brStage : borderRouters.values()) {
                    Set<WanInterfaceStage> wanInterfaceStages = brStage.getWanInterfaceStages();

                    for (WanInterfaceStage wanInterfaceStage : wanInterfaceStages) {
                        int col = 0;
                        Long inputCapacityToUse = wanInterfaceStage.getIngressCapacity();
                        Long outputCapacityToUse = wanInterfaceStage.getEgressCapacity();
                        String interfaceName = wanInterfaceStage.getInterfaceName();
                        String serviceProvider = wanInterfaceStage.getServiceProvider();
                        // The hostname lookup repeats for each interface of the same router.
                        DeviceInfo di = sdfConfigManager.getDeviceInfo(brStage.getDeviceSerial());
                        String brname = di.getHostName();
                        brTableModel.setValueAt(brname, i, col++);
                        brTableModel.setValueAt(brStage.getLoopbackIp().format(), i, col++);
                        brTableModel.setValueAt(interfaceName, i, col++);
                        brTableModel.setValueAt(serviceProvider, i, col++);
                        brTableModel.setValueAt(inputCapacityToUse, i, col++);
                        brTableModel.setValueAt(outputCapacityToUse, i, col++);
                        i++;
                    }
                }
                brTable.setModel(brTableModel);
                Dimension d1 = brTable.getPreferredSize();
                brScrollPane.setPreferredSize(new Dimension(d1.width, (brTable.getRowHeight()) * i));
            } else {
                siteNameTextField.setEnabled(false);
                siteNameTextField.setText("");
                siteIpsTextArea.setEnabled(false);
                siteIpsTextArea.setEditable(false);
                siteIpsTextArea.setText("");
                mcTable.setModel(new DefaultTableModel());
                brTable.setModel(new DefaultTableModel());
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Splits on newlines, commas and spaces, trims each token, and tries it first as an IPv4 then
     * as an IPv6 range. Tokens that fail both parsers are logged and skipped. Example: text a,b c
     * becomes tokens a, b and c; collecting into a set means tokens that parse to equal ranges
     * yield one entry.
     */
    private static Set<IpAddressRange> parseIpRangeFromString(String ipRangesString) {
        Set<IpAddressRange> ipRangeIds = new HashSet<IpAddressRange>();
        ipRangesString = ipRangesString.trim();
        if (!ipRangesString.isEmpty()) {
            // Treat commas as separators
            ipRangesString = ipRangesString.replaceAll(",", "\n");
            // Treat spaces as separators
            ipRangesString = ipRangesString.replaceAll(" ", "\n");
            String[] valueStrings = ipRangesString.split("\n");
            for (String valueString : valueStrings) {
                valueString = valueString.trim();
                if (!valueString.isEmpty()) {
                    try {
                        IpAddressRange range = IpUtils.parseIpv4AddressRangeStringToValue(valueString);
                        // The dash check runs after a successful parse, so a dashed range is
                        // rejected even though the parser accepts it.
                        if (valueString.contains("-")) {
                            LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                        } else {
                            ipRangeIds.add(range);
                        }
                    } catch (ParseException pe) {
                        try {
                            // Not IPv4, so the same token is retried as IPv6 under the same dash
                            // rule.
                            IpAddressRange range = IpUtils.parseIpv6AddressRangeStringToValue(valueString);
                            if (valueString.contains("-")) {
                                LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
                            } else {
                                ipRangeIds.add(range);
                            }
                        } catch (ParseException p) {
                            LOGGER.warn(valueString + " is not a valid IP mapping for site. Skipping.");
                        }
                    }
                }
            }
        }
        return ipRangeIds;
    }

    /**
     * Table model over its own copy of the stages; row indexes here are model rows, so callers
     * working from the view must convert first, as valueChanged does.
     */
    private class SiteStageTableModel extends DefaultStyleTableModel {

        private final List<SiteStage> siteStageTableList = new ArrayList<SiteStage>();

        public SiteStageTableModel(List<SiteStage> siteStageList, IpAddressProperties ipAddressProperties) {
            // Runs before the rows are added; the calls go through JIDE's static managers, so the
            // defaults and the Ipv4Address renderer apply to every JIDE table in the process, not
            // just this one.
            registerEditors(ipAddressProperties);
            if (null == siteStageList) {
                siteStageList = new ArrayList<SiteStage>();
            }
            siteStageTableList.addAll(siteStageList);
        }

        private void registerEditors(IpAddressProperties ipAddressProperties) {
            ObjectConverterManager.initDefaultConverter();
            CellEditorManager.initDefaultEditor();

            CellRendererManager.initDefaultRenderer();
            CellRendererManager.registerRenderer(Ipv4Address.class, new Ipv4AddressCellRenderer(ipAddressProperties));
        }

        @Override
        public int getColumnCount() {
            // Columns follow the enum declaration order: Note, Site Name, Loopback IP.
            return SiteStageTableColumn.values().length;
        }

        @Override
        public String getColumnName(int column) {
            SiteStageTableColumn aColumn = SiteStageTableColumn.getColumn(column);
            return aColumn.getDisplayName();
        }

        @Override
        public int getRowCount() {
            return siteStageTableList != null ? siteStageTableList.size() : 0;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int colIndex) {
            return false;
        }

        @Override
        public Object getValueAt(int rowIndex, int colIndex) {
            // getColumn throws ArrayIndexOutOfBoundsException for an index outside the three enum
            // constants.
            SiteStageTableColumn mc = SiteStageTableColumn.getColumn(colIndex);
            switch (mc) {
                case SITESTAGE_NOTE_COLUMN: {
                    String note = "";
                    // The first matching condition wins: GRP_SITE, then NEW, then UPDATES, then
                    // LO_IP_ONLY; a new stage tied to a group-level site therefore shows GRP_SITE,
                    // and a stage matching none shows an empty note.
                    SiteStage siteStage = siteStageTableList.get(rowIndex);
                    if (!siteStage.shouldAllowSiteAddEdit()) {
                        note = "GRP_SITE";
                    } else if (siteStage.isNewSiteStage()) {
                        note = "NEW";
                    } else if (siteStage.hasNewSiteIps()) {
                        note = "UPDATES";
                    } else if (!siteStage.hasFoundDestinationPrefixIps()) {
                        note = "LO_IP_ONLY";
                    }
                    return note;
                }
                case SITESTAGE_SITENAME_COLUMN:
                    // The list field is final and initialized, so the null check always passes and
                    // each case returns; the trailing row, column string is not reached for these
                    // three columns.
                    if (siteStageTableList != null) {
                        SiteStage siteStage = siteStageTableList.get(rowIndex);
                        return siteStage.getName();
                    }
                case SITESTAGE_LOOPBACKIP_COLUMN:
                    if (siteStageTableList != null) {
                        SiteStage siteStage = siteStageTableList.get(rowIndex);
                        return siteStage.getSiteId().format();
                    }
            }

            return rowIndex + ", " + colIndex;
        }

        /**
         * Indexes the model's list directly; an out-of-range row throws IndexOutOfBoundsException
         * rather than returning null.
         */
        public SiteStage getSiteStageAt(int rowIndex) {
            if (siteStageTableList != null) {
                SiteStage siteStage = siteStageTableList.get(rowIndex);
                return siteStage;
            } else {
                return null;
            }
        }

        /**
         * Returns the live list, not a copy; applySiteStages and the rename check read it.
         */
        public List<SiteStage> getSiteStageTableList() {
            return siteStageTableList;
        }

        protected final Color BACKGROUND1 = new Color(253, 253, 242);
        protected final Color BACKGROUND2 = new Color(255, 255, 255);

        /**
         * One CellStyle instance is reused and overwritten on each call, so a returned style holds
         * only until the next call.
         */
        private CellStyle cellStyle = new CellStyle();

        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // Alternate row backgrounds
            cellStyle.setForeground(Color.BLACK);
            // Even rows get the pale tint and odd rows white: row 0 is tinted, row 1 white, row 2
            // tinted again.
            cellStyle.setBackground((rowIndex % 2 == 0) ? BACKGROUND1 : BACKGROUND2);
            return cellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            // Turns on JIDE's per-cell styling so getCellStyleAt is consulted.
            return true;
        }
    }

    /**
     * The display label serves both as header text and as the lookup key passed to
     * JTable.getColumn in setSiteStages.
     */
    private enum SiteStageTableColumn implements Labeled {

        SITESTAGE_NOTE_COLUMN("Note"), SITESTAGE_SITENAME_COLUMN("Site Name"), SITESTAGE_LOOPBACKIP_COLUMN("Loopback IP");

        private String displayLabel;

        private SiteStageTableColumn(String displayLabel) {
            this.displayLabel = displayLabel;
        }

        @Override
        public String getDisplayName() {
            return displayLabel;
        }

        /**
         * Maps a model column index to its enum constant by ordinal.
         */
        public static SiteStageTableColumn getColumn(int index) {
            return values()[index];
        }
    }
}
