/*
 * Final step of an IP SLA system-test wizard: it generates the tests, shows an HTML summary of
 * them, and lets the user edit the source and destination ports of video and jitter tests. When
 * the page is entered other than from a "Back" button, initSettings runs a cancelable generator
 * task under a progress window, which yields generatedTest and fills the reload-result
 * collections, and then rebuilds the port grid and the summary. The Fine Tune/Summary button
 * switches the scroll pane between the two views. Returning to the summary folds edited ports back
 * into generatedTest and rebuilds ipSlaConfigureMap, which drives error highlighting, View Errors
 * and Preview CLI. Each port field reports validity changes through stateChanged, which
 * re-evaluates the wizard buttons, and on the page's other event updateModel copies the results
 * into the shared wizard model.
 */
package com.melritix.lanet.client.ui.ipsla.system.test.wizard;

import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageListener;
import com.jidesoft.wizard.AbstractWizardPage;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.client.ui.ipsla.system.test.EditableIpSlaValueField;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestConfigurationGeneratorTask;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestParsers;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestUiUtils;
import com.melritix.lanet.client.ui.ipsla.system.test.ParsedValue;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidStateChangeListener;
import com.melritix.lanet.client.ui.ipsla.system.test.ValidatingTextField;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UdpEchoIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Presents a summary of the configuration and a fine tune capability
 */
public class IpSlaSystemTestConfirmationPage extends AbstractWizardPage implements ValidStateChangeListener {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Its viewport holds either summaryPane or configurationPanel, swapped by initSettings and the
     * Fine Tune/Summary button. createWizardContent sets its view and scroll-bar policies.
     */
    private final JScrollPane scrollPane = new JScrollPane();
    /**
     * Holds the HTML built by getSummaryHtmlString, or a one-line status message when generation
     * was canceled or failed.
     */
    private final JTextPane summaryPane = new JTextPane();
    /**
     * Seven-column grid (0 to 6) of connection banners, separators and port rows, emptied and
     * rebuilt by every initSettings run. Column 0 holds the test-type panel, columns 1 to 6 hold
     * labels, fields, the arrow and the error note.
     */
    private final JPanel configurationPanel = new JPanel(new GridBagLayout());

    /**
     * Created once here and wired once in getButtonPanel. initSettings only changes their text,
     * visibility and enabled state, so the listeners are never attached twice.
     */
    private JButton summaryFineTuneButton = new JButton("Fine Tune");
    private JButton viewErrorsButton = new JButton("View Errors");
    private JButton detailsButton = new JButton("Details");
    private JButton previewCliButton = new JButton("Preview CLI");

    /**
     * Both collections are handed to the generator task and read after it returns. They are
     * cleared before each run, so their contents always belong to the latest generation.
     */
    private final Set<DeviceSerial> reloadedDevices = new HashSet<>();
    /**
     * Keyed by the device whose reload failed. A source device found here gets its port fields
     * disabled and a "See View Errors" note, and the map is also passed to Preview CLI and copied
     * into the model.
     */
    private final Map<DeviceSerial, Throwable> failedReloadsMap = new HashMap<>();

    /**
     * True while summaryPane is the scroll pane's view. The Fine Tune/Summary button flips it, and
     * initSettings forces it back to true.
     */
    private volatile boolean showSummary = true;
    /**
     * Set only when the user cancels the progress window. It makes areSettingsValid false and
     * turns updateModel into a no-op until the next initSettings run resets it.
     */
    private boolean canceled = false;

    /**
     * Pairs built from the original settings and generatedTest. It is rebuilt after each
     * successful generation and whenever fine-tune edits are applied, so error colouring and
     * dialogs reflect the current ports.
     */
    private Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigurationStatus>> ipSlaConfigureMap;

    /**
     * Null before the first generation and after a failure. A null value makes areSettingsValid
     * false, so NEXT and FINISH stay disabled.
     */
    private volatile IpSlaSystemTest generatedTest = null;

    /**
     * Per test id, the port fields shown for that test. It is replaced as a whole at the end of a
     * successful initSettings run, and addPortTestComponents looks up earlier fields here so that
     * typed edits survive regeneration.
     */
    private volatile Map<IpSlaSystemTestTestId, Map<EditableIpSlaValueField, ParsedValue<?>>> editableFieldsMap = new HashMap<>();

    private final IpSlaSystemTestWizardModel model;

    private final ClientServices services;

    /**
     * Gates only the NEXT button in setupWizardButtons. FINISH ignores it.
     */
    private final boolean haveCapabilityAccess;

