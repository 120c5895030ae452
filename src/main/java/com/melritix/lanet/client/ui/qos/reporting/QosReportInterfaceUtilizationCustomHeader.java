/*
 * Builds the Swing header panel for a QoS interface bandwidth/utilization report and keeps the
 * report's QosReportParams in step with its controls. The constructor lays out the title,
 * time-range buttons, device, interface and bin combos, the bandwidth/utilization radio pair and
 * an execute button, then loads the saved parameters into those controls while an isLoading flag
 * stops any saving. After that, most control events call saveFields, which copies the selections
 * back into the params. Choosing a device rebuilds the interface combo from either the SDF
 * configuration or historical device data. A copy of the starting params is kept so that close can
 * restore it for reports that are not canned.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.reporting.ManualBinDuration;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Header used by the utilization report panel; callers place getHeaderPanel in their view and can
 * run the report through executeReport.
 */
public class QosReportInterfaceUtilizationCustomHeader implements QosReportHeaderInterface {

  private static final Logger LOGGER = LogManager.getLogger();
  /**
   * Static formatter used by every instance in setCustomTimeLabel; hh gives a 12-hour clock, so
   * the trailing a (AM/PM marker) is what tells morning from afternoon.
   */
  private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");



  private final ClientServices services;
  private final String reportLabel;
  private final Class<?> clazz;
  private final QosReportHeaderConfig qosReportHeaderConfig;
  private final QosReport qosReport;
  private final QosReportParams qosReportParams;
  private final InterfaceBandwidthUtilizationReportPanel utilizationPanel;

  private JPanel headerPanel;
  private JComboBox deviceCombo;
  private JComboBox interfaceCombo;
  private JComboBox<ManualBinDuration> manualBinDurationCombo;
  private JRadioButton viewBandwidthButton = new JRadioButton("Bandwidth");
  private JRadioButton viewUtilizationButton = new JRadioButton("Utilization");

  /**
   * Sorted interface names of the selected device as read from the service; a saved interface that
   * addInterfaces adds back is not in this list. getInterfaces returns this list object itself.
   */
  private final List<String> interfaceComboValues = new ArrayList<>();
  private final JLabel customTimeLabel = new JLabel("");

  /**
   * Still null while the constructor runs, so the button starts with no action until
   * setExecutionAction supplies one.
   */
  protected Action executeButtonAction;
  private JButton executeButton;
  private final List<JButton> timeComponents = new ArrayList<>();
  private CustomTimePopup popup;
  /**
   * Set only for the duration of loadFields so that the selection changes it makes do not write
   * back into the params.
   */
  private boolean disableAutoSave;

  private JButton openFilterDeviceDialogButton;
  /**
   * True from construction until loadFields finishes; while it is set, saveFields returns at once,
   * including for saves fired by initDeviceCombo's selection.
   */
  private final AtomicBoolean isLoading = new AtomicBoolean(true);
  /**
   * Snapshot taken in the constructor before any control is built or selected, so it holds the
   * params as they were passed in; resetReport puts it back.
   */
  private QosReportParams originalReportParameters;

  /**
   * Order matters: buildHeaderPanel must run first because loadFields needs timeComponents, popup
   * and the combos. isLoading is cleared only after loading, and a canned report then gets one
   * save so its params reflect what the controls show.
   */
  public QosReportInterfaceUtilizationCustomHeader(InterfaceBandwidthUtilizationReportPanel utilizationPanel, ClientServices services, QosReport qosReport, Class<?> clazz, String reportLabel, QosReportHeaderConfig qosReportHeaderConfig) {
    ValidationUtils.checkNull(utilizationPanel);
    ValidationUtils.checkNull(services);
    ValidationUtils.checkNull(qosReport);
    ValidationUtils.checkNull(clazz);
    ValidationUtils.checkNull(reportLabel);
    this.utilizationPanel = utilizationPanel;
    this.isLoading.set(true);
    this.services = services;
    this.qosReport = qosReport;
    this.clazz = clazz;
    this.reportLabel = reportLabel;
    this.qosReportHeaderConfig = qosReportHeaderConfig;
    this.qosReportParams = qosReport.getQosReportParams();
    this.originalReportParameters = new QosReportParams(qosReportParams);
    buildHeaderPanel();
    loadFields();
    isLoading.set(false);
    if (getReport().isCannedReport()) {
      saveFields(qosReport);
    }
  }

