/*
 * Edits the class policies of the PfRv3 wizard in a split pane. The left side lists class
 * policies. The right side edits the DSCP match statements and the path preferences of the
 * selected class. Selecting a class reloads the match table, turns the DSCP inputs on or off, and
 * loads that class's path preferences. Any change to the DSCP selection, the match selection or a
 * match row re-runs one check. That check enables Add and Replace only when the chosen DSCP value
 * is unused by every class. Path preference edits come back through update() and are written
 * straight into the selected ClassPolicy.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.jidesoft.swing.JideSplitPane;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.DscpRenderer;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import net.miginfocom.swing.MigLayout;

public class ConfigurationPolicyPanel extends JPanel implements ModelSubscriber {
    private final ClientServices services;

    private ClassPolicyPanel classPolicyPanel;
    private PathPreferencePanel pathPreferencePanel;
    private SelectedMatchesPanel listedMatchesPanel;
    private JList<Dscp> dscpValueList;
    private JButton btnAddMatch;
    private JButton btnReplaceMatch;
    /**
     * Offers the single entry "DSCP" and is enabled only while a class policy is selected.
     */
    private JComboBox<String> cbMatchType;

    public ConfigurationPolicyPanel(ClientServices services) {
        this.services = services;

        setLayout(new MigLayout("", "[grow]", "[grow]"));

        final JideSplitPane splitPane = new JideSplitPane();
        splitPane.setShowGripper(true);
        splitPane.setInitiallyEven(true);
        add(splitPane, "cell 0 0,grow");

        classPolicyPanel = new ClassPolicyPanel(this.services);
        splitPane.add(classPolicyPanel);

        final JPanel matchAndPreferencePanel = new JPanel();
        splitPane.add(matchAndPreferencePanel);
        matchAndPreferencePanel.setLayout(new MigLayout("", "[][grow]", "[grow][][]"));

        final JPanel panelCreateEditMatch = new JPanel();
        matchAndPreferencePanel.add(panelCreateEditMatch, "cell 0 0,grow");
        panelCreateEditMatch.setLayout(new MigLayout("", "[][]", "[][][grow][][]"));

        final JLabel lblCreateAndEdit = new JLabel("Create and Edit Match Statements");
        panelCreateEditMatch.add(lblCreateAndEdit, "cell 0 0 2 1,alignx left,aligny top");

        final JLabel lblMatchType = new JLabel("Match type:");
        panelCreateEditMatch.add(lblMatchType, "cell 0 1,alignx right,aligny center");

        cbMatchType = new JComboBox<String>();
        cbMatchType.setModel(new DefaultComboBoxModel<String>(new String[]{"DSCP"}));
        panelCreateEditMatch.add(cbMatchType, "cell 1 1,growx,aligny top");

        final JLabel lblValue = new JLabel("Value:");
        panelCreateEditMatch.add(lblValue, "cell 0 2,alignx right,aligny top");

        // Built before the buttons exist, but nothing reads the buttons until the listeners and
        // updateAddReplaceButtons run below.
        dscpValueList = createDscpValuesList();

        final JScrollPane dscpScrollPane = new JScrollPane(dscpValueList);
        panelCreateEditMatch.add(dscpScrollPane, "cell 1 2,grow");

        btnAddMatch = new JButton("Add Match");
        panelCreateEditMatch.add(btnAddMatch, "cell 1 3,growx");

        btnReplaceMatch = new JButton("Replace Match");
        panelCreateEditMatch.add(btnReplaceMatch, "cell 1 4,growx");

        listedMatchesPanel = new SelectedMatchesPanel();
        matchAndPreferencePanel.add(listedMatchesPanel, "cell 1 0,grow");

        pathPreferencePanel = new PathPreferencePanel();
        // Subscribing here is what routes PathPreferenceChangeEvent into update(), the only path
        // by which preference edits reach the selected class.
        pathPreferencePanel.addSubscriber(this);
        matchAndPreferencePanel.add(pathPreferencePanel, "cell 0 1 2 1,grow");

        // Both calls run before any listener below is attached, so the starting state is set
        // directly rather than by events fired during construction.
        updateAddReplaceButtons();
        refreshCurrentUiBasedOnClass();

        classPolicyPanel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                refreshCurrentUiBasedOnClass();
            }
        });

        listedMatchesPanel.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateAddReplaceButtons();
            }
        });

        listedMatchesPanel.addTableModelListener(new TableModelListener() {
            @Override
            public void tableChanged(TableModelEvent e) {
                // Only UPDATE events re-check the buttons; inserted or deleted rows do not trigger
                // the check from this listener.
                if (e.getType() == TableModelEvent.UPDATE) {
                    updateAddReplaceButtons();
                }
            }
        });

        dscpValueList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateAddReplaceButtons();
            }
        });

        btnAddMatch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The button is enabled only when a DSCP value is selected and unused, so the
                // value read here is the one the check approved.
                Dscp selectedDscp = dscpValueList.getSelectedValue();
                listedMatchesPanel.createNewMatchFromDscpValue(selectedDscp);
                // Moves the selection to the newly appended row.
                listedMatchesPanel.selectLastMatch();
            }
        });

        btnReplaceMatch.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Dscp newDscpValue = dscpValueList.getSelectedValue();
                // Changes the DSCP value of the selected match row rather than adding a row.
                listedMatchesPanel.updateSelectedMatchDscpValue(newDscpValue);
            }
        });
    }

    /**
     * Fills the list with every Dscp constant in the order Dscp.values() returns them. It allows a
     * single selection and draws each entry with DscpRenderer.
     */
    private JList<Dscp> createDscpValuesList() {
        DefaultListModel<Dscp> defaultListModel = new DefaultListModel<>();
        for (Dscp dscp : Dscp.values()) {
            defaultListModel.addElement(dscp);
        }
        JList<Dscp> dscpValueList = new JList<>(defaultListModel);
        dscpValueList.setBorder(new EmptyBorder(2, 2, 2, 2));
        dscpValueList.setCellRenderer(new DscpRenderer());
        dscpValueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        return dscpValueList;
    }

    public void setAvailablePathPreferences(List<String> pathPreferences) {
        pathPreferencePanel.setAllServiceProviders(pathPreferences);
    }

    public List<String> getPathPreferences() {
        return pathPreferencePanel.getOrderedPathPreferences();
    }

    /**
     * Both buttons start disabled and are re-enabled only when a DSCP value is selected and no
     * match in any class uses it. For example, if class A already matches the selected value, both
     * stay disabled, even while class B is the selected class.
     */
    private void updateAddReplaceButtons() {
        // If none of the DSCP values are selected, disable the buttons.
        int dscpIndex = dscpValueList.getSelectedIndex();
        boolean dscpValueSelected = dscpIndex != -1;

        btnAddMatch.setEnabled(false);
        btnReplaceMatch.setEnabled(false);

        if (dscpValueSelected) {
            // If the DSCP value is already used by any class, keep the buttons disabled. Otherwise,
            // enable the buttons.
            Dscp selectedDscp = dscpValueList.getSelectedValue();

            List<ClassPolicy> classPolicies = classPolicyPanel.getClassPolicies();
            boolean dscpValueExists = false;
            for (ClassPolicy classPolicy : classPolicies) {
                for (PolicyMatch policyMatch : classPolicy.getMatches()) {
                    if (policyMatch.getDscpValue().equals(selectedDscp)) {
                        dscpValueExists = true;
                        // Leaves the inner loop, and the check below leaves the outer loop, on the
                        // first match found.
                        break;
                    }
                }
                if (dscpValueExists) {
                    break;
                }
            }

            btnAddMatch.setEnabled(!dscpValueExists);
            btnReplaceMatch.setEnabled(!dscpValueExists);
        }
    }

    /**
     * With a class selected, it loads that class's matches and path preferences and enables the
     * inputs. With none selected, it disables the inputs and shows an empty match table.
     */
    private void refreshCurrentUiBasedOnClass() {
        ClassPolicy selectedValue = classPolicyPanel.getSelectedClassPolicy();
        if (selectedValue != null) {
            // If a class is selected, refresh each panel and enable interactions
            listedMatchesPanel.clearMatchSelection();
            listedMatchesPanel.setMatches(selectedValue.getMatches());
            listedMatchesPanel.selectLastMatch();
            cbMatchType.setEnabled(true);
            dscpValueList.setEnabled(true);
            pathPreferencePanel.setEnableUse(true);
            pathPreferencePanel.setPathPreferences(selectedValue.getPathPreferences());
        } else {
            // Otherwise, disable interaction and default to a reasonable display
            cbMatchType.setEnabled(false);
            dscpValueList.setEnabled(false);
            // Clearing the selection fires the DSCP list listener when something was selected,
            // which leaves both buttons disabled.
            dscpValueList.clearSelection();
            // An empty Vector leaves the match table with no rows.
            listedMatchesPanel.setMatches(new Vector<PolicyMatch>());
            pathPreferencePanel.setEnableUse(false);
        }
    }

    public void setClassPolicies(Collection<ClassPolicy> classPolicies) {
        // A null argument is ignored, leaving the current policies and display unchanged.
        if (classPolicies != null) {
            classPolicyPanel.setClassPolicies(classPolicies);

            // Re-syncs the right side, because the selected class may differ after the list is
            // replaced.
            refreshCurrentUiBasedOnClass();
        }
    }

    public List<ClassPolicy> getClassPolicies() {
        return classPolicyPanel.getClassPolicies();
    }

    /**
     * This is a separate collection from the displayed policies, passed through to the class
     * policy panel.
     */
    public void setClassPoliciesToSave(Collection<ClassPolicy> classPolicies) {
        classPolicyPanel.setClassPoliciesToSave(classPolicies);
    }

    public List<ClassPolicy> getClassPoliciesToSave() {
        return classPolicyPanel.getClassPoliciesToSave();
    }

    @Override
    public void update(ModelEvent event) {
        // Other event types from the path preference panel are ignored.
        if (event instanceof PathPreferencePanel.PathPreferenceChangeEvent) {
            // When the path preferences change, the selected class policy is updated.
            ClassPolicy selectedValue = classPolicyPanel.getSelectedClassPolicy();
            if (selectedValue != null) {
                // The ordered list is copied into the selected ClassPolicy; with no class
                // selected, the change is not recorded anywhere.
                selectedValue.setPathPreferences(pathPreferencePanel.getOrderedPathPreferences());
            }
        }
    }
}