    /**
     * Instantiates the page.
     */
    public IpSlaSystemTestConfirmationPage(String title, String description, IpSlaSystemTestWizardModel model, final ClientServices services, final boolean haveCapabilityAccess) {
        super(title, description);
        // Both dependencies are checked before being stored, because every generation, lookup and
        // dialog below goes through them.
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(services);
        this.model = model;
        this.services = services;
        configurationPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.haveCapabilityAccess = haveCapabilityAccess;

        // The listener distinguishes two page event IDs. The first one regenerates the page, and
        // the second one pushes the results into the model.
        addPageListener(new PageListener() {
            @Override
            public void pageEventFired(PageEvent pe) {
                switch (pe.getID()) {
                    case 3199:
                        // When the event comes from a button whose label contains "Back",
                        // regeneration is skipped, so the current generated test and any field
                        // edits are kept. Any other source, including a non-button source,
                        // triggers a full rebuild.
                        if ((pe.getSource() instanceof JButton) && !((JButton) pe.getSource()).getText().contains("Back")) {
                            initSettings();
                        }
                        break;
                    case 3200:
                        updateModel();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds everything from scratch. It resets the view state, runs the generator, lays out the
     * port grid, swaps in the new field map and, only on success, builds ipSlaConfigureMap and the
     * summary. Cancel and failure each end early with a message and all action buttons disabled.
     */
    private void initSettings() {
        canceled = false;
        showSummary = true;
        summaryFineTuneButton.setText("Fine Tune");
        // The button is always reset to its "Fine Tune" label, but it is shown only when the model
        // allows fine-tuning. When hidden, the port grid can never be reached.
        summaryFineTuneButton.setVisible(model.getAllowsFineTune());
        scrollPane.setViewportView(summaryPane);

        reloadedDevices.clear();
        failedReloadsMap.clear();

        final IpSlaSystemTestConfigurationGeneratorTask cancelable;

        // In edit mode the task also receives the original settings. Otherwise it builds the tests
        // from the model alone. Either way it shares the two cleared collections.
        if (model.isEdit()) {
            cancelable = new IpSlaSystemTestConfigurationGeneratorTask(services, model.getOriginalSettings(), model, reloadedDevices, failedReloadsMap);
        } else {

            cancelable = new IpSlaSystemTestConfigurationGeneratorTask(services, model, reloadedDevices, failedReloadsMap);
        }

        summaryPane.setText("");

        final JPanel resultPanel = configurationPanel;
        // Old rows must be removed first, because rows are placed by absolute grid positions
        // starting again at 0.
        resultPanel.removeAll();

        try {
            // Blocks until the task finishes or is canceled, and returns the generated test. Any
            // exception thrown here or during the layout below lands in the catch block.
            generatedTest = UiUtils.runWithProgressWindow(cancelable, UiUtils.getParentWindow(getParent()), "Reloading Device Configurations and Generating IP SLA tests...", true);

            // A canceled run stops before any layout. setupWizardButtons sees canceled and
            // disables NEXT and FINISH, and the buttons are disabled here because there is nothing
            // to fine-tune or preview.
            if (cancelable.isCanceled()) {
                canceled = true;
                setupWizardButtons();
                summaryFineTuneButton.setEnabled(false);
                viewErrorsButton.setEnabled(false);
                previewCliButton.setEnabled(false);
                summaryPane.setText("The process was canceled.");
                scrollPane.validate();
                resetScrollPane();
                return;
            }

            // row is the next free grid row, advanced by every helper. lastConnection tracks the
            // current banner, so consecutive tests on the same connection share one header.
            int row = 0;
            IpSlaSystemTestConnection lastConnection = null;

            final Map<IpSlaSystemTestTestId, Map<EditableIpSlaValueField, ParsedValue<?>>> newEditableFieldsMap = new HashMap<>();

            Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = generatedTest.getConfiguredTests();

            // The edit sequence fixes the on-screen order. Tests whose type has no ports get no
            // row and do not change lastConnection.
            for (IpSlaSystemTestTestId systemTestId : generatedTest.getTestEditSequence()) {
                IpSla.Type ipSlaTestType = systemTestId.getTestType();

                if (!IpSlaSystemTestUiUtils.isIpSlaTestTypeWithPorts(ipSlaTestType)) {
                    continue;
                }

                IpSlaSystemTestConnection currentConnection = systemTestId.getConnection();
                // Status is looked up by the source device, because the test is configured on its
                // source.
                IpSlaDeviceConfigurationStatus groupConfigurationStatus = configuredTests.get(currentConnection.getSource().getDeviceSerial());

                // A connection that is the exact reverse of the previous banner's connection is
                // drawn under that same banner, on an indented row. For example, after A to B, a B
                // to A test gets no new header and its separator starts at column 1 instead of
                // column 0.
                boolean reverse = ((lastConnection != null) && (currentConnection != null) && lastConnection.equalsReverse(currentConnection));

                // A new banner is added only when the connection differs from the last one and is
                // not its reverse. A reverse row leaves lastConnection unchanged, so a later A to
                // B test still matches the A to B banner.
                if (!Objects.equals(lastConnection, currentConnection) && !reverse) {
                    row = addSeparator(resultPanel, row, 0, 7);
                    row = addDeviceConnectionLabel(resultPanel, row, currentConnection.getSource(), currentConnection.getDestination());
                    lastConnection = currentConnection;
                }

                // A missing test is logged at debug level and skipped, and it never gets editable
                // fields.
                IpSla test = groupConfigurationStatus.getIpSlaTest(systemTestId.getTestId());

                if (test == null) {
                    LOGGER.debug("test is null. This should not happen.");
                    continue;
                }

                // addSeparator adds nothing at row 0, so the very first block has no leading line.
                // Reverse rows use columns 1 to 6, which leaves column 0 free for the forward
                // row's test-type panel spanning down.
                row = addSeparator(resultPanel, row, reverse ? 1 : 0, reverse ? 6 : 7);
                // The error is looked up by the source device. A non-null value disables the row's
                // port fields and adds the red note.
                Throwable deviceError = failedReloadsMap.get(currentConnection.getSource().getDeviceSerial());

                // Only VIDEO and JITTER tests get editable rows. Any other type adds nothing
                // beyond the separator.
                switch (test.getType()) {
                    case VIDEO:
                        row = addVideoTestComponents(resultPanel, newEditableFieldsMap, row, reverse, systemTestId, (VideoIpSla) test, deviceError);
                        break;

                    case JITTER:
                        row = addJitterTestComponents(resultPanel, newEditableFieldsMap, row, reverse, systemTestId, (JitterIpSla) test, deviceError);
                        break;

                    default:
                        break;
                }
            }

            // Listeners are detached from every old field before being attached to every new one.
            // A field carried over appears in both maps, so it is detached and reattached rather
            // than registered a second time.
            for (Map<EditableIpSlaValueField, ParsedValue<?>> map : editableFieldsMap.values()) {
                for (ParsedValue<?> value : map.values()) {
                    if (value instanceof ValidatingTextField) {
                        ((ValidatingTextField<?>)value).removeValidStateChangeListener(this);
                    }
                }
            }

            for (Map<EditableIpSlaValueField, ParsedValue<?>> map : newEditableFieldsMap.values()) {
                for (ParsedValue<?> value : map.values()) {
                    if (value instanceof ValidatingTextField) {
                        ((ValidatingTextField<?>)value).addValidStateChangeListener(this);
                    }
                }
            }

            // The new map is published only after the whole grid was built. If an exception is
            // thrown first, the previous map stays in place, while generatedTest becomes null.
            editableFieldsMap = newEditableFieldsMap;

            // An empty filler in the last row takes all spare weight, so the real rows stay packed
            // at the top-left instead of spreading out when the viewport is larger.
            final GridBagConstraints lastRowConstraints = new GridBagConstraints(0, row, 5, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 8, 0), 0, 0);
            resultPanel.add(new JPanel(), lastRowConstraints);
            resultPanel.invalidate();
            resultPanel.validate();
        } catch (Exception e) {
            LOGGER.error("", e);
            generatedTest = null;
            setupWizardButtons();
            summaryFineTuneButton.setEnabled(false);
            viewErrorsButton.setEnabled(false);
            previewCliButton.setEnabled(false);
            summaryPane.setText("The IP SLA tests could not be generated.");
            scrollPane.validate();
            resetScrollPane();
            return;
        }

        // This must run before getSummaryHtmlString, which reads ipSlaConfigureMap to colour
        // devices with errors in red.
        ipSlaConfigureMap = IpSlaSystemTestUiUtils.getIpSlaConfigureMap(model.getOriginalSettings(), generatedTest, services);
        summaryPane.setText(getSummaryHtmlString());

        // Called only after generatedTest and editableFieldsMap are set, because areSettingsValid
        // reads both.
        setupWizardButtons();

        summaryFineTuneButton.setEnabled(true);
        viewErrorsButton.setEnabled(IpSlaSystemTestUiUtils.hasErrors(ipSlaConfigureMap));
        detailsButton.setEnabled(true);
        previewCliButton.setEnabled(true);

        scrollPane.validate();
        resetScrollPane();
    }

    /**
     * The page is valid only after a finished, non-canceled generation in which every shown port
     * field holds a valid value. With no editable tests, for example only non-port types, it is
     * valid as soon as generation succeeds.
     */
    private boolean areSettingsValid() {
        if (canceled || (generatedTest == null)) {
            return false;
        }

        for (Map<EditableIpSlaValueField, ParsedValue<?>> fieldsMap : editableFieldsMap.values()) {
            for (ParsedValue<?> value : fieldsMap.values()) {
                if (!value.isValidValue()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Folds the edited ports back into generatedTest. For each test with fields it reads both
     * parsed ports, keeping the current port when a field parses to null. Only when a port
     * actually changed does it swap the old test for a rebuilt one in the group schedule and store
     * a new status for the source device. The status is looked up again on every iteration, so
     * several edited tests on one device accumulate into the same schedule.
     */
    private void updateGeneratedTestWithFineTuneSetings() {
        Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = generatedTest.getConfiguredTests();

        for (IpSlaSystemTestTestId systemTestTestId : generatedTest.getTestEditSequence()) {
            // Only tests that got port rows have entries here. All other tests in the sequence are
            // left untouched.
            if (editableFieldsMap.containsKey(systemTestTestId)) {
                IpSlaDeviceConfigurationStatus configurationStatus = configuredTests.get(systemTestTestId.getConnection().getSource().getDeviceSerial());

                if (configurationStatus == null) {
                    continue;
                }

                Map<EditableIpSlaValueField, ParsedValue<?>> parsedValueMap = editableFieldsMap.get(systemTestTestId);
                IpSlaGroupSchedule groupSchedule = configurationStatus.getGroupSchedule();

                if ((parsedValueMap == null) || (groupSchedule == null)) {
                    continue;
                }

                boolean replaceTest = false;

                switch (systemTestTestId.getTestType()) {
                    case VIDEO: {
                        VideoIpSla videoTest = (VideoIpSla) configurationStatus.getIpSlaTest(systemTestTestId.getTestId());
                        // A null parsed value (for example an empty field) keeps the test's
                        // current port rather than clearing it.
                        Integer sourcePort = (Integer) parsedValueMap.get(EditableIpSlaValueField.SOURCE_PORT).getParsedValue();

                        if (sourcePort == null) {
                            sourcePort = videoTest.getSourcePort();
                        }

                        Integer destinationPort = (Integer) parsedValueMap.get(EditableIpSlaValueField.DESTINATION_PORT).getParsedValue();

                        if (destinationPort == null) {
                            destinationPort = videoTest.getDestPort();
                        }

                        VideoIpSla newVideoTest = videoTest;

                        // Example: the current source port is 5000 and the field holds 6000, so
                        // the ports differ and a new test is built. If the field still holds 5000,
                        // the original object is kept and nothing is replaced.
                        if (!videoTest.getSourcePort().equals(sourcePort)) {
                            replaceTest = true;
                            newVideoTest = newVideoTest.setSourcePort(sourcePort);
                        }

                        if (!videoTest.getDestPort().equals(destinationPort)) {
                            replaceTest = true;
                            newVideoTest = newVideoTest.setDestPort(destinationPort);
                        }

                        if (replaceTest) {
                            // The old test is removed before the rebuilt one is added, and each
                            // call's returned schedule is kept, since the original schedule object
                            // is not assumed to change.
                            groupSchedule = groupSchedule.removeIpSla(videoTest);
                            groupSchedule = groupSchedule.addIpSla(newVideoTest);
                        }

                        break;
                    }

                    case JITTER: {
                        JitterIpSla jitterTest = (JitterIpSla) configurationStatus.getIpSlaTest(systemTestTestId.getTestId());
                        Integer sourcePort = (Integer) parsedValueMap.get(EditableIpSlaValueField.SOURCE_PORT).getParsedValue();

                        if (sourcePort == null) {
                            sourcePort = jitterTest.getSourcePort();
                        }

                        Integer destinationPort = (Integer) parsedValueMap.get(EditableIpSlaValueField.DESTINATION_PORT).getParsedValue();

                        if (destinationPort == null) {
                            destinationPort = jitterTest.getDestPort();
                        }

                        JitterIpSla newJitterTest = jitterTest;
                        // Reset so the jitter branch decides replacement only from its own
                        // comparisons.
                        replaceTest = false;

                        if (!jitterTest.getSourcePort().equals(sourcePort)) {
                            replaceTest = true;
                            newJitterTest = (JitterIpSla) newJitterTest.setSourcePort(sourcePort);
                        }

                        if (!jitterTest.getDestPort().equals(destinationPort)) {
                            replaceTest = true;
                            newJitterTest = (JitterIpSla) newJitterTest.setDestPort(destinationPort);
                        }

                        if (replaceTest) {
                            groupSchedule = groupSchedule.removeIpSla(jitterTest);
                            groupSchedule = groupSchedule.addIpSla(newJitterTest);
                        }

                        break;
                    }

                    default:
                        // Reached only by a test type that has editable fields but no branch here.
                        // addPortTestComponents is only called for video and jitter tests.
                        throw new UnsupportedOperationException(systemTestTestId.getTestType() + " test type is not currently supported");
                }

                if (replaceTest) {
                    // The status is rebuilt with the new schedule, and every other property is
                    // copied from the old one unchanged.
                    configurationStatus = new IpSlaDeviceConfigurationStatus(
                        configurationStatus.getDeviceSerial(),
                        groupSchedule,
                        configurationStatus.isResponder(),
                        configurationStatus.isConfigured(),
                        configurationStatus.getDeviceError(),
                        configurationStatus.getValidationErrors(),
                        configurationStatus.getConfigurationErrors());

                    // Written back through the map returned by getConfiguredTests, under the same
                    // source-device key it was read from.
                    configuredTests.put(systemTestTestId.getConnection().getSource().getDeviceSerial(), configurationStatus);
                }
            }
        }
    }

    /**
     * Copies the page's results into the shared model, but only when the page is valid. A canceled
     * or invalid page leaves the model exactly as it was.
     */
    private void updateModel() {
        if (canceled) {
            return;
        }

        if (areSettingsValid()) {
            model.setReloadedDevices(reloadedDevices);
            model.setFailedReloads(failedReloadsMap);

            // Every device of the original settings gets an entry. Devices that reloaded without
            // error map to null, which HashMap allows, so they are present with no error.
            Map<DeviceSerial, Throwable> deviceErrorMap = new HashMap<>();

            for (DeviceSerial deviceSerial : model.getOriginalSettings().getConfiguredTests().keySet()) {
                deviceErrorMap.put(deviceSerial, failedReloadsMap.get(deviceSerial));
            }

            model.setOriginalSettingsDeviceErrors(deviceErrorMap);

            // The model's collections are cleared and refilled in place, not replaced, so other
            // holders of these collections see the new contents.
            model.getConfiguredTests().clear();
            model.getTestEditSequence().clear();
            model.getResponderSet().clear();

            // Fine-tune edits are applied before the copy, so the model receives the edited ports
            // even if the user never switched back to the summary view.
            if (model.getAllowsFineTune()) {
                updateGeneratedTestWithFineTuneSetings();
            }

            model.getTestEditSequence().addAll(generatedTest.getTestEditSequence());
            model.getResponderSet().addAll(generatedTest.getResponderSet());
            Map<DeviceSerial, IpSlaDeviceConfigurationStatus> configuredTests = generatedTest.getConfiguredTests();

            for (Map.Entry<DeviceSerial, IpSlaDeviceConfigurationStatus> entry : configuredTests.entrySet()) {
                model.getConfiguredTests().put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Collects, per device, every port that a test uses on it. A test's source port is charged to
     * its source device and its destination port to its destination device. For example, a video
     * test A to B with ports 5000 and 6000 yields A: [5000] and B: [6000]. Lists may hold
     * duplicates, and an endpoint without a device serial gets no list.
     */
    private Map<DeviceSerial, List<Integer>> getUsedPortMap() {
        Map<DeviceSerial, List<Integer>> usedPortMap = new HashMap<>();

        for (IpSlaSystemTestTestId systemTestTestId : generatedTest.getTestEditSequence()) {
            IpSlaSystemTestConnection connection = systemTestTestId.getConnection();
            DeviceSerial sourceDeviceSerial = connection.getSource().getDeviceSerial();
            DeviceSerial destDeviceSerial = connection.getDestination().getDeviceSerial();

            List<Integer> sourcePortList = (sourceDeviceSerial != null) ? usedPortMap.get(sourceDeviceSerial) : null;

            if ((sourceDeviceSerial != null) && (sourcePortList == null)) {
                sourcePortList = new ArrayList<>();
                usedPortMap.put(sourceDeviceSerial, sourcePortList);
            }

            List<Integer> destPortList = (destDeviceSerial != null) ? usedPortMap.get(destDeviceSerial) : null;

            if ((destDeviceSerial != null) && (destPortList == null)) {
                destPortList = new ArrayList<>();
                usedPortMap.put(destDeviceSerial, destPortList);
            }

            Integer sourcePort = null;
            Integer destPort = null;

            // The test is read from the source device's status, the same place the port grid reads
            // it from.
            IpSlaDeviceConfigurationStatus deviceConfigStatus = generatedTest.getConfiguredTests().get(sourceDeviceSerial);
            IpSla ipSla = deviceConfigStatus.getIpSlaTest(systemTestTestId.getTestId());

            if (ipSla != null) {
                // Unlike the editable grid, UDP echo tests count here too, so their ports appear
                // in the summary.
                switch (systemTestTestId.getTestType()) {
                case VIDEO: {
                    VideoIpSla videoTest = (VideoIpSla) ipSla;
                    sourcePort = videoTest.getSourcePort();
                    destPort = videoTest.getDestPort();
                }
                    break;

                case JITTER: {
                    JitterIpSla jitterTest = (JitterIpSla) ipSla;
                    sourcePort = jitterTest.getSourcePort();
                    destPort = jitterTest.getDestPort();
                }
                    break;

                case UDP_ECHO: {
                    UdpEchoIpSla udpEchoTest = (UdpEchoIpSla) ipSla;
                    sourcePort = udpEchoTest.getSourcePort();
                    destPort = udpEchoTest.getDestPort();
                }
                    break;

                default:
                    break;
                }
            }

            if ((sourcePort != null) && (sourcePortList != null)) {
                sourcePortList.add(sourcePort);
            }

            if ((destPort != null) && (destPortList != null)) {
                destPortList.add(destPort);
            }
        }

        return usedPortMap;
    }

    /**
     * Builds one device line: its name, its IP address, and then either the number of IP SLA tests
     * configured on it or, for a device endpoint with none, a responder tag. When ports were used,
     * a one-row table listing them follows. Device lookup failures propagate as
     * DeviceNotFoundException.
     */
    private String getDeviceSummaryHtmlStringFragment(IpSlaSystemTestEndPoint endPoint, List<Integer> usedPorts) throws DeviceNotFoundException {
        StringBuilder deviceString = new StringBuilder();

        deviceString.append(IpSlaSystemTestUiUtils.getDeviceName(services, endPoint.getDeviceSerial())).append(" (").append(endPoint.getIpAddress().format()).append(")");

        IpSlaDeviceConfigurationStatus deviceConfigStatus = generatedTest.getConfiguredTests().get(endPoint.getDeviceSerial());

        if ((deviceConfigStatus != null) && (!deviceConfigStatus.getIpSlaTests().isEmpty())) {
            deviceString.append(" [").append(deviceConfigStatus.getIpSlaTests().size()).append(" IP SLA tests]");
        } else if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
            deviceString.append(" [IP SLA responder]");
        }

        if (!usedPorts.isEmpty()) {
            // The ports are put into a set so duplicates from several tests collapse, and the
            // translator turns that set into the range text joined with ", ".
            UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(new HashSet<Integer>(usedPorts));
            deviceString.append(IpSlaSystemTestResources.HTML_LINE_BREAK);

            deviceString.append("<TABLE WIDTH=\"100%\" CELLSPACING=\"0\" CELLPADDING=\"0\">")
            .append("<TR VALIGN=\"top\"><TD WIDTH=\"20px\">")
            .append("Ports&nbsp;Used:&nbsp;</TD><TD ALIGN=\"left\">");

            deviceString.append(ValueRangeTranslatorUtils.getValueRangeListString(translator, ", "));

            deviceString.append("</TD></TR></TABLE>");
        }

        return deviceString.toString();
    }

    /**
     * Renders the summary as one HTML table: name, type, topology, direction and test counts, then
     * the hub and spoke or mesh device lists with failing devices in red, then the model's generic
     * schedule. It needs generatedTest and ipSlaConfigureMap to be set.
     */
    private String getSummaryHtmlString() {
        final boolean systemTestUsesPorts = IpSlaSystemTestUiUtils.containsIpSlaTestsWithPorts(generatedTest);
        // Port lookup is skipped when no generated test uses ports. An empty map then makes every
        // device line omit its port table.
        final Map<DeviceSerial, List<Integer>> usedPortMap = (systemTestUsesPorts) ? getUsedPortMap() : new HashMap<DeviceSerial, List<Integer>>();

        final StringBuilder summaryText = new StringBuilder();

        summaryText.append("<HTML><HEAD></HEAD><BODY>");
        summaryText.append("<TABLE><TR><TD ALIGN=\"right\">Test Name:</TD><TD>").append(model.getName()).append("</TD></TR>");
        summaryText.append("<TR><TD ALIGN=\"right\">Type:</TD><TD>").append(model.getType().getDisplayName()).append("</TD></TR>");
        summaryText.append("<TR><TD ALIGN=\"right\">Topology:</TD><TD>").append(model.getTopologyType().getDisplayName()).append("</TD></TR>");
        summaryText.append("<TR><TD ALIGN=\"right\">Direction:</TD><TD>").append(model.getDirection().getDisplayName()).append("</TD></TR>");

        summaryText.append("<TR><TD ALIGN=\"right\" VALIGN=\"top\">Tests:</TD><TD>");

        for (IpSla.Type testType : model.getEnabledTestTypesSet()) {
            IpSlaSystemTestGenericTest genericTest = model.getGenericTestSettings().get(testType);

            summaryText.append(genericTest.getInstances()).append(" ")
            .append(testType.getDisplayName()).append(" test");

            // Pluralised for any count other than one. For example, 1 gives "1 Jitter test", while
            // 0 or 3 give "0 Jitter tests" or "3 Jitter tests".
            if (genericTest.getInstances() != 1) {
                summaryText.append("s");
            }

            summaryText.append(IpSlaSystemTestResources.HTML_LINE_BREAK);
        }

        summaryText.append("</TD></TR>");

        switch (model.getTopologyType()) {
        case HUB_AND_SPOKE: {
            summaryText.append("<TR><TD ALIGN=\"right\" VALIGN=\"top\">");

            // The hub count is printed only for two or more hubs, while the plural label is used
            // whenever the count is not exactly one.
            if (model.getHubEndPoints().size() > 1) {
                summaryText.append(model.getHubEndPoints().size()).append(" ");
            }

            summaryText.append("Hub").append((model.getHubEndPoints().size() != 1) ? "s:</TD><TD>" : ":</TD><TD>");

            for (Iterator<IpSlaSystemTestEndPoint> iterator = model.getHubEndPoints().listIterator(); iterator.hasNext();) {
                IpSlaSystemTestEndPoint hub = iterator.next();

                List<Integer> usedPorts = usedPortMap.get(hub.getDeviceSerial());

                if (usedPorts == null) {
                    usedPorts = new ArrayList<>();
                }

                String deviceHtmlFragment;

                try {
                    deviceHtmlFragment = getDeviceSummaryHtmlStringFragment(hub, usedPorts);
                } catch (DeviceNotFoundException dnfe) {
                    LOGGER.warn(dnfe.getMessage());
                    continue;
                }

                // A hub is shown in red when its entry in ipSlaConfigureMap reports errors.
                boolean hasError = IpSlaSystemTestUiUtils.hasErrors(ipSlaConfigureMap.get(hub.getDeviceSerial()));

                if (hasError) {
                    summaryText.append("<FONT STYLE=\"color:red\">");
                }

                summaryText.append(deviceHtmlFragment);

                if (hasError) {
                    summaryText.append("</FONT>");
                }

                // Line breaks go only between entries, so the last one does not leave a trailing
                // blank line.
                if (iterator.hasNext()) {
                    summaryText.append(IpSlaSystemTestResources.HTML_LINE_BREAK);
                }
            }

            summaryText.append("<TR><TD ALIGN=\"right\" VALIGN=\"top\">")
            .append(model.getSpokeEndPoints().size()).append(" Spoke")
            .append((model.getSpokeEndPoints().size() != 1) ? "s:</TD><TD>" : ":</TD><TD>");

            for (Iterator<IpSlaSystemTestEndPoint> iterator = model.getSpokeEndPoints().listIterator(); iterator.hasNext();) {
                IpSlaSystemTestEndPoint spoke = iterator.next();
                // Non-device spokes are shown by their string form and are never looked up or
                // marked red. Only device spokes go through the device fragment and the error
                // check.
                String deviceHtmlFragment = spoke.toString();
                List<Integer> usedPortList = usedPortMap.get(spoke.getDeviceSerial());

                if (usedPortList == null) {
                    usedPortList = new ArrayList<>();
                    usedPortMap.put(spoke.getDeviceSerial(), usedPortList);
                }

                if (spoke.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                    try {
                        deviceHtmlFragment = getDeviceSummaryHtmlStringFragment(spoke, usedPortList);
                    } catch (DeviceNotFoundException dnfe) {
                        LOGGER.warn(dnfe.getMessage());
                        continue;
                    }
                }

                boolean hasError = (spoke.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) ? IpSlaSystemTestUiUtils.hasErrors(ipSlaConfigureMap.get(spoke.getDeviceSerial()))
                        : false;

                if (hasError) {
                    summaryText.append("<FONT STYLE=\"color:red\">");
                }

                summaryText.append(deviceHtmlFragment);

                if (hasError) {
                    summaryText.append("</FONT>");
                }

                if (iterator.hasNext()) {
                    summaryText.append(IpSlaSystemTestResources.HTML_LINE_BREAK);
                }
            }

            summaryText.append("</TD></TR>");
        }
        break;

        case MESH: {
            // In mesh topology all participants come from the hub list and are labelled as
            // devices.
            summaryText.append("<TR><TD ALIGN=\"right\" VALIGN=\"top\">")
            .append(model.getHubEndPoints().size()).append(" Devices:</TD><TD>");

            for (Iterator<IpSlaSystemTestEndPoint> iterator = model.getHubEndPoints().listIterator(); iterator.hasNext();) {
                IpSlaSystemTestEndPoint device = iterator.next();
                String deviceHtmlFragment = "";
                List<Integer> usedPorts = usedPortMap.get(device.getDeviceSerial());

                if (usedPorts == null) {
                    usedPorts = new ArrayList<>();
                    usedPortMap.put(device.getDeviceSerial(), usedPorts);
                }

                try {
                    deviceHtmlFragment = getDeviceSummaryHtmlStringFragment(device, usedPorts);
                } catch (DeviceNotFoundException dnfe) {
                    LOGGER.warn(dnfe.getMessage());
                    continue;
                }

                boolean hasError = (device.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) ? IpSlaSystemTestUiUtils.hasErrors(ipSlaConfigureMap.get(device.getDeviceSerial()))
                        : false;

                if (hasError) {
                    summaryText.append("<FONT STYLE=\"color:red\">");
                }

                summaryText.append(deviceHtmlFragment);

                if (hasError) {
                    summaryText.append("</FONT>");
                }

                if (iterator.hasNext()) {
                    summaryText.append(IpSlaSystemTestResources.HTML_LINE_BREAK);
                }
            }

            summaryText.append("</TD></TR>");
        }
        break;

        default:
            throw new UnsupportedOperationException(model.getTopologyType() + " is not a currently supported topology type");
        }

        summaryText.append("<TR><TD ALIGN=\"right\"><BR/>")
        .append("<FONT STYLE=\"text-decoration: underline\">Schedule</FONT>")
        .append("</TD><TD></TD></TR>");

        // The schedule section reflects the model's generic schedule, not any per-device schedule
        // that fine-tuning may have rebuilt.
        IpSlaGroupSchedule schedule = model.getGenericSchedule();

        summaryText.append("<TR><TD ALIGN=\"right\">Period:</TD><TD>")
        .append(schedule.getSchedulePeriod()).append(" seconds")
        .append("</TD></TR>");

        summaryText.append("<TR><TD ALIGN=\"right\">Frequency:</TD><TD>")
        .append(schedule.getFrequency()).append(" seconds")
        .append("</TD></TR>");

        summaryText.append("<TR><TD ALIGN=\"right\">Start Time:</TD><TD>")
        .append(schedule.getStartTime())
        .append("</TD></TR>");

        summaryText.append("<TR><TD ALIGN=\"right\">Life:</TD><TD>")
        .append(schedule.getLife())
        .append("</TD></TR>");

        summaryText.append("<TR><TD ALIGN=\"right\">Age Out:</TD><TD>")
        .append("".equals(schedule.getAgeOut()) ? "Indefinite" : schedule.getAgeOut())
        .append("</TD></TR>");

        summaryText.append("</TABLE></BODY></HTML>");

        return summaryText.toString();
    }

    /**
     * Wires the action buttons and lays out three of them in one row. It is called once from
     * createWizardContent, so each listener is attached only once. All buttons start disabled
     * until initSettings enables them.
     */
    private JPanel getButtonPanel() {
        JPanel buttonPanel = new JPanel(new GridBagLayout());

        summaryFineTuneButton.setEnabled(false);
        summaryFineTuneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    summaryFineTuneButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Switching back to the summary applies the fine-tune edits first and rebuilds
                    // ipSlaConfigureMap before re-rendering. This keeps the used ports and red
                    // error marks in line with the edited values.
                    showSummary = !showSummary;

                    if (showSummary) {
                        summaryFineTuneButton.setText("Fine Tune");

                        if (model.getAllowsFineTune()) {
                            updateGeneratedTestWithFineTuneSetings();
                            // re-generate configurations with updated data
                            ipSlaConfigureMap = IpSlaSystemTestUiUtils.getIpSlaConfigureMap(model.getOriginalSettings(), generatedTest, services);
                            summaryPane.setText(getSummaryHtmlString());
                        }

                        scrollPane.setViewportView(summaryPane);
                    } else {
                        summaryFineTuneButton.setText("Summary");
                        scrollPane.setViewportView(configurationPanel);
                    }

                    scrollPane.validate();
                    resetScrollPane();
                } finally {
                    summaryFineTuneButton.setCursor(Cursor.getDefaultCursor());
                }
            }
        });

        viewErrorsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()),
                    "View Errors", IpSlaSystemTestUiUtils.getErrorsHtmlString(services, ipSlaConfigureMap, null));
            }
        });

        viewErrorsButton.setEnabled(false);

        detailsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                StringBuilder detailsText = new StringBuilder();

                detailsText.append("<HTML><HEAD></HEAD><BODY>");
                detailsText.append("</BODY></HTML>");

                IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()), "IP SLA Test Configuration Details", detailsText.toString());
            }
        });

        detailsButton.setEnabled(false);

        previewCliButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                previewCliButton.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // The edits are applied before the preview, so the CLI shown matches the ports
                // currently in the fields, not the ones last generated.
                if (model.getAllowsFineTune()) {
                    updateGeneratedTestWithFineTuneSetings();
                    // re-generate configurations with updated data
                    ipSlaConfigureMap = IpSlaSystemTestUiUtils.getIpSlaConfigureMap(model.getOriginalSettings(), generatedTest, services);
                }

                IpSlaSystemTestUiUtils.showModalHtmlTextDialog(SdfUiUtils.getParentWindow(getOwner()),
                    "Preview CLI", IpSlaSystemTestUiUtils.getPreviewCliHtmlString(services, ipSlaConfigureMap, failedReloadsMap));

                previewCliButton.setCursor(Cursor.getDefaultCursor());
            }
        });

        previewCliButton.setEnabled(false);

        // The fine-tune button takes column 0 with weight 1 and is anchored west. View Errors is
        // anchored east in column 1, so the two are pushed apart, and Preview CLI sits at the
        // right edge with a small gap.
        final GridBagConstraints fineTuneButtonConstraints = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        buttonPanel.add(summaryFineTuneButton, fineTuneButtonConstraints);

        final GridBagConstraints viewErrorsButtonConstraints = new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        buttonPanel.add(viewErrorsButton, viewErrorsButtonConstraints);

        final GridBagConstraints previewCliButtonConstraints = new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
            new Insets(0, 4, 0, 0), 0, 0);
        buttonPanel.add(previewCliButton, previewCliButtonConstraints);

        buttonPanel.validate();

        // The other buttons take Preview CLI's preferred size so all of them render at the same
        // width despite different labels.
        summaryFineTuneButton.setPreferredSize(previewCliButton.getPreferredSize());
        viewErrorsButton.setPreferredSize(previewCliButton.getPreferredSize());
        detailsButton.setPreferredSize(previewCliButton.getPreferredSize());

        buttonPanel.validate();

        return buttonPanel;
    }

    /**
     * Adds a horizontal separator spanning the given columns and returns the next free row. At row
     * 0 nothing is added and the row is returned unchanged, so a block never starts with a line.
     */
    private int addSeparator(JPanel panel, int row, int startColumn, int columns) {
        if (row > 0) {
            final GridBagConstraints separatorConstraints = new GridBagConstraints(startColumn, row, columns, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);
            panel.add(new JSeparator(), separatorConstraints);
            ++row;
        }

        return row;
    }

    /**
     * Prefix for banner names. "HUB: " or "SPOKE: " is used only under hub-and-spoke topology when
     * the endpoint is found in the matching list, and "DEVICE: " in every other case, including
     * mesh.
     */
    private String getEndPointDesignation(IpSlaSystemTestEndPoint endPoint) {
        String designation = "DEVICE: ";

        if (model.getTopologyType() == IpSlaSystemTestTopologyType.HUB_AND_SPOKE) {
            if (model.getHubEndPoints().contains(endPoint)) {
                designation = "HUB: ";
            } else if (model.getSpokeEndPoints().contains(endPoint)) {
                designation = "SPOKE: ";
            }
        }

        return designation;
    }

    /**
     * Draws a two-row banner for a connection, with the source on the left (columns 1 to 3) and
     * the destination on the right (columns 4 to 6): names on the first row and IP addresses on
     * the second. It returns the row after the banner, that is row + 2. Device names are looked up
     * through services and may throw DeviceNotFoundException.
     */
    private int addDeviceConnectionLabel(JPanel panel, int row, IpSlaSystemTestEndPoint endPoint1, IpSlaSystemTestEndPoint endPoint2) throws DeviceNotFoundException {
        String device1Name = (endPoint1.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) ? IpSlaSystemTestUiUtils.getDeviceName(services, endPoint1.getDeviceSerial()) : "";
        // A non-device source gets an empty name and no label text, while a non-device destination
        // is named by its string form and shows no IP address.
        String device2Name = (endPoint2.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) ? IpSlaSystemTestUiUtils.getDeviceName(services, endPoint2.getDeviceSerial()) : endPoint2.toString();

        final JPanel backgroundPanel = new JPanel();
        // The colours are swapped on purpose: the banner fill uses the grid's foreground colour
        // and the labels use its background colour, giving a reversed-colour header.
        backgroundPanel.setBackground(panel.getForeground());

        final JLabel device1NameLabel = new JLabel();
        device1NameLabel.setOpaque(false);
        device1NameLabel.setFont(device1NameLabel.getFont().deriveFont(Font.BOLD));
        device1NameLabel.setForeground(panel.getBackground());

        if (!"".equals(device1Name)) {
            String designation = getEndPointDesignation(endPoint1);
            device1NameLabel.setText(designation + device1Name);
        }

        final JLabel device1IpLabel = new JLabel(endPoint1.getIpAddress().format());
        device1IpLabel.setOpaque(false);
        device1IpLabel.setFont(device1IpLabel.getFont().deriveFont(Font.BOLD));
        device1IpLabel.setForeground(panel.getBackground());

        final JLabel device2NameLabel = new JLabel();
        device2NameLabel.setOpaque(false);
        device2NameLabel.setFont(device2NameLabel.getFont().deriveFont(Font.BOLD));
        device2NameLabel.setForeground(panel.getBackground());

        if (!"".equals(device2Name)) {
            String designation = getEndPointDesignation(endPoint2);
            device2NameLabel.setText(designation + device2Name);
        }

        final JLabel device2IpLabel = new JLabel((endPoint2.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) ? endPoint2.getIpAddress().format() : "");
        device2IpLabel.setOpaque(false);
        device2IpLabel.setFont(device2IpLabel.getFont().deriveFont(Font.BOLD));
        device2IpLabel.setForeground(panel.getBackground());

        // add device1NameLabel, device2NameLabel
        final GridBagConstraints device1NameLabelConstraints = new GridBagConstraints(1, row, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(8, 0, 0, 0), 0, 0);
        panel.add(device1NameLabel, device1NameLabelConstraints);

        final GridBagConstraints device2NameLabelConstraints = new GridBagConstraints(4, row, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(8, 8, 0, 8), 0, 0);
        panel.add(device2NameLabel, device2NameLabelConstraints);

        ++row;

        // add device1IpLabel, device2IpLabel
        final GridBagConstraints device1IpLabelConstraints = new GridBagConstraints(1, row, 3, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 0, 8, 0), 0, 0);
        panel.add(device1IpLabel, device1IpLabelConstraints);

        final GridBagConstraints device2IpLabelConstraints = new GridBagConstraints(4, row, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(0, 8, 8, 8), 0, 0);
        panel.add(device2IpLabel, device2IpLabelConstraints);

        // The fill is added after the labels and spans both banner rows across all seven columns.
        // Swing paints later-added children underneath earlier ones, so the fill stays behind the
        // text.
        final GridBagConstraints backgroundPanelConstraints = new GridBagConstraints(0, row - 1, 7, 2, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0);
        panel.add(backgroundPanel, backgroundPanelConstraints);

        ++row;

        return row;
    }

    /**
     * Adds one port row for a test and records its two fields under the test id in
     * newEditableFieldsMap. Fields from the previous build are reused when present, keeping their
     * typed text. A reverse row mirrors the column order so the left side always belongs to the
     * banner's left device. It returns the next row.
     */
    private int addPortTestComponents(final JPanel panel, final JPanel testTypePanel, final Map<IpSlaSystemTestTestId, Map<EditableIpSlaValueField, ParsedValue<?>>> newEditableFieldsMap, int row, final boolean reverse, final IpSlaSystemTestTestId systemTestId, final Throwable throwable, final String sourcePortString, final String destPortString) {
        final Map<EditableIpSlaValueField, ParsedValue<?>> valueFieldMap = new EnumMap<>(EditableIpSlaValueField.class);

        final JLabel sourcePortLabel = new JLabel("Source Port:");
        sourcePortLabel.setEnabled(throwable == null);

        final ValidatingTextField<Integer> sourcePortTextField;

        // Reuse is looked up in the current map, not the new one, so an existing field and its
        // text carry over to the rebuilt grid.
        if ((editableFieldsMap != null) && editableFieldsMap.containsKey(systemTestId) && editableFieldsMap.get(systemTestId).containsKey(EditableIpSlaValueField.SOURCE_PORT)) {
            sourcePortTextField = (ValidatingTextField<Integer>) editableFieldsMap.get(systemTestId).get(EditableIpSlaValueField.SOURCE_PORT);
        } else {
            // New fields accept up to five digits as typed, and the parser decides whether the
            // number is a valid port. They start with the test's current port, are disabled when
            // the source device failed to reload, and select their text when focused.
            sourcePortTextField = new ValidatingTextField<>("([0-9]{0,5})", IpSlaSystemTestParsers.UNSIGNED_SHORT_PARSER_NO_ZERO, ValidatingTextField.FeedbackType.BOX_OUTLINE);
            sourcePortTextField.setText(sourcePortString);
            sourcePortTextField.setColumns(7);
            sourcePortTextField.setEnabled(throwable == null);
            SdfUiUtils.setupAutoTextSelection(sourcePortTextField);
        }

        valueFieldMap.put(EditableIpSlaValueField.SOURCE_PORT, sourcePortTextField);

        final JLabel directionIcon = new JLabel(SDFIconsFactory.getImageIcon(!reverse ? "/com/melritix/lanet/commons/ui/images/arrow_right.png"
                : "/com/melritix/lanet/commons/ui/images/arrow_left.png"));

        final JLabel destPortLabel = new JLabel("Destination Port:");
        destPortLabel.setEnabled(throwable == null);

        final ValidatingTextField<Integer> destPortTextField;

        if ((editableFieldsMap != null) && editableFieldsMap.containsKey(systemTestId) && editableFieldsMap.get(systemTestId).containsKey(EditableIpSlaValueField.DESTINATION_PORT)) {
            destPortTextField = (ValidatingTextField<Integer>) editableFieldsMap.get(systemTestId).get(EditableIpSlaValueField.DESTINATION_PORT);
        } else {
            destPortTextField = new ValidatingTextField<>("([0-9]{0,5})", IpSlaSystemTestParsers.UNSIGNED_SHORT_PARSER_NO_ZERO, ValidatingTextField.FeedbackType.BOX_OUTLINE);
            destPortTextField.setText(destPortString);
            destPortTextField.setColumns(7);
            destPortTextField.setEnabled(throwable == null);
            SdfUiUtils.setupAutoTextSelection(destPortTextField);
        }

        valueFieldMap.put(EditableIpSlaValueField.DESTINATION_PORT, destPortTextField);

        newEditableFieldsMap.put(systemTestId, valueFieldMap);

        JTextArea statusArea = new JTextArea();
        statusArea.setBorder(null);
        statusArea.setWrapStyleWord(true);
        statusArea.setLineWrap(true);
        statusArea.setEditable(false);
        statusArea.setFocusable(false);
        statusArea.setOpaque(false);
        statusArea.setForeground(Color.red);

        if (throwable != null) {
            statusArea.setText("See \"View Errors\"");
        }

        // The test-type panel is placed only on the forward row. For a bidirectional connection it
        // spans three rows: this row, the reverse row's separator (which starts at column 1) and
        // the reverse row itself.
        if (!reverse) {
            final GridBagConstraints testTypePanelConstraints = new GridBagConstraints(0, row, 1, systemTestId.getConnection().isBidirectional() ? 3 : 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 8, 0, 16), 0, 0);
            panel.add(testTypePanel, testTypePanelConstraints);
        }

        // add sourcePortLabel, sourcePortTextField, directionIcon, destPortLabel, and destPortTextField
        final GridBagConstraints sourcePortLabelConstraints = new GridBagConstraints(1, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        // On a reverse row the destination port comes first. For example, under an A to B banner a
        // B to A test reads "Destination Port [6001] ← Source Port [5001]", so A's port stays in
        // the left column.
        panel.add(!reverse ? sourcePortLabel : destPortLabel, sourcePortLabelConstraints);

        final GridBagConstraints sourcePortFieldConstraints = new GridBagConstraints(2, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 4, 0, 8), 0, 0);
        panel.add(!reverse ? sourcePortTextField : destPortTextField, sourcePortFieldConstraints);

        final GridBagConstraints directionIconConstraints = new GridBagConstraints(3, row, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(4, 0, 4, 0), 0, 0);
        panel.add(directionIcon, directionIconConstraints);

        final GridBagConstraints destPortLabelConstraints = new GridBagConstraints(4, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 8, 0, 0), 0, 0);
        panel.add(!reverse ? destPortLabel : sourcePortLabel, destPortLabelConstraints);

        // Without an error the destination field spans columns 5 and 6 and absorbs extra width.
        // With an error it keeps column 5 only, and the red note takes column 6 with the weight.
        final GridBagConstraints destPortFieldConstraints = new GridBagConstraints(5, row, (throwable != null) ? 1 : 2, 1, throwable != null ? 0 : 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 4, 0, 8), 0, 0);
        panel.add(!reverse ? destPortTextField : sourcePortTextField, destPortFieldConstraints);

        if (throwable != null) {
            final GridBagConstraints statusAreaConstraints = new GridBagConstraints(6, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 8), 0, 0);
            panel.add(statusArea, statusAreaConstraints);
        }

        ++row;

        return row;
    }

    /**
     * Builds the label panel for a video test, showing the type and traffic profile over the
     * instance number, and hands the rest to addPortTestComponents. A traffic profile that maps to
     * a known video profile shows that profile's display name, and otherwise the raw profile
     * string is shown.
     */
    private int addVideoTestComponents(final JPanel panel, final Map<IpSlaSystemTestTestId, Map<EditableIpSlaValueField, ParsedValue<?>>> newEditableFieldsMap, int row, final boolean reverse, final IpSlaSystemTestTestId systemTestId, final VideoIpSla videoTest, final Throwable throwable) {
        IpSla.VideoProfile videoProfile = IpSla.VideoProfile.getEnumFromCliString(videoTest.getTrafficProfile());
        String videoLabelText = (videoProfile != null) ? (videoTest.getType().getDisplayName() + " - " + videoProfile.getDisplayName())
                : (videoTest.getType().getDisplayName() + " - " + videoTest.getTrafficProfile());

        final String sourcePortString = String.valueOf(videoTest.getSourcePort());
        final String destPortString = String.valueOf(videoTest.getDestPort());

        JLabel testTypeLabel = new JLabel(videoLabelText);
        testTypeLabel.setFont(testTypeLabel.getFont().deriveFont(Font.BOLD));

        JLabel testIterationLabel = new JLabel("Test #" + String.valueOf(systemTestId.getInstanceNum()));
        testIterationLabel.setFont(testIterationLabel.getFont().deriveFont(Font.BOLD));

        final JPanel testTypePanel = new JPanel(new GridBagLayout());

        final GridBagConstraints testTypeLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        testTypePanel.add(testTypeLabel, testTypeLabelConstraints);

        final GridBagConstraints testIterationLabelConstraints = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        testTypePanel.add(testIterationLabel, testIterationLabelConstraints);

        return addPortTestComponents(panel, testTypePanel, newEditableFieldsMap, row, reverse, systemTestId, throwable, sourcePortString, destPortString);
    }

    /**
     * Same as the video variant but labelled only with the test type's display name, since jitter
     * tests have no traffic profile.
     */
    private int addJitterTestComponents(final JPanel panel, final Map<IpSlaSystemTestTestId, Map<EditableIpSlaValueField, ParsedValue<?>>> newEditableFieldsMap, int row, final boolean reverse, final IpSlaSystemTestTestId systemTestId, final JitterIpSla jitterTest, final Throwable throwable) {
        final String sourcePortString = String.valueOf(jitterTest.getSourcePort());
        final String destPortString = String.valueOf(jitterTest.getDestPort());

        JLabel testTypeLabel = new JLabel(jitterTest.getType().getDisplayName());
        testTypeLabel.setFont(testTypeLabel.getFont().deriveFont(Font.BOLD));

        JLabel testIterationLabel = new JLabel("Test #" + String.valueOf(systemTestId.getInstanceNum()));
        testIterationLabel.setFont(testIterationLabel.getFont().deriveFont(Font.BOLD));

        final JPanel testTypePanel = new JPanel(new GridBagLayout());

        final GridBagConstraints testTypeLabelConstraints = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        testTypePanel.add(testTypeLabel, testTypeLabelConstraints);

        final GridBagConstraints testIterationLabelConstraints = new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0);
        testTypePanel.add(testIterationLabel, testIterationLabelConstraints);

        return addPortTestComponents(panel, testTypePanel, newEditableFieldsMap, row, reverse, systemTestId, throwable, sourcePortString, destPortString);
    }

    /**
     * Scrolls both bars to their minimum, which is the top-left. The scroll is deferred with
     * invokeLater so it happens after the layout queued by the preceding validate calls; scrolling
     * right away could be undone when the new view's size is applied.
     */
    private void resetScrollPane() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollPane.getHorizontalScrollBar().getModel().setValue(scrollPane.getHorizontalScrollBar().getModel().getMinimum());
                scrollPane.getVerticalScrollBar().getModel().setValue(scrollPane.getVerticalScrollBar().getModel().getMinimum());
            }
        });
    }

    @Override
    public JComponent createWizardContent() {
        JPanel mainPanel = new JPanel(new GridBagLayout());

        summaryPane.setEditable(false);
        // With this client property the HTML pane honours the font set below instead of the HTML
        // default, so the summary matches the rest of the dialog.
        summaryPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
        summaryPane.setContentType("text/html");
        summaryPane.setFont(mainPanel.getFont());
        summaryPane.setOpaque(false);

        scrollPane.setViewportView(summaryPane);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        final JPanel resultPanel = configurationPanel;

        // On resize the grid is limited to the viewport width minus twice the vertical scroll bar
        // width and 8 pixels. For example, with a 600-pixel extent and a 15-pixel bar the grid
        // gets 600 - 30 - 8 = 562 pixels, so rows wrap inside the view instead of widening it.
        scrollPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension size = scrollPane.getViewport().getExtentSize();
                size = new Dimension(size.width - (2 * scrollPane.getVerticalScrollBar().getWidth()) - 8, size.height);
                resultPanel.setMaximumSize(size);
                resultPanel.setSize(size);
                resultPanel.validate();
            }
        });

        // add scrollPane
        final GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(0, 0, 8, 0), 0, 0);
        mainPanel.add(scrollPane, scrollPaneConstraints);

        // add buttonPanel
        final GridBagConstraints buttonPanelConstraints = new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0);
        mainPanel.add(getButtonPanel(), buttonPanelConstraints);

        return mainPanel;
    }

    @Override
    public void setupWizardButtons() {
        boolean first = getSelectedStepIndex() == 0;
        boolean last = getSelectedStepIndex() == (getSteps().size() - 1);
        boolean settingsValid = areSettingsValid();

        // 3301 enables a button, 3302 disables it, 3307 makes it the default button
        fireButtonEvent(!first ? 3301 : 3302, "BACK");
        fireButtonEvent((!last && settingsValid && haveCapabilityAccess) ? 3301 : 3302, "NEXT");
        fireButtonEvent((last && settingsValid) ? 3301 : 3302, "FINISH");
        fireButtonEvent(3307, settingsValid ? "NEXT" : "BACK");
    }

    @Override
    public void stateChanged(boolean isValid) {
        setupWizardButtons();
    }
}
