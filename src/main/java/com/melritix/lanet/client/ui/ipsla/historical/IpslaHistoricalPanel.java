/*
 * Hosts the historical IP SLA charts for one device: a command bar with a test-type dropdown and a
 * screen-capture button sits above an IpslaChartsPanel. The constructor resolves the test type and
 * reads the polling interval and sample count from client preferences before building the UI,
 * because the charts panel is created with those values. Selecting a type, capturing, updating and
 * closing are all delegated to the charts panel.
 */
package com.melritix.lanet.client.ui.ipsla.historical;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.device.IpslaChartsPanel;
import com.melritix.lanet.client.ui.technology.TechnologyPanel;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.dto.ipsla.historical.IpslaHistoricalChartsDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaHistoricalPanel extends TechnologyPanel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;

    private DeviceSerial deviceSerial;
    private IpSla.Type testType;
    private IpslaChartsPanel chartsPanel;
    /**
     * pollInterval and sampleCount are read once from preferences at construction and only passed
     * to the charts panel.
     */
    private long pollInterval;
    private int sampleCount;
    private JideSplitButton testTypeButton;

    public IpslaHistoricalPanel(Frame parent, ClientServices services, DeviceSerial deviceSerial, IpSla.Type testType) {
        super(TechnologyType.IPSLA);
        // Services and serial must be non-null; a null testType is allowed and resolved from
        // preferences below.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        this.services = services;
        this.deviceSerial = deviceSerial;
        ClientPreferences preferences = services.getClientPreferences();
        // With no explicit type, the saved "ipslaChartType" preference name is mapped back to an
        // IpSla.Type.
        if (testType == null) {
            String pref = preferences.getGeneralStringPreference("ipslaChartType");
            this.testType = IpSla.Type.getEnumForName(pref);
        } else {
            this.testType = testType;
        }
        this.pollInterval = preferences.getGeneralLongPreference("historicalPollingInterval");
        this.sampleCount = preferences.getGeneralIntPreference("historicalSampleCount");

        // The command bar is built before chartsPanel exists, which works only because its actions
        // read chartsPanel when clicked, not when created.
        setLayout(new BorderLayout());
        add(createCommandBar(), BorderLayout.NORTH);
        add(createChartsPanel(), BorderLayout.CENTER);
    }

    private JComponent createCommandBar() {
        CommandBar commandBar = new CommandBar();
        commandBar.setStretch(true);
        commandBar.setMenuBar(true);
        commandBar.add(createTestTypeButton());
        commandBar.addSeparator();
        commandBar.add(createScreenCaptureButton());
        return commandBar;
    }

    private JideSplitButton createTestTypeButton() {
        // The label starts as the initial type and is replaced with the chosen type's display name
        // on each selection.
        testTypeButton = new JideSplitButton(testType.getDisplayName());
        testTypeButton.setAlwaysDropdown(true);
        // One menu entry is added per charting-supported type. Choosing one switches the charts
        // panel by the enum constant's name, not its display name.
        for (final IpSla.Type type : Arrays.asList(IpSla.Type.CHARTING_SUPPORTED)) {
            final String displayName = type.getDisplayName();
            testTypeButton.add(new AbstractAction(displayName) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    testTypeButton.setText(displayName);
                    chartsPanel.updateChartDisplay(type.name());
                }
            });
        }
        testTypeButton.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        return testTypeButton;
    }

    private JideButton createScreenCaptureButton() {
        JideButton screenCaptureButton = new JideButton(new AbstractAction("",
                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/capture_image.png")) {

            @Override
            public void actionPerformed(ActionEvent ae) {
                chartsPanel.captureScreen();
            }
        });
        screenCaptureButton.setToolTipText("Capture Image");
        screenCaptureButton.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        return screenCaptureButton;
    }

    private JComponent createChartsPanel() {
        // This must run after the preference values are assigned in the constructor, since they
        // are passed in here.
        chartsPanel = new IpslaChartsPanel(services, deviceSerial, testType, pollInterval, sampleCount, true);
        return chartsPanel;
    }

    /**
     * The chart data is applied first, then the x-axis is set to the DTO's start and end.
     */
    public void updateCharts(IpslaHistoricalChartsDto histChartDto) {
        chartsPanel.updateCharts(histChartDto.getChartDto());
        chartsPanel.setXAxisRange(histChartDto.getStart(), histChartDto.getEnd());
    }

    @Override
    public void close() {
        // Close is forwarded to the charts panel, and the null check skips it if the panel was
        // never created.
        if (chartsPanel != null) {
            chartsPanel.close();
        }
    }
}
