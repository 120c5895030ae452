/*
 * Builds a wizard page where the user picks which IP SLA test types to run, how many of each to
 * run per device, and settings for each type: video profile, DSCP, destination and name server. It
 * also holds one shared port range and, for real-time tests, a VRF. Each time the page opens,
 * initSettings clears and rebuilds every control from the wizard model and registers this page as
 * a listener, so any checkbox or validity change re-runs setupWizardButtons, which enables NEXT or
 * FINISH only while areSettingsValid holds. When the page closes, removeUiControlListeners
 * detaches those listeners and updateModel writes the checked tests back into the model.
 * testTypeControls and genericFieldMap carry the controls between these steps and are keyed by
 * test type.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestGenericTestField;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestParsers;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestUiUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.LabeledListCellRenderer;
import com.melritix.lanet.client.ui.ipsla.system.test.ParsedValue;
import com.melritix.lanet.client.ui.ipsla.system.test.UnsignedShortRangeParser;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidStateChangeListener;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidatingTextField;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidatingValueRangePanel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DhcpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DnsIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FtpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IcmpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestType;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaSystemTestSlaTestSelectPage extends AbstractWizardPage implements ValidStateChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Destination address written into the tests whose destination is not entered on this page:
     * jitter, video, and echo outside the APPLICATIONS system test type.
     */
    private static final String PLACEHOLDER_IP = "255.255.255.255";

    /**
     * Single panel returned by createWizardContent; initSettings empties and refills it on every
     * page open, so the same instance always shows the current controls.
     */
    private final JPanel mainPanel = new JPanel(new GridBagLayout());

    /**
     * Per test type, the checkbox that enables it and the field holding its instance count. A
     * LinkedHashMap keeps the order of getSupportedTestTypes, so areSettingsValid and updateModel
     * visit types in the order they are shown.
     */
    private final Map<IpSla.Type, Pair<JCheckBox, ValidatingTextField<Integer>>> testTypeControls = new LinkedHashMap<IpSla.Type, Pair<JCheckBox, ValidatingTextField<Integer>>>();
    /**
     * One group for the three video profile buttons, so selecting one deselects the others. The
     * buttons and the group are fields, not rebuilt in initSettings, so they keep their selection
     * across page openings.
     */
    private final ButtonGroup videoButtonGroup = new ButtonGroup();
    private final JRadioButton telepresenceRadioButton = new JRadioButton(IpSla.VideoProfile.TELEPRESENCE.getDisplayName());
    private final JRadioButton iptvRadioButton = new JRadioButton(IpSla.VideoProfile.IPTV.getDisplayName());
    private final JRadioButton ipvscRadioButton = new JRadioButton(IpSla.VideoProfile.IPVSC.getDisplayName());

    /**
     * Shared minimum/maximum port entry. Its regex accepts at most five digits per keystroke, and
     * the parser decides whether the range is valid. initSettings fills it from the model, and
     * updateModel hands its range to every checked port-using test.
     */
    private final ValidatingValueRangePanel<UnsignedShortRange> portRangePanel = new ValidatingValueRangePanel<UnsignedShortRange>("([0-9]{0,5})", new UnsignedShortRangeParser(false), 5, "Minimum Port:", "Maximum Port:");

    /**
     * VRF entry, shown and read only for the REALTIME system test type; its text is reloaded from
     * the model in initSettings.
     */
    private final JTextField vrfStringTextField = new JTextField();

    /**
     * Per test type, the extra inputs that must be valid when that type is checked, keyed by the
     * generic field they fill. initSettings creates an entry, possibly empty, for every supported
     * type, so lookups in areSettingsValid and updateModel find a map for each checked type.
     */
    private final Map<IpSla.Type, Map<IpSlaSystemTestGenericTestField, ParsedValue<?>>> genericFieldMap = new HashMap<IpSla.Type, Map<IpSlaSystemTestGenericTestField, ParsedValue<?>>>();

    private final IpSlaSystemTestWizardModel model;

    public IpSlaSystemTestSlaTestSelectPage(String title, String description, IpSlaSystemTestWizardModel model) {
        super(title, description);

        ValidationUtils.checkNull(model);
        this.model = model;

        // Putting the radio buttons in one ButtonGroup means the video ParsedValue below can test
        // validity by asking the group whether any selection exists.
        this.videoButtonGroup.add(telepresenceRadioButton);
        this.videoButtonGroup.add(iptvRadioButton);
        this.videoButtonGroup.add(ipvscRadioButton);

        // Only the port fields need this here because they are created once; the per-test fields
        // get the same setup as initSettings creates them.
        SdfUiUtils.setupAutoTextSelection(portRangePanel.getMinTextField());
        SdfUiUtils.setupAutoTextSelection(portRangePanel.getMaxTextField());

        this.mainPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        // add a page listener
        addPageListener(new PageListener() {
            public void pageEventFired(PageEvent pe) {
                switch (pe.getID()) {
                case 3199: // page opened
                    initSettings();
                    break;

                // Listeners are detached before the model is written, so the controls built for
                // this opening stop calling back into the page; the next opening builds fresh
                // controls and registers again.
                case 3200: // page closing
                    removeUiControlListeners();
                    updateModel();
                    break;
                }
            }
        });
    }

    /**
     * Undoes the listener registrations made by initSettings. Without this, the port panel, which
     * outlives each rebuild, would collect another registration of this page on every opening, and
     * the discarded controls would keep calling back into the page.
     */
    private void removeUiControlListeners() {
        // remove listeners on controls
        for (Map.Entry<IpSla.Type, Pair<JCheckBox, ValidatingTextField<Integer>>> entry : testTypeControls.entrySet()) {
            Pair<JCheckBox, ValidatingTextField<Integer>> pair = entry.getValue();

            // remove item listeners
            for (ItemListener listener : ((DefaultButtonModel) pair.getFirst().getModel()).getItemListeners()) {
                pair.getFirst().getModel().removeItemListener(listener);
            }

            // remove action listeners
            if (entry.getKey() == IpSla.Type.VIDEO) {
                for (ActionListener listener : ((DefaultButtonModel) pair.getFirst().getModel()).getActionListeners()) {
                    pair.getFirst().getModel().removeActionListener(listener);
                }
            }

            pair.getSecond().removeValidStateChangeListener(this);
        }

        // remove valid-state-change listeners managed by this page
        for (Map<IpSlaSystemTestGenericTestField, ParsedValue<?>> entry : this.genericFieldMap.values()) {
            for (ParsedValue<?> value : entry.values()) {
                if (value instanceof ValidatingTextField) {
                    ValidatingTextField<?> validatingTextField = (ValidatingTextField<?>) value;
                    validatingTextField.removeValidStateChangeListener(this);
                }
            }
        }

        portRangePanel.removeValidStateChangeListener(this);
    }

    /**
     * Rebuilds the whole page from the model, one block of rows per supported test type. i is the
     * running GridBag row: each type takes one row for checkbox, label and count, then zero or
     * more rows for its extra inputs. The port range, the VRF row and a filler follow. The maps
     * are cleared first so nothing from a previous opening is validated or saved.
     */
    private void initSettings() {
        mainPanel.removeAll();
        this.testTypeControls.clear();
        this.genericFieldMap.clear();

        int i = 0; // row index

        IpSlaSystemTestType systemTestType = this.model.getType();
        for (IpSla.Type testType : systemTestType.getSupportedTestTypes()) {
            // Because genericFieldMap was just cleared, this always creates the map; the entry
            // must exist even for types with no extra inputs, since areSettingsValid iterates it
            // for every checked type.
            Map<IpSlaSystemTestGenericTestField, ParsedValue<?>> typeGenericUiFields = this.genericFieldMap.get(testType);
            if (typeGenericUiFields == null) {
                typeGenericUiFields = new HashMap<IpSlaSystemTestGenericTestField, ParsedValue<?>>();
                this.genericFieldMap.put(testType, typeGenericUiFields);
            }

            // The asterisk marks port-using tests and matches the footnote in the port header
            // label added after the loop.
            JCheckBox testTypeCheckBox = new JCheckBox(testType.getDisplayName() + (IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(testType) ? "*" : ""));
            // The first checkbox built, i.e. the first supported type, receives the default focus.
            if (i == 0) {
                setDefaultFocusComponent(testTypeCheckBox);
            }
            JLabel numberOfTestsLabel = new JLabel("# of Tests Per Device:");

            // The regex lets the user type up to five digits, while UNSIGNED_SHORT_PARSER_NO_ZERO
            // decides validity. The field reports validity changes to this page, which updates the
            // wizard buttons.
            final ValidatingTextField<Integer> testInstancesField = new ValidatingTextField<Integer>("([0-9]{0,5})", IpSlaSystemTestParsers.UNSIGNED_SHORT_PARSER_NO_ZERO, ValidatingTextField.FeedbackType.BOX_OUTLINE);
            testInstancesField.setColumns(4);
            // Fixing the minimum at the preferred size keeps GridBagLayout from shrinking the
            // four-column field when the panel is narrow.
            testInstancesField.setMinimumSize(testInstancesField.getPreferredSize());
            testInstancesField.addValidStateChangeListener(this);

            testTypeControls.put(testType, ImmutablePair.makePair(testTypeCheckBox, testInstancesField));
            SdfUiUtils.setupAutoTextSelection(testInstancesField);

            // video profile selection
            if (testType == IpSla.Type.VIDEO) {
                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, this.telepresenceRadioButton);
                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, this.iptvRadioButton);
                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, this.ipvscRadioButton);

                // Exposes the shared radio buttons as a single value: valid while the group has
                // any selection, parsed to the profile of the selected button, or null if none is
                // selected.
                typeGenericUiFields.put(IpSlaSystemTestGenericTestField.VIDEO_PROFILE, new ParsedValue<IpSla.VideoProfile>() {
                    @Override
                    public boolean isValidValue() {
                        return videoButtonGroup.getSelection() != null;
                    }

                    @Override
                    public IpSla.VideoProfile getParsedValue() {
                        if (telepresenceRadioButton.isSelected()) {
                            return IpSla.VideoProfile.TELEPRESENCE;
                        } else if (iptvRadioButton.isSelected()) {
                            return IpSla.VideoProfile.IPTV;
                        } else if (ipvscRadioButton.isSelected()) {
                            return IpSla.VideoProfile.IPVSC;
                        }

                        return null;
                    }
                });
            }

            IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, numberOfTestsLabel);
            IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, testInstancesField);

            // add an item listener to initialize the field value
            testTypeCheckBox.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        boolean alreadySelectedInModel = model.getEnabledTestTypesSet().contains(testType);
                        if (!alreadySelectedInModel) {
                            if (testType == IpSla.Type.VIDEO) {
                                telepresenceRadioButton.setSelected(true);
                            }
                            testInstancesField.setText("1");
                        }
                    }
                    setupWizardButtons();
                }
            });

            // initialize the panel values (if selected)
            IpSlaSystemTestGenericTest genericTest = null;
            // Stored settings are read only for types in the enabled set. Settings kept in
            // getGenericTestSettings for a type that is not enabled are ignored, and the controls
            // start blank.
            if (this.model.getEnabledTestTypesSet().contains(testType)) {
                genericTest = this.model.getGenericTestSettings().get(testType);
            }

            // initialize the port range values (if enabled for any test instance)
            if (IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(testType)) {
                UnsignedShortRange portRange = getModelPortRange();
                this.portRangePanel.getMinTextField().setText(String.valueOf(portRange.getStart()));
                this.portRangePanel.getMaxTextField().setText(String.valueOf(portRange.getEnd()));
            }

            JLabel dscpLabel = null;
            // This runs after the item listener is attached, so it fires the listener. When
            // genericTest is non-null the type is already enabled in the model, so no defaults are
            // seeded; the count is then set from the model further down.
            testTypeCheckBox.setSelected(genericTest != null); // initialize checkbox value
            switch (testType) {
            case VIDEO:
                IpSla.VideoProfile videoProfile;
                videoProfile = videoProfile = IpSla.VideoProfile.TELEPRESENCE;

                VideoIpSla genericVideoSettings = null;
                // The stored traffic profile is a CLI string. A value getEnumFromCliString does
                // not recognise falls back to TELEPRESENCE, as does a missing test or missing
                // settings.
                if (genericTest != null && (genericVideoSettings = (VideoIpSla) genericTest.getGenericSettings()) != null) {
                    videoProfile = IpSla.VideoProfile.getEnumFromCliString(genericVideoSettings.getTrafficProfile());
                    if (videoProfile == null) {
                        videoProfile = IpSla.VideoProfile.TELEPRESENCE;
                    }
                }

                switch (videoProfile) {
                case IPTV:
                    this.iptvRadioButton.setSelected(true);
                    break;
                case IPVSC:
                    this.ipvscRadioButton.setSelected(true);
                    break;
                case TELEPRESENCE:
                default:
                    this.telepresenceRadioButton.setSelected(true);
                    break;
                }

                break;
            case JITTER:
                JitterIpSla genericJitterSettings = null;
                if (genericTest != null) {
                    genericJitterSettings = (JitterIpSla) genericTest.getGenericSettings();
                }

                // Default DSCP is the first entry of Dscp.values(), which is also what the combo
                // box preselects.
                Dscp dscp = Dscp.values().get(0);

                if (genericJitterSettings != null) {
                    Integer tos = genericJitterSettings.getTos();
                    if (tos != null) {
                        // grab the top 6 bits
                        int dscpValue = tos >> 2;
                        dscp = Dscp.values().get(dscpValue);
                    }
                }

                TosDscpComboBox dscpComboBox = new TosDscpComboBox();
                dscpComboBox.setSelectedItem(dscp);
                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, dscpComboBox);

                dscpLabel = new JLabel("DSCP:");
                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, dscpLabel);

                // The combo box itself is the ParsedValue for TOS; updateModel reads the
                // TOS-shifted value from it.
                typeGenericUiFields.put(IpSlaSystemTestGenericTestField.TOS, dscpComboBox);
                break;
            case DHCP:
            case DNS:
            case ECHO:
            case FTP:
            case HTTP:
                // Real-time echo gets no DESTINATION_STRING entry. The layout switch below and
                // updateModel read that entry for echo only under APPLICATIONS, so nothing looks
                // it up.
                if (IpSlaSystemTestType.REALTIME == systemTestType && testType == IpSla.Type.ECHO) {
                    break; // no destination field for a real time echo test
                }

                String destinationString = "";
                if (genericTest != null && genericTest.getGenericSettings() != null) {
                    destinationString = genericTest.getGenericSettings().getDestAddress();
                }

                if (testType == IpSla.Type.FTP && destinationString.startsWith("ftp://")
                        || testType == IpSla.Type.HTTP && destinationString.startsWith("http://")) {
                    int pos = destinationString.indexOf("//");
                    destinationString = destinationString.substring(pos + 2);
                }

                // The ".*" regex accepts any typing; NON_EMPTY_STRING_PARSER is what makes an
                // empty destination invalid while the test is checked.
                final ValidatingTextField<String> destinationStringTextField = new ValidatingTextField<String>(".*", IpSlaSystemTestParsers.NON_EMPTY_STRING_PARSER, ValidatingTextField.FeedbackType.BOX_OUTLINE);
                destinationStringTextField.setColumns(30);
                destinationStringTextField.addValidStateChangeListener(this);
                destinationStringTextField.setText(destinationString);
                SdfUiUtils.setupAutoTextSelection(destinationStringTextField);

                IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, destinationStringTextField);
                typeGenericUiFields.put(IpSlaSystemTestGenericTestField.DESTINATION_STRING, destinationStringTextField);

                // DNS needs a second required input; the stored name server is read through a cast
                // to DnsIpSla and shown the same way as the destination.
                if (testType == IpSla.Type.DNS) {
                    String nameServerString = "";
                    if (genericTest != null && genericTest.getGenericSettings() != null) {
                        nameServerString = ((DnsIpSla) genericTest.getGenericSettings()).getNameServerAddress();
                    }

                    ValidatingTextField<String> nameServerTextField = new ValidatingTextField<String>(".*", IpSlaSystemTestParsers.NON_EMPTY_STRING_PARSER, ValidatingTextField.FeedbackType.BOX_OUTLINE);
                    nameServerTextField.setColumns(30);
                    nameServerTextField.addValidStateChangeListener(this);
                    nameServerTextField.setText(nameServerString);
                    SdfUiUtils.setupAutoTextSelection(nameServerTextField);

                    IpSlaSystemTestUiUtils.attachSelectedState(testTypeCheckBox, nameServerTextField);
                    typeGenericUiFields.put(IpSlaSystemTestGenericTestField.NAME_SERVER_STRING, nameServerTextField);
                }

                break;
            }

            // Overwrites any "1" seeded by the item listener during setSelected, so an enabled
            // test shows its stored instance count and a disabled one shows 1.
            testInstancesField.setText(genericTest != null ? String.valueOf(genericTest.getInstances()) : "1");

            // Columns 0 to 2 hold checkbox, label and count. Only the first row has no top inset,
            // so test blocks are spaced 8 pixels apart.
            GridBagConstraints checkBoxConstraints = new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(i == 0 ? 0 : 8, 0, 0, 0), 0, 0);
            mainPanel.add(testTypeCheckBox, checkBoxConstraints);

            GridBagConstraints numberOfTestsConstraints = new GridBagConstraints(1, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(i == 0 ? 0 : 8, 16, 0, 0), 0, 0);
            mainPanel.add(numberOfTestsLabel, numberOfTestsConstraints);

            // This cell alone has a horizontal weight, so extra width goes to the right of the
            // count field and the first two columns stay packed at the left.
            GridBagConstraints testInstancesFieldConstraints = new GridBagConstraints(2, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(i == 0 ? 0 : 8, 4, 0, 0), 0, 0);
            mainPanel.add(testInstancesField, testInstancesFieldConstraints);

            i++;

            // Second switch for layout only: it places the extra inputs built above on the rows
            // below the checkbox row, indented, spanning all three columns, and advances i for
            // each row used.
            switch (testType) {
            case VIDEO:
                GridBagConstraints telepresenceConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 20, 0, 0), 0, 0);
                mainPanel.add(telepresenceRadioButton, telepresenceConstraints);
                i++;

                GridBagConstraints iptvConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0);
                mainPanel.add(iptvRadioButton, iptvConstraints);
                i++;

                GridBagConstraints ipvscConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0);
                mainPanel.add(ipvscRadioButton, ipvscConstraints);
                i++;

                break;
            case JITTER:
                JPanel dscpPanel = new JPanel(new GridBagLayout());

                GridBagConstraints dscpLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                dscpPanel.add(dscpLabel, dscpLabelConstraints);

                GridBagConstraints dscpComboConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 4, 0, 0), 0, 0);

                // Fetched from the map because the combo box was created in the earlier switch,
                // where dscpLabel was also assigned; both exist here since the JITTER case there
                // always runs.
                TosDscpComboBox dscpComboBox = (TosDscpComboBox) typeGenericUiFields.get(IpSlaSystemTestGenericTestField.TOS);
                dscpPanel.add(dscpComboBox, dscpComboConstraints);

                GridBagConstraints dscpPanelConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 20, 0, 0), 0, 0);
                mainPanel.add(dscpPanel, dscpPanelConstraints);

                i++;

                break;
            case DHCP:
            case DNS:
            case ECHO:
                // The destination row is shown only for the APPLICATIONS type. For other types a
                // DHCP or DNS destination field is still created and validated but not placed on
                // the panel, and the row index advances either way.
                if (IpSlaSystemTestType.APPLICATIONS == systemTestType) {
                    JPanel destinationPanel = new JPanel(new GridBagLayout());

                    JLabel destinationLabel = new JLabel("Destination IP or Host Name:");
                    GridBagConstraints destinationLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                    destinationPanel.add(destinationLabel, destinationLabelConstraints);

                    GridBagConstraints destinationTextFieldConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 0, 0), 0, 0);
                    @SuppressWarnings("unchecked") final ValidatingTextField<String> destinationStringTextField = (ValidatingTextField<String>) typeGenericUiFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);
                    destinationPanel.add(destinationStringTextField, destinationTextFieldConstraints);

                    GridBagConstraints destinationPanelConstraints = new GridBagConstraints(0, i, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 32, 0, 16), 0, 0);
                    mainPanel.add(destinationPanel, destinationPanelConstraints);

                }
                i++;

                if (testType == IpSla.Type.DNS) {
                    JPanel nameServerPanel = new JPanel(new GridBagLayout());

                    JLabel nameServerLabel = new JLabel("Name Server IP or Host Name:");
                    GridBagConstraints nameServerLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                    nameServerPanel.add(nameServerLabel, nameServerLabelConstraints);

                    @SuppressWarnings("unchecked") ValidatingTextField<String> nameServerTextField = (ValidatingTextField<String>) typeGenericUiFields.get(IpSlaSystemTestGenericTestField.NAME_SERVER_STRING);
                    GridBagConstraints nameServerTextFieldConstraints = new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 0, 0), 0, 0);
                    nameServerPanel.add(nameServerTextField, nameServerTextFieldConstraints);

                    GridBagConstraints nameServerPanelConstraints = new GridBagConstraints(0, i, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 32, 0, 16), 0, 0);
                    mainPanel.add(nameServerPanel, nameServerPanelConstraints);

                    i++;
                }
                break;
            case FTP:
                // FTP and HTTP destinations are entered without their scheme. The prefix label
                // shows it, and updateModel adds it back when building the end point.
                JPanel destinationPanel = new JPanel(new GridBagLayout());

                JLabel destinationLabel = new JLabel("Destination URL:");
                GridBagConstraints destinationLabelConstraints = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                destinationPanel.add(destinationLabel, destinationLabelConstraints);

                JLabel destinationPrefix = new JLabel("ftp://");
                GridBagConstraints destinationPrefixConstraints = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0);
                destinationPanel.add(destinationPrefix, destinationPrefixConstraints);

                GridBagConstraints destinationTextFieldConstraints = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 0), 0, 0);
                @SuppressWarnings("unchecked") final ValidatingTextField<String> destinationStringTextField = (ValidatingTextField<String>) typeGenericUiFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);
                destinationPanel.add(destinationStringTextField, destinationTextFieldConstraints);

                JLabel exampleText = new JLabel("e.g., <server>/< file>");
                GridBagConstraints exampleTextConstraints = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0);
                destinationPanel.add(exampleText, exampleTextConstraints);

                GridBagConstraints destinationPanelConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 32, 0, 16), 0, 0);
                mainPanel.add(destinationPanel, destinationPanelConstraints);

                i++;
                break;
            case HTTP:
                destinationPanel = new JPanel(new GridBagLayout());

                destinationLabel = new JLabel("Destination URL:");
                destinationLabelConstraints = new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
                destinationPanel.add(destinationLabel, destinationLabelConstraints);

                destinationPrefix = new JLabel("http://");
                destinationPrefixConstraints = new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 0, 0, 0), 0, 0);
                destinationPanel.add(destinationPrefix, destinationPrefixConstraints);

                destinationTextFieldConstraints = new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 0), 0, 0);
                @SuppressWarnings("unchecked") final ValidatingTextField<String> destinationStringTextField2 = (ValidatingTextField<String>) typeGenericUiFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);
                destinationPanel.add(destinationStringTextField2, destinationTextFieldConstraints);

                exampleText = new JLabel("e.g., <server>/< file>");
                exampleTextConstraints = new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 4, 0, 0), 0, 0);
                destinationPanel.add(exampleText, exampleTextConstraints);

                destinationPanelConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 32, 0, 16), 0, 0);
                mainPanel.add(destinationPanel, destinationPanelConstraints);

                i++;
                break;
            default:
                break;
            }
        }

        // set up the port-range panel at the end if it is required
        if (this.containsIpSlaTestsWithPorts()) {
            this.portRangePanel.addValidStateChangeListener(this);

            JLabel portHeaderLabel = new JLabel("* Port values will be chosen from within the following range:");
            GridBagConstraints portHeaderLabelConstraints = new GridBagConstraints(0, i, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 8, 0), 0, 0);
            mainPanel.add(portHeaderLabel, portHeaderLabelConstraints);

            i++;

            GridBagConstraints constraints = new GridBagConstraints(0, i, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 16, 0, 0), 0, 0);
            mainPanel.add(this.portRangePanel, constraints);

            i++;
        }

        // set up the VRF field at the end for a real time test
        if (IpSlaSystemTestType.REALTIME == systemTestType) {
            this.vrfStringTextField.setColumns(30);
            String vrf = this.model.getGenericVrf();
            if (vrf == null) {
                vrf = "";
            }
            this.vrfStringTextField.setText(vrf);

            JPanel vrfPanel = new JPanel(new GridBagLayout());

            JLabel vrfLabel = new JLabel("Enter optional VRF for monitoring within MPLS VPNs:");
            GridBagConstraints vrfLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
            vrfPanel.add(vrfLabel, vrfLabelConstraints);

            GridBagConstraints vrfTextFieldConstraints = new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 0, 0), 0, 0);
            vrfPanel.add(vrfStringTextField, vrfTextFieldConstraints);

            GridBagConstraints vrfPanelConstraints = new GridBagConstraints(0, i, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 8, 0), 0, 0);
            mainPanel.add(vrfPanel, vrfPanelConstraints);

            i++;
        }

        // add a filler panel
        JPanel emptyPanel = new JPanel();
        GridBagConstraints emptyPanelConstraints = new GridBagConstraints(0, i, 3, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(emptyPanel, emptyPanelConstraints);

        mainPanel.validate();
        // Buttons are evaluated once the rebuilt controls hold their model values, since the
        // per-field listeners fire only on later changes.
        setupWizardButtons();
    }

    /**
     * Picks the port range of the first enabled port-using test, in the order VIDEO, JITTER,
     * UDP_ECHO. If none is enabled it uses the resource default bounds, so the panel always gets a
     * range.
     */
    private UnsignedShortRange getModelPortRange() {
        // get from video
        if (this.model.getEnabledTestTypesSet().contains(IpSla.Type.VIDEO)) {
            return this.model.getGenericTestSettings().get(IpSla.Type.VIDEO).getAvailablePortRange();
        }

        // get from jitter
        if (this.model.getEnabledTestTypesSet().contains(IpSla.Type.JITTER)) {
            return this.model.getGenericTestSettings().get(IpSla.Type.JITTER).getAvailablePortRange();
        }

        // get from UDP echo
        if (this.model.getEnabledTestTypesSet().contains(IpSla.Type.UDP_ECHO)) {
            return this.model.getGenericTestSettings().get(IpSla.Type.UDP_ECHO).getAvailablePortRange();
        }

        return new UnsignedShortRange(IpSlaSystemTestResources.MIN_TEST_PORT_RANGE, IpSlaSystemTestResources.MAX_TEST_PORT_RANGE);
    }

    /**
     * True when any type the current system test type supports uses ports, whether or not it is
     * checked; the port panel's layout, enabling and validation all follow this.
     */
    private boolean containsIpSlaTestsWithPorts() {
        for (IpSla.Type testType : this.model.getType().getSupportedTestTypes()) {
            if (IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(testType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid only if at least one test is checked, every checked test has a valid count and valid
     * extra inputs, and the port range is valid whenever port tests are supported. It returns
     * false at the first invalid checked test. Unchecked tests are never inspected, so their
     * fields may hold anything.
     */
    private boolean areSettingsValid() {
        boolean somethingSelected = false;
        for (Map.Entry<IpSla.Type, Pair<JCheckBox, ValidatingTextField<Integer>>> entry : this.testTypeControls.entrySet()) {
            Pair<JCheckBox, ValidatingTextField<Integer>> pair = entry.getValue();
            JCheckBox testCheckBox = pair.getFirst();
            ValidatingTextField<Integer> instancesTextField = pair.getSecond();
            if (testCheckBox.isSelected()) {
                if (!instancesTextField.isValidValue()) {
                    return false;
                }

                if (!somethingSelected) {
                    somethingSelected = true;
                }

                Map<IpSlaSystemTestGenericTestField, ParsedValue<?>> genericTestFieldMap = this.genericFieldMap.get(entry.getKey());
                for (ParsedValue<?> value : genericTestFieldMap.values()) {
                    if (!value.isValidValue()) {
                        return false;
                    }
                }
            }
        }

        // The port panel is checked even if no port-using test is checked, as long as the system
        // test type supports one.
        boolean requirePorts = this.containsIpSlaTestsWithPorts();
        return somethingSelected && (!requirePorts || (requirePorts && this.portRangePanel.isValidValue()));
    }

    /**
     * Writes the page back into the model only when areSettingsValid holds; otherwise the model
     * keeps its previous state. The enabled set, and for APPLICATIONS the spoke list, are rebuilt
     * from scratch. Settings for unchecked types stay in getGenericTestSettings, but the enabled
     * set no longer lists them.
     */
    private void updateModel() {
        if (areSettingsValid()) {
            // reset the prior selected state values
            this.model.getEnabledTestTypesSet().clear();
            if (this.model.getType() == IpSlaSystemTestType.APPLICATIONS) {
                this.model.getSpokeEndPoints().clear();
            }

            // update the model with the selected status
            for (Map.Entry<IpSla.Type, Pair<JCheckBox, ValidatingTextField<Integer>>> entry : this.testTypeControls.entrySet()) {
                IpSla.Type testType = entry.getKey();
                Map<IpSlaSystemTestGenericTestField, ParsedValue<?>> typeGenericFields = this.genericFieldMap.get(testType);

                Pair<JCheckBox, ValidatingTextField<Integer>> pair = entry.getValue();
                JCheckBox testTypeCheckBox = pair.getFirst();

                if (testTypeCheckBox.isSelected()) {
                    ValidatingTextField<Integer> textField = pair.getSecond();
                    int instances = 1;
                    try {
                        // The count field is validated, so parsing normally succeeds; if it fails,
                        // the test is still saved with one instance and a warning is logged.
                        instances = Integer.valueOf(textField.getText());
                    } catch (NumberFormatException nfe) {
                        // this should not happen, since we validate the field -- but we'll log it for debugging anyways
                        LOGGER.warn("Test instances text field value is not valid: " + textField.getText());
                    }

                    IpSlaSystemTestGenericTest genericTest = null;

                    // update the generic test settings
                    IpSla test = null;
                    switch (testType) {
                    case ECHO:
                        // Only the APPLICATIONS type takes the echo destination from the page and
                        // records it as a spoke; other types send the echo to the fixed
                        // PLACEHOLDER_IP address.
                        if (IpSlaSystemTestType.APPLICATIONS == this.model.getType()) {
                            ParsedValue<String> destinationValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);

                            // add a spoke to the model for the destination
                            IpSlaSystemTestEndPoint spoke = IpSlaSystemTestEndPoint.newInstance(destinationValue.getParsedValue());
                            this.model.getSpokeEndPoints().add(spoke);
                            test = new IcmpEchoIpSla("", destinationValue.getParsedValue());
                        } else {
                            test = new IcmpEchoIpSla("", PLACEHOLDER_IP);
                        }
                        break;
                    case HTTP:
                        ParsedValue<String> destinationValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);

                        // add a spoke to the model for the destination
                        String destinationString = destinationValue.getParsedValue();
                        IpSlaSystemTestEndPoint spoke = IpSlaSystemTestEndPoint.newInstance(destinationString);
                        // A destination that newInstance does not classify as a URL is rebuilt
                        // with the scheme in front. The test then stores spoke.toString(), so the
                        // saved destination matches the spoke; initSettings strips the scheme
                        // again on the next opening.
                        if (spoke.getType() != IpSlaSystemTestEndPoint.Type.URL) {
                            spoke = IpSlaSystemTestEndPoint.newInstance("http://" + destinationString);
                        }
                        this.model.getSpokeEndPoints().add(spoke);
                        test = new HttpIpSla("", spoke.toString()); // add a fully qualified URL (with prefix)
                        break;
                    case FTP:
                        destinationValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);

                        // add a spoke to the model for the destination
                        destinationString = destinationValue.getParsedValue();
                        spoke = IpSlaSystemTestEndPoint.newInstance(destinationString);
                        if (spoke.getType() != IpSlaSystemTestEndPoint.Type.URL) {
                            spoke = IpSlaSystemTestEndPoint.newInstance("ftp://" + destinationString);
                        }
                        this.model.getSpokeEndPoints().add(spoke);
                        test = new FtpIpSla("", spoke.toString()); // add a fully qualified URL (with prefix)
                        break;
                    case JITTER:
                        ParsedValue<Integer> tosValue = (ParsedValue<Integer>) typeGenericFields.get(IpSlaSystemTestGenericTestField.TOS);

                        test = new JitterIpSla("", PLACEHOLDER_IP);
                        // The combo box returns the DSCP shifted left by two, the TOS form that
                        // initSettings shifts back; for example DSCP 46 is stored as 184.
                        test = test.setTos(tosValue.getParsedValue());
                        break;
                    case VIDEO:
                        ParsedValue<IpSla.VideoProfile> videoProfileValue = (ParsedValue<IpSla.VideoProfile>) typeGenericFields.get(IpSlaSystemTestGenericTestField.VIDEO_PROFILE);
                        // Falls back to an empty profile string when no radio button is selected,
                        // so getParsedValue is not dereferenced when it would return null.
                        String videoProfile = videoProfileValue.isValidValue() ? videoProfileValue.getParsedValue().getCliConfigString() : "";

                        test = new VideoIpSla("", null, null, PLACEHOLDER_IP, null, videoProfile, null, null);
                        test = test.setFrequency(IpSlaConstants.FREQUENCY_DEFAULT);
                        break;
                    case DHCP:
                        destinationValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);

                        // add a spoke to the model for the destination
                        spoke = IpSlaSystemTestEndPoint.newInstance(destinationValue.getParsedValue());
                        this.model.getSpokeEndPoints().add(spoke);

                        test = new DhcpIpSla("", destinationValue.getParsedValue());
                        break;
                    case DNS:
                        destinationValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.DESTINATION_STRING);

                        // add a spoke to the model for the destination
                        spoke = IpSlaSystemTestEndPoint.newInstance(destinationValue.getParsedValue());
                        this.model.getSpokeEndPoints().add(spoke);

                        ParsedValue<String> nameServerValue = (ParsedValue<String>) typeGenericFields.get(IpSlaSystemTestGenericTestField.NAME_SERVER_STRING);

                        test = new DnsIpSla("", destinationValue.getParsedValue(), nameServerValue.getParsedValue());
                        break;
                    // Any other checked type, UDP_ECHO for instance, stops the update here with
                    // UnsupportedOperationException. By then the enabled set has been cleared, and
                    // only types earlier in the loop have been written back.
                    default:
                        throw new UnsupportedOperationException(testType + " is not currently supported");
                    }

                    // set the VRF value into the model
                    String vrf = null;
                    if (this.model.getType() == IpSlaSystemTestType.REALTIME) {
                        vrf = this.vrfStringTextField.getText();
                        if (vrf != null) {
                            vrf = vrf.trim();
                        }

                        this.model.setGenericVrf(vrf);
                    }

                    // convert UI values to a generic test
                    if (IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(testType)) {
                        UnsignedShortRange unsignedShortRange = this.portRangePanel.getParsedValue();
                        genericTest = new IpSlaSystemTestGenericTest(testType, instances, test, unsignedShortRange);
                    } else {
                        genericTest = new IpSlaSystemTestGenericTest(testType, instances, test);
                    }

                    // update the model
                    this.model.getEnabledTestTypesSet().add(testType);
                    this.model.getGenericTestSettings().put(testType, genericTest);
                }
            }
        }
    }

    public JComponent createWizardContent() {
        return this.mainPanel;
    }

    /**
     * BACK is enabled on every step but the first. NEXT needs valid settings and a later step;
     * FINISH needs valid settings on the last step. The port panel is enabled exactly when the
     * supported types include a port-using test.
     */
    public void setupWizardButtons() {
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == getSteps().size() - 1;
        boolean settingsValid = areSettingsValid();

        // 3301 enables the button, 3302 disables it
        fireButtonEvent(!first ? 3301 : 3302, "BACK");
        fireButtonEvent(!last && settingsValid ? 3301 : 3302, "NEXT");
        fireButtonEvent(last && settingsValid ? 3301 : 3302, "FINISH");

        this.portRangePanel.setEnabled(this.containsIpSlaTestsWithPorts());
    }

    /**
     * Called by every registered validating control; the isValid argument is ignored because the
     * button state depends on all controls together, so everything is re-checked.
     */
    @Override
    public void stateChanged(boolean isValid) {
        setupWizardButtons();
    }

    /**
     * Combo box listing every Dscp value that doubles as the TOS ParsedValue, so areSettingsValid
     * and updateModel can treat it like the other generic inputs.
     */
    private class TosDscpComboBox extends JComboBox implements ParsedValue<Integer> {
        public TosDscpComboBox() {
            super();

            DefaultComboBoxModel comboBoxModel = (DefaultComboBoxModel) this.getModel();
            for (Dscp dscp : Dscp.values()) {
                comboBoxModel.addElement(dscp);
            }
            // Selects the first DSCP so the box is valid as soon as it is built; initSettings may
            // then replace the selection with the stored value.
            comboBoxModel.setSelectedItem(Dscp.values().get(0));
            this.setRenderer(new LabeledListCellRenderer());
        }

        @Override
        public boolean isValidValue() {
            return this.getSelectedItem() != null; // if any item is selected, the value is valid
        }

        @Override
        public Integer getParsedValue() {
            Dscp dscp = (Dscp) this.getSelectedItem();
            // Shifts the DSCP into the upper six bits of the TOS byte; for example DSCP 10 becomes
            // 40.
            return dscp.getValue() << 2;
        }
    }
}