  /**
   * setupLayout must come first because it creates headerPanel, which every later add uses.
   * initDeviceCombo runs last because selecting a device fills interfaceCombo, which must already
   * exist.
   */
  private void buildHeaderPanel() {
    setupLayout(ReportPanel.class);
    createDeviceComboBox();
    addReportLabel(reportLabel);
    createTimeButtons(qosReport);


    // Shared by the interface and bin combos; any change in them copies all fields into the
    // report.
    final ActionListener actionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveFields(qosReport);
      }
    };

    interfaceCombo = new JComboBox();
    interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    interfaceCombo.setMinimumSize(new Dimension(10, 20));
    interfaceCombo.setPreferredSize(new Dimension(200, 20));
    headerPanel.add(interfaceCombo, "cell 0 3,width 150::");
    // addInterfaces later removes the first listener of this combo, which at that point is this
    // shared listener, and adds its own in its place.
    interfaceCombo.addActionListener(actionListener);

    manualBinDurationCombo = new JComboBox<>();
    manualBinDurationCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    manualBinDurationCombo.setMinimumSize(new Dimension(10, 20));
    manualBinDurationCombo.setPreferredSize(new Dimension(200, 20));
    manualBinDurationCombo.setRenderer(new ManualBinDurationComboRenderer());
    // The first item added to an empty combo becomes the selection, so AUTO_BIN is the default
    // until loadFields applies a saved bin.
    manualBinDurationCombo.addItem(ManualBinDuration.AUTO_BIN);
    manualBinDurationCombo.addItem(ManualBinDuration.POLLING_RATE);
    manualBinDurationCombo.addItem(ManualBinDuration.ONE_MINUTE);
    manualBinDurationCombo.addItem(ManualBinDuration.FIVE_MINUTES);
    manualBinDurationCombo.addItem(ManualBinDuration.FIFTEEN_MINUTES);
    headerPanel.add(manualBinDurationCombo, "cell 0 4,width 150::");
    manualBinDurationCombo.addActionListener(actionListener);
    // Keeps the bin text in the custom time label current when the bin changes while a custom
    // range is active.
    manualBinDurationCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (ReportRange.CUSTOM.equals(qosReportParams.getReportRange())) {
          setCustomTimeLabel();
        }
      }
    });

    // The radio pair starts from the saved view mode; exactly one is selected.
    boolean isViewBandwidth = getReport().getQosReportParams().isViewBandwidth();
    viewBandwidthButton.setSelected(isViewBandwidth);
    viewBandwidthButton.setOpaque(false);
    viewBandwidthButton.setContentAreaFilled(false);
    viewBandwidthButton.setBorderPainted(false);
    viewBandwidthButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    viewBandwidthButton.setForeground(Color.white);
    // The panel is refreshed before the choice is written to the params; isViewBandwidth already
    // reflects the new radio state because Swing updates the selection before calling listeners.
    viewBandwidthButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        utilizationPanel.refeshPanel();
        if (viewBandwidthButton.isSelected()) {
          getReport().getQosReportParams().setIsViewBandwidth(true);
        }
      }
    });


    viewUtilizationButton.setSelected(!isViewBandwidth);
    viewUtilizationButton.setOpaque(false);
    viewUtilizationButton.setContentAreaFilled(false);
    viewUtilizationButton.setBorderPainted(false);
    viewUtilizationButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    viewUtilizationButton.setForeground(Color.white);
    viewUtilizationButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        utilizationPanel.refeshPanel();
        if (viewUtilizationButton.isSelected()) {
          getReport().getQosReportParams().setIsViewBandwidth(false);
        }
      }
    });

    headerPanel.add(viewBandwidthButton, "cell 0 4");
    headerPanel.add(viewUtilizationButton, "cell 0 4");

    // The group makes the two radio buttons mutually exclusive.
    ButtonGroup group = new ButtonGroup();
    group.add(viewBandwidthButton);
    group.add(viewUtilizationButton);

    executeButton = new JButton();
    executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    if (UiUtils.isWindowsXpLnFActive()) {
      executeButton.setOpaque(false);
    }
    // executeButtonAction is null here; setExecutionAction replaces it later.
    executeButton.setAction(executeButtonAction);
    headerPanel.add(executeButton, "cell 0 3");

    initDeviceCombo();
  }

  /**
   * Never null after construction because the combo always has items and a selection.
   */
  public ManualBinDuration getManualBinDuration() {
    final ManualBinDuration manualBinDuration = (ManualBinDuration)manualBinDurationCombo.getSelectedItem();
    return manualBinDuration;
  }

  public boolean isViewBandwidth() {
    return viewBandwidthButton.isSelected();
  }

  private void createDeviceComboBox() {
    deviceCombo = new JComboBox();
    deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
    deviceCombo.setRenderer(new DeviceInfoComboRenderer());
    deviceCombo.setPreferredSize(new Dimension(300, 20));
    final String params = "cell 0 3,growx 0, w 300";
    headerPanel.add(deviceCombo, params);
    openFilterDeviceDialogButton = new JButton("...");
    openFilterDeviceDialogButton.setOpaque(false);
    headerPanel.add(openFilterDeviceDialogButton, "cell 0 3");
  }

  /**
   * Builds text like start date, start time to end date, end time followed by the bin. The bin
   * starts as the auto value for the range length; "none" becomes the polling-rate name; any
   * selection with a non-null bin duration overrides both. For example, a one-hour range gives
   * duration 3600000 ms, passed to getAutoBinDuration.
   */
  public void setCustomTimeLabel() {
    final Date startDate = qosReportParams.getStartDate();
    final Date endDate = qosReportParams.getEndDate();
    final String startDateString = DATE_FORMAT.format(startDate);
    final String endDateString = DATE_FORMAT.format(endDate);
    final String startTimeString = TIME_FORMAT.format(startDate);
    final String endTimeString = TIME_FORMAT.format(endDate);
    String dateString = startDateString + ", " + startTimeString;
    dateString = dateString + " to " + endDateString + ", " + endTimeString;
    final long duration = endDate.getTime() - startDate.getTime();
    final ManualBinDuration manualBinDuration = getManualBinDuration();
    String bin = QosBinUtils.getAutoBinDuration(duration);
    if ("none".equals(bin)) {
      bin = ManualBinDuration.POLLING_RATE.getDisplayName();
    }

    if (manualBinDuration.getBinDuration() != null) {
      bin = manualBinDuration.getDisplayName();
    }

    customTimeLabel.setText(dateString + "    Data bin: " + bin);
  }

  /**
   * Copies only the start and end dates into the popup; times are not set here.
   */
  public void setCustomDatesWithValues() {
    popup.setStartDate(qosReportParams.getStartDate());
    popup.setEndDate(qosReportParams.getEndDate());
  }

  /**
   * One hyperlink button per QoS range, added in list order, so timeComponents indexes match
   * getQosReportRanges and loadFields can find a button with indexOf. The first button is
   * highlighted, which also sets the report's range, until loadFields picks the saved one.
   */
  private void createTimeButtons(QosReport report) {
    for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
      final JideButton button = createReportRangeButton(reportRange);
      headerPanel.add(button, "flowx,cell 0 2");
      timeComponents.add(button);
    }
    highlightTimeButton(timeComponents.get(0));
  }

  /**
   * The CUSTOM button only toggles the popup; the range, dates and highlight change in the popup's
   * close listener, so the save here records whatever the params hold at the time of the click.
   * Other buttons highlight themselves, set the range and save at once.
   */
  private JideButton createReportRangeButton(final ReportRange reportRange) {
    final JideButton button = new JideButton(reportRange.getDisplayName());
    button.setButtonStyle(JideButton.HYPERLINK_STYLE);
    if (reportRange == ReportRange.CUSTOM) {
      createTimePopup(button);
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (popup.isShowing()) {
            popup.hidePopup();
          } else {
            popup.setOwner(button);
            popup.packPopup();
            popup.showPopup();
          }
          saveFields(qosReport);
        }
      });
    } else {
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          highlightTimeButton(button);
          qosReportParams.setReportRange(reportRange);
          saveFields(qosReport);
        }
      });
    }
    return button;
  }

  /**
   * Orders devices by host name ignoring case, e.g. "alpha" before "Bravo".
   */
  private class DeviceSortByName implements Comparator<DeviceInfo> {

    @Override
    public int compare(DeviceInfo o1, DeviceInfo o2) {
      return o1.getHostName().toLowerCase().compareTo(o2.getHostName().toLowerCase());
    }

  }



  /**
   * Fills the combo with the devices the user may view, then replaces the renderer set in
   * createDeviceComboBox with one that uses the historical device service and client preferences.
   */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private void initDeviceCombo() {
    final List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);
    for (final HistoricalDeviceInfo2 info : devices) {
      deviceCombo.addItem(info);
    }
    deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));
    deviceCombo.addActionListener(new ActionListener() {

      // Detaches the combo's one listener while clearing and refilling so those selection changes
      // do not each trigger a save, then attaches a fresh listener and saves once at the end.
      private void addInterfaces(final Set<String> sortedList, HistoricalDeviceInfo2 device) {
        if (interfaceCombo.getActionListeners().length > 0) {
          interfaceCombo.removeActionListener(interfaceCombo.getActionListeners()[0]);
        }
        interfaceCombo.removeAllItems();
        interfaceComboValues.clear();
        interfaceComboValues.addAll(sortedList);

        // When the device being shown is the one saved in the params, the saved interface is added
        // back even if it is no longer among the selected names; the TreeSet keeps the names
        // sorted and drops a duplicate.
        final DeviceSerial originalDeviceSerial = qosReportParams.getDeviceSerial();
        final String originalInterface = qosReportParams.getDeviceInterface();
        if (device != null && originalDeviceSerial != null && originalDeviceSerial.equals(device.getDeviceSerial())
            && originalInterface != null) {
          sortedList.add(originalInterface);
        }
        for (final String deviceInterface : sortedList) {
          interfaceCombo.addItem(deviceInterface);
        }
        // Always selects the first interface; the saved interface is reselected only by loadFields
        // during construction, not when the user switches devices later.
        final int selectedInterfaceIndex = (interfaceCombo.getItemCount() > 0) ? 0 : -1;
        interfaceCombo.setSelectedIndex(selectedInterfaceIndex);
        interfaceCombo.addActionListener(new ActionListener() {

          @Override
          public void actionPerformed(ActionEvent e) {
            saveFields(qosReport);
          }
        });

        saveFields(qosReport);
      }

      @Override
      public void actionPerformed(ActionEvent e) {
        // Devices that the SDF config manager no longer knows use their historical selected
        // interface names; known devices use their current settings. A null selection, as in an
        // empty combo, leaves the interfaces untouched.
        final HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2)((JComboBox)e.getSource()).getSelectedItem();
        if (device != null) {
          if (services.getSdfConfigManager().getDeviceInfo(device.getDeviceSerial()) == null) {
            final Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(device.getDeviceSerial());
            addInterfaces(new TreeSet<String>(interfaces), device);
          } else {
            final Set<String> interfaces = services.getSdfConfigManager().getDeviceSettings(device.getDeviceSerial()).getSelectedInterfaceNames();
            addInterfaces(new TreeSet<String>(interfaces), device);
          }
        }

      }
    });

    openFilterDeviceDialogButton.addActionListener(new ActionListener() {

      @SuppressWarnings({"rawtypes", "unchecked"})
      @Override
      public void actionPerformed(ActionEvent e) {
        final Window window = SwingUtilities.getWindowAncestor(headerPanel);
        // The dialog gets a Frame parent only when the window holding the header is a Frame;
        // otherwise it gets null.
        final Frame frame = (window != null) && (window instanceof Frame) ? (Frame)window : null;
        FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
      }
    });
    openFilterDeviceDialogButton.setVisible(true);

    // Selects the device matching the saved serial, or the first device if none matches or the
    // serial is null. setSelectedItem fires the listener above, so the interface combo is filled
    // here while saving is still held off by isLoading.
    final DeviceSerial serial = qosReportParams.getDeviceSerial();
    HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;
    for (final HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
      if (historicalDeviceInfo.getDeviceSerial().equals(serial)) {
        historicalDeviceInfoToSelect = historicalDeviceInfo;
        break;
      }
    }

    if (historicalDeviceInfoToSelect != null) {
      deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);
    } else if (deviceCombo.getItemCount() > 0) {
      deviceCombo.setSelectedIndex(0);
    }
  }

  // Combines the day of timeMillis with the time of day of time and stores it in date
  private void setTime(final Date time, final long timeMillis, final Date date) {
    Date tempDate = time;
    final Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
    final Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
    tempCalendar1.setTimeInMillis(timeMillis);
    tempCalendar2.setTime(tempDate);
    tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
    tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
    tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
    tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));
    date.setTime(tempCalendar1.getTimeInMillis());
  }

  /**
   * On close, the popup's chosen dates and times are merged into the params' start and end dates,
   * the label is updated, and the range becomes CUSTOM with its button highlighted; no save
   * happens in this listener.
   */
  private void createTimePopup(final JButton customTimeButton) {
    popup = new CustomTimePopup(services);
    popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
      @Override
      public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
        setTime(popup.getStartTime(), popup.getStartDate().getTime(), qosReportParams.getStartDate());
        setTime(popup.getEndTime(), popup.getEndDate().getTime(), qosReportParams.getEndDate());
        setCustomTimeLabel();
        customTimeLabel.setVisible(true);
        qosReportParams.setReportRange(ReportRange.CUSTOM);
        highlightTimeButton(customTimeButton);
      }
    });
  }

  /**
   * Title goes in row 0 and the custom time label, empty at first, in row 1.
   */
  private void addReportLabel(final String reportTitle) {
    final StyledLabel reportLabel = new StyledLabel(reportTitle);
    reportLabel.setForeground(Color.WHITE);
    headerPanel.add(reportLabel, "flowx,cell 0 0");
    reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));
    customTimeLabel.setForeground(Color.WHITE);
    customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
    headerPanel.add(customTimeLabel, "cell 0 1");
  }

  /**
   * The background is loaded from the classpath relative to the given class. On an IOException the
   * error is logged and headerPanel is not created. The layout has one growing column with a
   * 46-pixel non-growing title row.
   */
  private void setupLayout(Class<?> clazz) {
    Image backgroundImage = null;
    try {
      backgroundImage = ImageIO
          .read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
    } catch (final IOException e) {
      LOGGER.error(e.getMessage(), e);
      return;
    }
    headerPanel = new BackgroundPanel(backgroundImage);
    headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
  }



  /**
   * Device name and serial are written only when a device is selected. The interface is the
   * selected item, otherwise the first item, otherwise the first historical selected name,
   * otherwise an empty string. The range is taken from the report, which highlightTimeButton keeps
   * current, and the report's dates are copied from the params.
   */
  protected void saveFields(QosReport report) {
    if (disableAutoSave || isLoading.get()) {
      return;
    }

    final HistoricalDeviceInfo2 deviceInfo = QosReportUtils.getDeviceInfoFromComboBox(deviceCombo);
    if (deviceInfo != null) {
      report.getQosReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
      report.getQosReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
    }
    String interfaceName = "";
    if (interfaceCombo.getItemCount() > 0) {
      if (interfaceCombo.getSelectedItem() == null) {
        interfaceName = interfaceCombo.getItemAt(0).toString();
      } else {
        interfaceName = interfaceCombo.getSelectedItem().toString();
      }
    } else if ((deviceInfo != null) && services.getHistoricalDeviceInfoService().hasHistoricalInterfaces(deviceInfo.getDeviceSerial())) {
      final Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(deviceInfo.getDeviceSerial());
      if (!interfaces.isEmpty()) {
        interfaceName = (String)interfaces.toArray()[0];
      }
    }
    report.getQosReportParams().setIsViewBandwidth(isViewBandwidth());
    report.getQosReportParams().setBinDuration(getManualBinDuration());
    report.getQosReportParams().setDeviceInterface(interfaceName);
    report.getQosReportParams().setReportRange(getReport().getReportRange());
    report.setStartDate(report.getQosReportParams().getStartDate());
    report.setEndDate(report.getQosReportParams().getEndDate());
  }

  /**
   * Applies the saved range, device, interface and bin to the controls with auto-save disabled.
   * The custom label is set last because it reads the bin combo, which must already hold the saved
   * bin.
   */
  private void loadFields() {
    if (qosReportParams == null) {
      final Exception e = new Exception("Cannot load fields: qosReportParams is null.");
      LOGGER.error(e.getMessage(), e);
      return;
    }
    disableAutoSave = true;
    final ReportRange reportRange = qosReportParams.getReportRange();
    final List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
    final int timeButtonIndex = reportRanges.indexOf(reportRange);
    // Only a custom range needs the popup filled with the saved start and end dates and times.
    if (reportRange.equals(ReportRange.CUSTOM)) {
      popup.setStartDate(qosReportParams.getStartDate());
      popup.setStartTime(qosReportParams.getStartTime());
      popup.setEndDate(qosReportParams.getEndDate());
      popup.setEndTime(qosReportParams.getEndTime());
    }
    highlightTimeButton(timeComponents.get(timeButtonIndex));

    final DeviceSerial serial = qosReportParams.getDeviceSerial();
    if (serial != null) {
      // The device is selected only when the historical service has information for the saved
      // serial; otherwise the selection from initDeviceCombo stays.
      if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
        final HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(
            serial);
        deviceCombo.setSelectedItem(device);
      }
    }

    if (qosReportParams.getDeviceInterface() != null) {
      interfaceCombo.setSelectedItem(qosReportParams.getDeviceInterface());
    }

    final ManualBinDuration binDuration = qosReportParams.getBinDuration();
    if (binDuration != null) {
      manualBinDurationCombo.setSelectedItem(binDuration);
    }
    if (reportRange.equals(ReportRange.CUSTOM)) {
      setCustomTimeLabel();
    }
    disableAutoSave = false;
  }

  /**
   * Dims every other range button and clears the custom label unless the custom button is chosen.
   * The report's range is found from the button's text, so each button's text must be the display
   * name of its ReportRange.
   */
  private void highlightTimeButton(final JButton button) {
    for (final JComponent component : timeComponents) {
      if (!component.equals(button)) {
        component.setFont(ReportViewConstants.TIME_LABEL_FONT);
        component.setForeground(Color.LIGHT_GRAY);
      }
    }
    final String buttonText = button.getText();
    if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
      customTimeLabel.setText("");
    }
    button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
    button.setForeground(Color.WHITE);
    getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
  }

  @Override
  public QosReport getReport() {
    return qosReport;
  }

  public JPanel getHeaderPanel() {
    return headerPanel;
  }

  public JLabel getCustomTimeLabel() {
    return customTimeLabel;
  }

  public String getSelectedInterface() {

    // Returns null when the combo has no selection, such as for a device without interfaces.
    return (interfaceCombo.getSelectedItem() != null) ? interfaceCombo.getSelectedItem().toString() : null;
  }


  public List<String> getInterfaces() {

    return interfaceComboValues;
  }

  /**
   * Also updates the button already on the panel, whose action was null when built.
   */
  public void setExecutionAction(Action executionAction) {
    executeButtonAction = executionAction;
    getExecuteButton().setAction(executeButtonAction);
  }

  public JButton getExecuteButton() {
    return executeButton;
  }

  /**
   * Returns null when the device combo is empty.
   */
  public DeviceSerial getDeviceSerial() {
    final Object selectedItem = deviceCombo.getSelectedItem();
    if (selectedItem != null) {
      return ((HistoricalDeviceInfo2)selectedItem).getDeviceSerial();
    }
    return null;
  }

  /**
   * Non-canned reports get back the params they started with, dropping edits made through this
   * header; canned reports keep the edited values.
   */
  public void close() {
    if (!qosReport.isCannedReport()) {
      resetReport();
    }
    popup = null;
  }

  private void resetReport() {
    // Puts back the snapshot object taken in the constructor, not a new copy of it.
    qosReport.setQosReportParams(originalReportParameters);
  }

  @Override
  public void executeReport() {
    // Runs the report as if the user pressed the button, so the button's current action performs
    // the work.
    executeButton.doClick();
  }

}
