/*
 * Builds and drives a two-row docked toolbar that replays one device's historical flow data across
 * a chosen day. Range, current position, polling interval, frame rate and the playing flag are
 * kept in an NFHistoricalPlaybackState. Each setter replaces that state with the value its setter
 * returns and pushes it to the controller with a synchronous update-state request. Picking a date
 * or interval fires an async entry-count request, whose NFDeviceHistoricalEntryCountEvent comes
 * back through update(ModelEvent); that handler fits the range to the data, places the slider and
 * asks either for a data frame or for an empty view. The play, pause and step buttons call back
 * into startPlay, pause, stepForward and stepBackward, and while playing each NFEvent advances the
 * position. cleanUp pauses, releases the registered actions and unsubscribes.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarHolderPanel;
import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.combobox.DefaultDateModel;
import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFEmptyEvent;
import com.melritix.lanet.client.core.netflow.event.NFEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.netflow.model.playback.NFHistoricalPlaybackState;
import com.melritix.lanet.client.core.netflow.request.playback.NFHistoricalPlaybackUpdateStateRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackTimerRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewEmptyRequest;
import com.melritix.lanet.client.core.netflow.request.playback.NFPlaybackViewRefreshRequest;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.CustomListComboBox;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.action.UiSettingsStorable;
import com.melritix.lanet.client.ui.netflow.device.NFProgressDialog;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.client.ui.netflow.event.NFNewFilterDialogEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.frame.FlexFlowPlaybackFrame;
import com.melritix.lanet.client.ui.topology.NetflowTopology;
import com.melritix.lanet.client.ui.topology.PlaybackDeviceTopologyController;
import com.melritix.lanet.client.ui.topology.system.SystemTopologyButtonSynchronizer;
import com.melritix.lanet.client.ui.topology.system.SystemViewUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.CalendarUtil;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListenerImpl;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.TimeServiceUtil;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This controls the playback and date selection of history on timeline for reports. <br>
 * NFPlaybackBar controls play, pause, plus next and previous. Also filters and color mapping are controlled here too.
 */
public class NFPlaybackBar implements UiSettingsStorable, DefaultDateRequester, ModelSubscriber, NFPlayer, ViewSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String FRAME_FRESH_TOOLTIP = "The rate to play each interval.";
    /**
     * Same pattern as TIME_FORMAT, but setCurrentTimeLabel builds a fresh SimpleDateFormat from it
     * on every call instead of sharing one instance.
     */
    private static final String PLAYBACK_SHOW_DATE_FORMAT = "hh:mm:ss aa";
    /**
     * Delay sent to the server timer when the "Fastest" rate (10000.0) is selected, instead of
     * polling interval divided by rate.
     */
    public static final long FASTEST_RATE_DELAY_MILLIS = 1000;

    /**
     * Only used to find the owning frame for progress dialogs and the display filter dialog.
     */
    private final Container parent;
    /**
     * Written only by playbackIsValid, and only while not playing; it decides whether labels show
     * real times or "No data available." and the current day.
     */
    private boolean validPlaybackDate = false;
    private final CommandBar barTop = new CommandBar();

    private final CommandBar barBottom = new CommandBar();
    /**
     * Shared formatter used by getTimeString for the start and end range labels.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss aa");

    /**
     * Created at the end of initComponents, handed out by getBar and emptied by cleanUp.
     */
    private DockableBarHolderPanel bar;

    /**
     * Historical-playback view id that keys view settings, entry-count requests, filter actions
     * and the filter-dialog events accepted in update(ViewEvent).
     */
    private final NFViewId viewId = NFViewId.getInstance(NFViewId.Type.HISTORICAL_PLAYBACK);
    private final NFController controller;

    private final DeviceSerial deviceSerial;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    /**
     * Actions added here receive initComponentState, saveUiSettings and cleanUp in one loop each;
     * the play, pause, step and display filter listeners are not added.
     */
    private final List<NFAction<?>> actions = new ArrayList<>();

    private PlaybackFrameRateCombobox rateFrame;

    private DateComboBox dateComboBox;

    private PlaybackSlider dateSlider;
    private JLabel startTimeLabel;
    private JLabel endTimeLabel;
    private JLabel labelTime;

    private PlaybackIntervalCombobox intervalComboBox;
    /**
     * Set and read only through setIsAdjustingDateSlider and isAdjustingDateSlider; nothing else
     * in this class consults it.
     */
    private boolean isAdjusting = false;
    private JButton buttonPlay;
    private JButton buttonPause;
    private JButton buttonStepForward;
    private JButton buttonStepBackward;
    private JButton displayFilterButton;

    private NFReportDisplayFilterAction displayFilterAction;
    private ListExComboBox flowTechnologyTypeComboBox;
    private ListExComboBox comboFilter;
    private NFFilterComboPlaybackAction filterComboAction;
    private JButton colorMappingButton;
    private ListExComboBox comboColorMappingTypes;
    private NFColorMappingAction colorMappingAction;
    private ColorMappingComboPlaybackAction actionColorMappingTypes;
    private ListExComboBox comboEndPointTypes;
    private NFSelectEndPointAction actionEndPointTypes;
    /**
     * Most recently opened progress dialog; it is stopped when an entry-count event, an NFEvent or
     * an NFEmptyEvent arrives.
     */
    private NFProgressDialog currentProgressDialog;
    /** progress dialogs queued to be closed */
    private Map<NFCommandId, NFProgressDialog> queueCloseDialog = new HashMap<NFCommandId, NFProgressDialog>();
    private final PlaybackDeviceTopologyController topologyController;

    private final NFHeartbeatListener heartbeatListener = new NFHeartbeatListenerImpl();
    /**
     * currentDateSelected holds the day value of the latest combo selection; updateLastQueryDate
     * copies it into lastDateSelected.
     */
    private volatile long lastDateSelected = 0;
    private volatile long currentDateSelected = 0;
    /**
     * Volatile and replaced as a whole by each setter, so readers on other threads see either the
     * old state or the new one.
     */
    private volatile NFHistoricalPlaybackState state;

    /**
     * Set first in cleanUp so that process events arriving during shutdown no longer open progress
     * dialogs.
     */
    private volatile boolean isClosing = false;
    protected final ClientServices clientServices;

    /**
     * Constructs a new playback
     *
     * @param parent the parent container used to locate the frame for dialogs
     * @param clientServices the client services
     * @param controller the controller for this playback
     * @param topologyController the topology controller of this playback
     * @param deviceSerial deviceSerial of this playback to play
     * @param deviceInfoSystemName the deviceInfoSystemName of this playback to play
     * @param deviceInfoIpAddress the deviceInfoIpAddress of this playback to play
     * @param startingDate the starting date of this playback to start on the timeline
     */
    public NFPlaybackBar(Container parent,
                         ClientServices clientServices,
                         NFController controller,
                         PlaybackDeviceTopologyController topologyController,
                         DeviceSerial deviceSerial,
                         String deviceInfoSystemName,
                         String deviceInfoIpAddress,
                         Date startingDate) {
        // Every argument except parent must be non-null; startingDate in particular is
        // dereferenced just below.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(topologyController);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceInfoSystemName);
        ValidationUtils.checkNull(deviceInfoIpAddress);
        ValidationUtils.checkNull(startingDate);

        this.parent = parent;
        this.clientServices = clientServices;

        this.controller = controller;
        this.topologyController = topologyController;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        // The value getDateInMillis returns for the starting date is the base D for the initial
        // state.
        long startingDateLong = NFResources.getDateInMillis(startingDate.getTime());
        // Initial state: start and current at D + 10,000, end at D + 86,400,000 (one day later),
        // polling 30,000 ms, rate 10000.0 and not playing. The 30,000 and 10000.0 agree with the
        // interval and rate combos' default selections.
        state =
            new NFHistoricalPlaybackState(deviceSerial,
                startingDateLong + 10000,
                startingDateLong + 86400000L,
                startingDateLong + 10000,
                30000L,
                10000.0, // note: default rate is Fastest (10000)
                false);

        // Both command bars stretch to the holder's width and can be floated off.
        initSettings(barBottom);
        initSettings(barTop);

        // Components are built before subscribing, because update(ModelEvent) touches the slider,
        // labels and buttons and would hit null fields if an event came first.
        initComponents(startingDate);

        controller.addSubscriber(this);

        // Deferred to the event thread so the first entry-count request goes out after
        // construction has finished.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateLastQueryDate();
                fireRequestDateDefaults();
            }
        });
    }

    /**
     * Copies the latest selected day into lastDateSelected only when it changed.
     */
    private void updateLastQueryDate() {
        if (lastDateSelected != currentDateSelected) {
            lastDateSelected = currentDateSelected;
        }
    }

    private void initSettings(CommandBar initBar) {

        initBar.setStretch(true);
        initBar.setFloatable(true);
    }

    /**
     * Builds the top bar (zoom, technology, filter, color mapping, end points, interval, help) and
     * then the bottom bar (play controls, rate, date, slider, time label). Components appear in
     * the order they are added. It ends by letting every registered action initialise itself and
     * enabling the controls with play on and pause off. Control validity is decided later, when
     * fireRequestDateDefaults disables them and the count event re-enables them.
     */
    private void initComponents(Date startingDate) {
        // create top toolbar
        NetflowTopology topology = topologyController.getTopology();

        JideButton zoomInButton =
            SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_IN),
                false,
                true);
        zoomInButton.setFocusPainted(false);

        barTop.add(zoomInButton);
        barTop.add(SystemViewUtil.createCommandBarButton(topology.getTopologyAction(SystemTopologyButtonSynchronizer.ButtonSelection.ZOOM_OUT),
            false,
            true));
        barTop.addSeparator();
        JPanel technologyTypeComboPanel = new JPanel(new GridLayout(1, 1));
        technologyTypeComboPanel.add(createTechnologyTypeCombo());
        barTop.add(technologyTypeComboPanel);
        displayFilterButton = createDisplayFilterButton();
        barTop.add(displayFilterButton);
        barTop.add(createFilterComboPanel());
        barTop.add(Box.createHorizontalStrut(4));

        // colormap combo box toolbar
        colorMappingButton = createColorMappingButton();
        barTop.add(colorMappingButton);
        barTop.add(createColorMappingComboPanel());

        // end point combo box toolbar
        barTop.add(Box.createHorizontalStrut(4));
        barTop.add(createEndPointLabel());
        barTop.add(createEndPointPanel());
        barTop.add(Box.createHorizontalStrut(8));
        barTop.addSeparator();
        barTop.add(Box.createHorizontalStrut(8));

        // Show x per frame toolbar
        barTop.add(new JLabel("Show "));
        barTop.add(Box.createHorizontalStrut(4));
        barTop.add(createIntervalComboBox());
        barTop.add(Box.createHorizontalStrut(4));
        barTop.add(new JLabel("per frame"));
        barTop.add(Box.createHorizontalStrut(8));
        barTop.addSeparator();
        barTop.add(Box.createHorizontalStrut(4));
        // Expansion pushes the help button to the far right of the stretched bar.
        barTop.addExpansion();
        barTop.add(createHelpButton());

        // bottom toolbar

        buttonPlay = createPlayButton();
        barBottom.add(buttonPlay);

        buttonPause = createPauseButton();
        barBottom.add(buttonPause);

        buttonStepBackward = createStepBackwardButton();
        buttonStepForward = createStepForwardButton();
        barBottom.add(buttonStepBackward);
        barBottom.add(buttonStepForward);

        barBottom.add(Box.createHorizontalStrut(5));
        barBottom.add(new JLabel("Playback"));

        // frame combo box toolbar button
        barBottom.add(createFrameComboBox());
        barBottom.add(Box.createHorizontalStrut(8));
        barBottom.addSeparator();
        barBottom.add(Box.createHorizontalStrut(8));
        barBottom.add(new JLabel("Date:"));

        // date combo box
        dateComboBox = createDateComboBox(startingDate);
        barBottom.add(dateComboBox);
        barBottom.add(Box.createHorizontalStrut(8));

        // start-end time slider
        barBottom.add(createStartTimeLabel());
        barBottom.add(createDateSlider().getSlider());
        barBottom.add(createEndTimeLabel());

        barBottom.add(Box.createHorizontalStrut(8));
        barBottom.addSeparator();
        barBottom.add(Box.createHorizontalStrut(10));
        // Shows "calculating..." until the first setCurrentTimeLabel call replaces it.
        labelTime = new JLabel("calculating...");
        barBottom.add(labelTime);

        // Dock both toolbars into a holder panel
        bar = new DockableBarHolderPanel(null);
        bar.setLayout(new BorderLayout());
        bar.add(barTop, BorderLayout.NORTH);
        bar.add(barBottom, BorderLayout.CENTER);

        // Actions are initialised only after every combo and button exists, since their combos
        // were created by the panel builders above.
        initAllComponentStates();
        enablePlayableComponents(true);
    }

    private void initAllComponentStates() {
        for (NFAction<?> action : actions) {
            action.initComponentState();
        }
    }

    @SuppressWarnings("unused")
    private DateSpinner createTestSpinner() {
        DateSpinner spinner = new DateSpinner();
        return spinner;
    }

    /**
     * The initial calendar starts at the time service's current time and is overwritten by
     * startingDate. The model's maximum is also the current time, so days after today cannot be
     * picked.
     */
    private DateComboBox createDateComboBox(Date startingDate) {
        Calendar initial = clientServices.getTimeService().getCurrentCalendar();
        if (startingDate != null) {
            initial.setTime(startingDate);
        }
        DefaultDateModel model = new DefaultDateModel();
        model.setMaxDate(clientServices.getTimeService().getCurrentCalendar());

        DateComboBox dateComboBox1 = new DateComboBox(model);
        dateComboBox1.setTimeDisplayed(false);
        dateComboBox1.setShowNoneButton(false);
        dateComboBox1.setCalendar(initial);

        // On a real selection the range becomes day + polling interval through day + 86,400,000,
        // and the position moves to the range start. For example, with 30,000 ms and day D, that
        // gives D + 30,000 to D + 86,400,000. The range is set before the position so the position
        // is clamped against the new day. New counts are then requested.
        dateComboBox1.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED && e.getItem() != null) {
                    Calendar calendar = (Calendar) e.getItem();
                    setPlaybackRange(calendar.getTimeInMillis() + getPollingInterval(),
                        calendar.getTimeInMillis() + 86400000L);
                    setCurrentPlaybackTime(calendar.getTimeInMillis() + getPollingInterval());
                    currentDateSelected = NFResources.getDateInMillis(calendar.getTimeInMillis());
                    updateLastQueryDate();
                    fireRequestDateDefaults();
                }
            }
        });

        dateComboBox1.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                // do nothing;
            }

            // If the editor was left empty, the combo is put back to the day of the current range
            // start, so the combo never stays without a date.
            @Override
            public void focusLost(FocusEvent e) {
                // check to see if combo editor is empty using null check
                if (dateComboBox.getSelectedItem() == null) {
                    Calendar date = TimeServiceUtil.getCalendar(NFResources.getDateInMillis(getStartTime()));
                    // null object of the editor will be replaced with current
                    // selected item
                    dateComboBox.setSelectedItem(date, true);
                }

            }

        });

        // restore the selected date when the popup closes without a selection
        dateComboBox1.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // not applicable
            }

            // Same restoration as on focus loss: a popup closed with nothing selected reselects
            // the day of the current range start.
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // check to see if combo editor is empty using null check
                if (dateComboBox.getSelectedItem() == null) {
                    Calendar date = TimeServiceUtil.getCalendar(NFResources.getDateInMillis(getStartTime()));
                    dateComboBox.setSelectedItem(date, true);
                }

            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // not applicable
            }

        });

        // Records the day of the initial date so updateLastQueryDate has a value to copy on the
        // first deferred run.
        currentDateSelected = NFResources.getDateInMillis(initial.getTimeInMillis());
        return dateComboBox1;
    }

    public long getEndTime() {
        return state.getEndTime();
    }

    public long getStartTime() {
        return state.getStartTime();
    }

    @SuppressWarnings("boxing")
    private void setCurrentTimeLabel() {
        setCurrentTimeLabel(getCurrentPlaybackTime());
    }

    /**
     * Sets the current time label for the playback to read the timestamp
     *
     * @param time the time to set as text readable hh:mm:ss aa
     */
    public void setCurrentTimeLabel(long time) {
        if (validPlaybackDate) {
            SimpleDateFormat handleFormat = new SimpleDateFormat(PLAYBACK_SHOW_DATE_FORMAT);
            labelTime.setText("" + handleFormat.format(new Date(time)));
        } else {
            labelTime.setText("No data available.");
        }
    }

    // play button
    private JideButton createPlayButton() {

        JideButton button =
            new JideButton("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/play.png"));

        button.addActionListener(new NFPlaybackPlayAction(this, button, controller, deviceSerial));
        return button;
    }

    /**
     * Interval choices are in milliseconds: 10 s, 30 s, 1 min, 5 min, 30 min and 1 h. Index 1 (30
     * seconds) matches the initial state's polling interval.
     */
    private JPanel createIntervalComboBox() {
        intervalComboBox = new PlaybackIntervalCombobox();
        intervalComboBox.addItem(10000L, "10 seconds");
        intervalComboBox.addItem(30000L, "30 seconds");
        intervalComboBox.addItem(60000L, "1 minute");
        intervalComboBox.addItem(300000L, "5 minutes");
        intervalComboBox.addItem(1800000L, "30 minutes");
        intervalComboBox.addItem(3600000L, "1 hour");

        intervalComboBox.getComboBox().setSelectedIndex(1);
        intervalComboBox.getComboBox().addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A new interval only updates the state and refires the count request with label
                // handling off. The slider's step count is rebuilt when the resulting count event
                // calls setPlaybackRange.
                if (e.getStateChange() == ItemEvent.SELECTED && intervalComboBox.getComboBox().getSelectedItem() != null) {
                    PlaybackIntervalCombobox.IntervalItem selectedItem = (PlaybackIntervalCombobox.IntervalItem) intervalComboBox.getComboBox().getSelectedItem();

                    setPollingInterval(selectedItem.getInterval());
                    fireRequestDateDefaults(false);
                }
            }
        });

        JPanel panel = new JPanel(new GridLayout(1, 1));

        panel.add(intervalComboBox.getComboBox());

        return panel;
    }

    /**
     * Rates are 1.0, 2.0 and 10000.0. Index 2 (Fastest) matches the initial state's 10000.0, and
     * startPlay treats 10000 as a special case.
     */
    private JPanel createFrameComboBox() {
        rateFrame = new PlaybackFrameRateCombobox();

        rateFrame.getComboBox().setToolTipText(FRAME_FRESH_TOOLTIP);
        rateFrame.addItem(1.0, "Normal");
        rateFrame.addItem(2.0, "Faster");
        rateFrame.addItem(10000.0, "Fastest");
        rateFrame.getComboBox().setSelectedIndex(2);
        // The prototype plus two spaces fixes the width, and the minimum size is pinned to that
        // preferred size so the combo is not squeezed.
        rateFrame.getComboBox().setPrototypeDisplayValue("Fastest  ");
        rateFrame.getComboBox().setMinimumSize(rateFrame.getComboBox().getPreferredSize());

        // listener
        rateFrame.getComboBox().addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED events reach the state, so the deselect half of a change is
                // ignored.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setFrameRate(rateFrame.getSelectedRate());
                }
            }
        });

        JPanel panel = new JPanel(new GridLayout(1, 1));

        panel.add(rateFrame.getComboBox());

        return panel;
    }

    // pause button
    private JideButton createPauseButton() {
        JideButton button =
            new JideButton("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/pause.png"));

        button.addActionListener(new NFPlaybackPauseAction(this, button, controller, deviceSerial));
        return button;
    }

    // step forward button
    private JideButton createStepForwardButton() {
        JideButton button =
            new JideButton("",
                SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/play_stepforward.png"));

        button.addActionListener(new NFPlaybackStepForwardAction(this, button, controller, deviceSerial));
        return button;
    }

    // back button action
    private JideButton createStepBackwardButton() {
        JideButton button =
            new JideButton("", SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/play_stepback.png"));

        button.addActionListener(new NFPlaybackStepBackwardAction(this, button, controller, deviceSerial));
        return button;
    }

    /**
     * Range 0 to 1000 and a 10,000 ms interval are placeholders until setDateSliderPlaybackRange
     * sizes the slider to the real day.
     */
    private PlaybackSlider createDateSlider() {
        // the slider is #of intervals; use default values
        PlaybackSlider slider = new PlaybackSlider(0, 1000);

        slider.getSlider().setPreferredSize(new Dimension(380, 32));

        slider.setPollingInterval(10000L);

        // set a default time
        slider.setTime(0L);

        // NFDateSliderListener gets this bar so slider moves can call back into it.
        slider.getSlider().addChangeListener(new NFDateSliderListener(this));

        dateSlider = slider;

        return slider;
    }

    /**
     * The slider counts whole intervals from 0 to the step count, and the slider itself is given
     * the absolute start, end and interval so it can map positions to times.
     */
    private void setDateSliderPlaybackRange(long start, long end) {
        // This is the number of whole polling intervals in the range, truncated. For example, a
        // range from D + 30,000 to D + 86,400,000 at 30,000 ms gives 2,879 steps, a minor tick of
        // 35 and a major tick of 143.
        int interval = (int) ((end - start) / getPollingInterval());

        dateSlider.setStartTime(start);
        dateSlider.setEndTime(end);

        // set number of ticks
        dateSlider.getSlider().setMinimum(0);
        dateSlider.getSlider().setMaximum(interval);

        dateSlider.setPollingInterval(getPollingInterval());

        // tick spacing
        int minorTick = interval / 80;
        int majorTick = interval / 20;

        // set tick spacing
        dateSlider.getSlider().setMajorTickSpacing(majorTick);
        dateSlider.getSlider().setMinorTickSpacing(minorTick);

        // set snap to ticks for small data sets
        if (interval < 20) {
            dateSlider.getSlider().setSnapToTicks(true);
            dateSlider.getSlider().setMajorTickSpacing(1);
        } else {
            dateSlider.getSlider().setSnapToTicks(false);
        }
    }

    /**
     * Both labels start with the current time and are replaced by setDateRangeLabels once a range
     * is set.
     */
    private JLabel createStartTimeLabel() {
        JLabel label = new JLabel(getTimeString(clientServices.getTimeService().getCurrentTimeMillis()));
        startTimeLabel = label;
        return label;
    }

    private JLabel createEndTimeLabel() {
        JLabel label = new JLabel(getTimeString(clientServices.getTimeService().getCurrentTimeMillis()));
        endTimeLabel = label;
        return label;
    }

    /**
     * Without valid data, the start label shows the current day value and the end label shows one
     * second earlier than that.
     */
    private void setDateRangeLabels() {
        if (validPlaybackDate) {
            startTimeLabel.setText(getTimeString(getStartTime()));
            endTimeLabel.setText(getTimeString(getEndTime()));
        } else {
            long currentDate = getCurrentDate();
            startTimeLabel.setText(getTimeString(currentDate));
            endTimeLabel.setText(getTimeString(currentDate - 1000));
        }
    }

    /**
     * Rounds down to a multiple of interval counted from the epoch; for example 95,000 at 30,000
     * gives 90,000.
     */
    private long getNormalizedFloorTime(long timeString, long interval) {
        return timeString - timeString % interval;
    }

    /**
     * Adds a whole interval before flooring, so the result is always the next boundary strictly
     * above the input: 95,000 gives 120,000, and 90,000 also gives 120,000.
     */
    private long getNormalizedCeilingTime(long timeString, long interval) {
        return getNormalizedFloorTime((timeString + interval), interval);
    }

    private String getTimeString(long timeString) {
        return TIME_FORMAT.format(new Date(timeString));
    }

    private ListExComboBox createTechnologyTypeCombo() {
        flowTechnologyTypeComboBox = new CustomListComboBox();

        NFAction<ListExComboBox> action =
            new NFTechnologyComboAction(flowTechnologyTypeComboBox,
                viewId,
                clientServices,
                deviceSerial);

        actions.add(action);
        return flowTechnologyTypeComboBox;
    }

    private JButton createDisplayFilterButton() {

        ImageIcon icon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/filter_display.png");

        JButton button = new JideButton("", icon);

        button.setToolTipText("Display Filter");
        button.setMargin(new Insets(5, 5, 5, 5));
        // filter dialog action
        displayFilterAction =
            new NFReportDisplayFilterAction(FlexFlowPlaybackFrame.getInstance(),
                deviceSerial,
                viewId,
                clientServices);
        button.addActionListener(displayFilterAction);

        return button;
    }

    /**
     * The combo is filled with the sorted filter names and preselects the name of the filter whose
     * UUID the view settings mark as selected.
     */
    private JPanel createFilterComboPanel() {
        comboFilter = new CustomListComboBox();

        // set the current value of the combo
        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        String selectedFilterName = displayFilterManager.getFilterName(viewSettings.getSelectedDisplayFilterUuid());

        DisplayFilterUiUtilities2.initializeComboBox(comboFilter,
            "Select a Display Filter",
            displayFilterManager.getSortedFilterNameList(),
            selectedFilterName);

        filterComboAction =
            new NFFilterComboPlaybackAction(clientServices,
                controller,
                comboFilter,
                deviceSerial,
                deviceInfoSystemName,
                deviceInfoIpAddress);
        actions.add(filterComboAction);

        JPanel panel = new JPanel(new GridLayout(1, 1));

        panel.add(comboFilter);
        return panel;
    }

    private JButton createColorMappingButton() {
        ImageIcon icon =
            SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/color_mapping.png");

        JideButton button = new JideButton("", icon);

        button.setToolTipText("Color Mapping");
        button.setMargin(new Insets(5, 5, 5, 5));
        // color mapping action
        colorMappingAction =
            new NFColorMappingAction(button,
                viewId,
                deviceSerial,
                deviceInfoSystemName,
                deviceInfoIpAddress,
                clientServices);
        actions.add(colorMappingAction);

        return button;
    }

    /**
     * Lists every ColorMappingType; the combo is sized from the DISPLAY_FILTER name plus two
     * spaces.
     */
    private JPanel createColorMappingComboPanel() {
        EnumSet<ColorMappingType> colorMappingTypes = EnumSet.allOf(ColorMappingType.class);
        comboColorMappingTypes = new CustomListComboBox(colorMappingTypes.toArray());
        comboColorMappingTypes.setEditable(false);
        comboColorMappingTypes.setRenderer(Renderers.getLabeledListCellRenderer());
        comboColorMappingTypes.setPrototypeDisplayValue(ColorMappingType.DISPLAY_FILTER.getDisplayName() + "  ");

        actionColorMappingTypes =
            new ColorMappingComboPlaybackAction(clientServices,
                controller,
                comboColorMappingTypes,
                deviceSerial,
                deviceInfoSystemName,
                deviceInfoIpAddress);
        actions.add(actionColorMappingTypes);

        JPanel panel = new JPanel(new GridLayout(1, 1));

        panel.add(comboColorMappingTypes);
        return panel;
    }

    private JLabel createEndPointLabel() {
        return new JLabel("End Points:");
    }

    /**
     * Lists every end point type, sized to the PROTOCOL_APPLICATION display name; the playback
     * variant of the action also gets the controller.
     */
    private JPanel createEndPointPanel() {

        EnumSet<NFResources.EndPointType> endPointTypes = EnumSet.allOf(NFResources.EndPointType.class);
        comboEndPointTypes = new CustomListComboBox(endPointTypes.toArray());
        comboEndPointTypes.setEditable(false);
        comboEndPointTypes.setRenderer(Renderers.getLabeledListCellRenderer());
        comboEndPointTypes.setPrototypeDisplayValue(NFResources.EndPointType.PROTOCOL_APPLICATION.getDisplayName());
        actionEndPointTypes =
            new NFSelectEndPointPlaybackAction(comboEndPointTypes,
                viewId,
                clientServices,
                controller,
                deviceSerial);
        actions.add(actionEndPointTypes);

        JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.add(comboEndPointTypes);
        return panel;
    }

    private JButton createHelpButton() {
        JButton button =
            new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/help_16x16.png"));

        button.setToolTipText("Help");
        button.setMargin(new Insets(5, 5, 5, 5));
        NFHelpAction action = new NFHelpAction(button, deviceSerial);
        button.addActionListener(action);
        actions.add(action);

        return button;
    }

    /**
     * isClosing is set before pause so no progress dialog opens during shutdown. pause stops the
     * server timer synchronously. The actions are then cleaned and dropped, so a later
     * saveUiSettings does nothing. Finally the bar stops receiving model events and is emptied.
     */
    public void cleanUp() {

        isClosing = true;
        pause();
        for (NFAction<?> action : actions) {
            action.cleanUp();
        }
        actions.clear();
        controller.removeSubscriber(this);

        bar.removeAll();
    }

    public DockableBarHolderPanel getBar() {
        return bar;
    }

    public PlaybackSlider getPlaybackSlider() {
        return dateSlider;
    }

    @Override
    public void saveUiSettings() {
        for (NFAction<?> action : actions) {
            action.saveUiSettings();
        }
    }

    @Override
    public void fireRequestDateDefaults() {
        fireRequestDateDefaults(true);
    }

    /**
     * Controls are disabled first, so nothing can be played until the count reply arrives. Because
     * playbackIsValid throws while playing, this must be called only when playback is stopped. The
     * request carries the current range start. update takes the data-range branch only when the
     * reply's requested start and end are negative, matching the -1L pair passed here.
     */
    public void fireRequestDateDefaults(boolean handleDateLabels) {
        // fire the data request to set the proper date values
        playbackIsValid(false, handleDateLabels);

        DeviceInfoRequestParameters params =
            new DeviceInfoRequestParameters(deviceSerial, deviceInfoSystemName);
        NFRequest request =
            new NFDeviceHistoricalEntryCountRequest(this.getClass().getName(),
                NFCommands.HISTORICAL_ENTRY_COUNT,
                viewId,
                params,
                getStartTime(),
                -1L,
                -1L);
        // Async, so the reply comes back later through update(ModelEvent), possibly on another
        // thread.
        controller.executeAsync(request);
    }

    /**
     * @param date1 time in milliseconds since Jan. 1, 1970, 0:00:00.
     * @param date2 same
     * @return true if year and day is the same between the two.
     */
    private boolean isSameDate(long date1, long date2) {
        Calendar calendar1 = new GregorianCalendar();
        calendar1.setTimeInMillis(date1);

        Calendar calendar2 = new GregorianCalendar();
        calendar2.setTimeInMillis(date2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Day value of the time service's current time, used by the no-data labels.
     */
    private long getCurrentDate() {
        return NFResources.getDateInMillis(clientServices.getTimeService().getCurrentTimeMillis());
    }

    @Override
    public void update(ModelEvent event) {
        // The entry-count event is tested first, so it always goes to its own branch, whatever
        // later instanceof checks it might also pass.
        if (event instanceof NFDeviceHistoricalEntryCountEvent) {
            NFDeviceHistoricalEntryCountEvent viewEvent =
                (NFDeviceHistoricalEntryCountEvent) event;

            // the first check determines if we are interested in the
            // statistics only for this playback dialog
            if (viewEvent.getRequestedStartTime() < 0 &&
                viewEvent.getRequestedEndTime() < 0 && viewEvent.getActualStartTimeOfData() > 0 && viewEvent.getActualStartTimeOfData() != Long.MAX_VALUE) {
                // Start becomes the first interval boundary strictly after the first data. For
                // example, data from 1,000,005,000 at 30,000 ms floors 1,000,035,000 to
                // 1,000,020,000.
                long normalizedFloor =
                    getNormalizedFloorTime(viewEvent.getActualStartTimeOfData() + getPollingInterval(),
                        getPollingInterval());
                // End becomes the first boundary strictly after the last data; data ending at
                // 1,000,100,000 gives 1,000,110,000.
                long normalizedCeiling =
                    getNormalizedCeilingTime(viewEvent.getActualEndTimeOfData(), getPollingInterval());
                // Compared with the old start, so this must run before setPlaybackRange replaces
                // it.
                boolean isSameDate = isSameDate(normalizedFloor, getStartTime());

                // update playback range with start and end dates given by server
                boolean playbackRangeChanged =
                    dateSlider.getStartTime() != normalizedFloor || dateSlider.getEndTime() != normalizedCeiling;
                setPlaybackRange(normalizedFloor, normalizedCeiling);

                // A different day resets the position to the new start. On the same day the old
                // position is kept but clamped to the new range.
                if (!isSameDate) {
                    setCurrentPlaybackTime(normalizedFloor);
                } else if (getCurrentPlaybackTime() > 0) {

                    // A position within one interval of the start snaps to the start. For example,
                    // start 1,000,020,000, position 1,000,040,000 and interval 30,000 give
                    // 1,000,010,000 < start, so the position becomes the start.
                    if (getCurrentPlaybackTime() - getPollingInterval() < getStartTime()) {
                        setCurrentPlaybackTime(getStartTime());
                    } else if (getCurrentPlaybackTime() > getEndTime()) {
                        setCurrentPlaybackTime(getEndTime());
                    } else if (playbackRangeChanged) {
                        dateSlider.setTime(getCurrentPlaybackTime());
                        setCurrentPlaybackTime(dateSlider.getTimeFromPosition());
                    }

                } else {
                    setCurrentPlaybackTime(getStartTime());
                }

                // Only a positive entry count enables playback and fetches the frame at the
                // current position. Zero entries shows an empty view and keeps the controls
                // disabled.
                if (viewEvent.getEntries() > 0) {
                    // playback is valid here
                    playbackIsValid(true, true);

                    LOGGER.debug(() -> "confirmed start=" +
                        new Date(viewEvent.getActualStartTimeOfData()) +
                        ", end =" +
                        new Date(viewEvent.getActualEndTimeOfData()) +
                        ", current time=" +
                        clientServices.getTimeService().getCurrentDate());

                    requestData();
                } else {
                    requestEmptyModel("No data available.");
                    // playback is invalid here
                    playbackIsValid(false, true);
                }

            } else {
                LOGGER.debug(() -> "Combo Box Date: " + NFResources.getFormattedDateTime(dateComboBox.getDate()));
                Date startTime = new Date(getStartTime());
                LOGGER.debug("Start Time: {}", () -> NFResources.getFormattedDateTime(startTime));

                // Falls back to the combo's day: from day + polling interval through day +
                // 86,400,000, positioned at the start. This reads dateComboBox.getDate(), so the
                // combo must hold a date here.
                setPlaybackRange(dateComboBox.getDate().getTime() + getPollingInterval(),
                    dateComboBox.getDate().getTime() + 86400000L);
                setCurrentPlaybackTime(dateComboBox.getDate().getTime() + getPollingInterval());
                requestEmptyModel("No data available.");
                // playback is invalid here
                playbackIsValid(false, true);
            }

            // Runs after either branch, so the "Flow Counts" dialog is stopped once the reply is
            // handled.
            if (currentProgressDialog != null) {
                currentProgressDialog.doStopRunning();
            }
        } else if (event instanceof NFEvent) {
            // stop the running progress dialog when data has been loaded
            if (currentProgressDialog != null) {
                currentProgressDialog.doStopRunning();
            }
            handleUpdateFromNetflowEvent((NFEvent) event);
        } else if (event.getClass() == NFProcessEvent.class) {
            final NFProcessEvent processEvent = (NFProcessEvent) event;
            if (!isClosing && !isPlaying()) {
                // start a new progress dialog
                switch (processEvent.getCommandType()) {
                    case PLAYBACK_GRAB_DATA:
                        openProgressDialog(processEvent, "Gathering Data...", true);
                        break;
                    case HISTORICAL_ENTRY_COUNT:
                        openProgressDialog(processEvent, "Gathering Data for Flow Counts...", true);
                        break;
                    default:
                        break;
                }
            }

        } else if (event.getClass() == NFEmptyEvent.class) {
            if (currentProgressDialog != null) {
                currentProgressDialog.doStopRunning();
            }
        }
    }

    /**
     * Before opening a new dialog, any current one is queued and every queued dialog is stopped.
     * After each call only the new dialog remains open.
     */
    private void openProgressDialog(NFProcessEvent event, String message, boolean allowCancellable) {
        if (currentProgressDialog != null) {
            queueCloseDialog.put(currentProgressDialog.getCommandId(), currentProgressDialog);
        }
        closeQueuedDialogs();
        currentProgressDialog =
            NFProgressDialog.depecatedProgressDialog(controller,
                event.getExecutionId(),
                SdfUiUtils.getParentFrame(parent),
                message,
                allowCancellable);
        currentProgressDialog.showDialog();
    }

    private void closeQueuedDialogs() {
        // Values are copied to a list first, so the map can be modified while the loop runs.
        List<NFProgressDialog> list = new ArrayList<>(queueCloseDialog.values());
        for (NFProgressDialog dialog : list) {
            dialog.doStopRunning();
            queueCloseDialog.remove(dialog.getCommandId());
        }

    }

    /**
     * Works on the event thread either directly or through invokeLater. While playing, the event's
     * task end time becomes the new position; reaching the range end there pauses playback.
     */
    private void handleUpdateFromNetflowEvent(final NFEvent event) {
        if (SwingUtilities.isEventDispatchThread()) {
            Date startDate = new Date(event.getTaskReturn().getEndTime());
            if (isPlaying()) {
                setCurrentPlaybackTime(startDate.getTime());
            }
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    Date startDate = new Date(event.getTaskReturn().getEndTime());
                    if (isPlaying()) {
                        setCurrentPlaybackTime(startDate.getTime());
                    }

                }
            });
        }
    }

    /**
     * Must be called while not playing, otherwise IllegalStateException is thrown. Pause is always
     * disabled here. Unlike enablePlayableComponents, this leaves the technology combo and date
     * combo alone.
     */
    private void playbackIsValid(boolean valid, boolean handleDateLabels) {
        if (!isPlaying()) {
            this.validPlaybackDate = valid;

            if (handleDateLabels) {
                setDateRangeLabels();
                setCurrentTimeLabel();
            }

            buttonPlay.setEnabled(valid);
            buttonPause.setEnabled(false);
            buttonStepBackward.setEnabled(valid);
            buttonStepForward.setEnabled(valid);

            dateSlider.getSlider().setEnabled(valid);
            intervalComboBox.getComboBox().setEnabled(valid);
            rateFrame.getComboBox().setEnabled(valid);
            displayFilterButton.setEnabled(valid);
            comboFilter.setEnabled(valid);

            // make sure display filter buttons and combos accept input methods
            displayFilterButton.enableInputMethods(valid);
            comboFilter.enableInputMethods(valid);

            colorMappingButton.setEnabled(valid);
            comboColorMappingTypes.setEnabled(valid);
            comboEndPointTypes.setEnabled(valid);

        } else {
            throw new IllegalStateException("Can't determine if a playback is valid.");
        }

    }

    /**
     * False when the range end lies after the time service's current time.
     */
    private boolean isValidDate() {
        if (getEndTime() > clientServices.getTimeService().getCurrentTimeMillis()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * This sets the nonnormalized slider time position, then requests data. Fires data to retrieve from server for playback progress
     *
     * @param time the time for which to pull data
     */
    public void setNonnormalizedSliderTime(long time) {
        setCurrentPlaybackTime(time);
        requestData();
    }

    @Override
    public boolean isPlaying() {
        return state.isPlaying();
    }

    /**
     * Pauses the current playback
     */
    @Override
    public void pause() {
        NFRequest request =
            new NFRequest(this, NFCommands.STOP_PLAYBACK_TIMER);
        setPlaying(false);
        controller.executeSync(request);
    }

    /**
     * This flag determines whether the date slider is being altered.
     *
     * @return true if the date slider is being adjusted
     */
    public boolean isAdjustingDateSlider() {
        return isAdjusting;
    }

    /**
     * @param isAdjusting the new value to set for isAdjusting
     */
    public void setIsAdjustingDateSlider(boolean isAdjusting) {
        this.isAdjusting = isAdjusting;
    }

    /**
     * Clamps to the range on both sides. For example, a position 10,000 ms before the end stepped
     * forward by 30,000 lands exactly on the end.
     */
    private void incrementTime(long interval) {
        long timeToSet = getCurrentPlaybackTime() + interval;
        if (timeToSet > getEndTime()) {
            timeToSet = getEndTime();
        }
        if (timeToSet < getStartTime()) {
            timeToSet = getStartTime();
        }
        setCurrentPlaybackTime(timeToSet);
    }

    @Override
    public void startPlay() {
        double rate;

        // If the selected rate cannot be read as a number, the rate falls back to 1 and the combo
        // is moved to "Normal".
        try {
            rate = rateFrame.getSelectedRate();
        } catch (NumberFormatException nfe) {
            // set to default of 1 (1/1)
            rate = 1;
            // set playback frame rate user interface combo to the first item
            rateFrame.getComboBox().setSelectedIndex(0);
        }

        // ask server to play for a while
        long delayBetweenFrames = 0;
        // test for "Fastest". there should probably be a better way to do this
        // with enums and the double doesn't really hold this seemless
        if (rate != 10000) {
            delayBetweenFrames = (long) (getPollingInterval() / rate);
        } else {
            delayBetweenFrames = FASTEST_RATE_DELAY_MILLIS;
        }

        // Marked playing first, which disables the controls and enables pause, before the
        // synchronous timer request that starts at the current position.
        setPlaying(true);
        DeviceInfoRequestParameters params =
            new DeviceInfoRequestParameters(deviceSerial, deviceInfoSystemName);
        NFPlaybackTimerRequest timerRequest =
            new NFPlaybackTimerRequest(this.getClass().getName(),
                NFCommands.START_PLAYBACK_TIMER,
                params,
                getCurrentPlaybackTime(),
                getPollingInterval(),
                delayBetweenFrames);
        controller.executeSync(timerRequest);
    }

    /**
     * Stepping cancels a running dialog so the new fetch replaces the previous one.
     */
    private void cancelExistingDialog() {
        if (currentProgressDialog != null) {
            currentProgressDialog.cancel();
        }
    }

    @Override
    public long getTimePerInterval() {
        return getPollingInterval();
    }

    @Override
    public void stepBackward() {
        cancelExistingDialog();
        incrementTime(-getPollingInterval());
        requestData();
    }

    @Override
    public void stepForward() {
        cancelExistingDialog();
        incrementTime(getPollingInterval());
        requestData();
    }

    /**
     * If the combo holds no date, it is set to the current time and that time is returned;
     * otherwise the combo's date is returned through a fresh calendar.
     */
    public Date getReportDate() {
        Calendar currDayValue = clientServices.getTimeService().getCurrentCalendar();
        if (dateComboBox.getDate() == null) {
            dateComboBox.setDate(currDayValue.getTime());
        } else {
            currDayValue.setTime(dateComboBox.getDate());
        }

        return currDayValue.getTime();
    }

    /**
     * The result comes from CalendarUtil.getComputedTime applied to the millis of dayValue and
     * timeValue.
     */
    private Date getDateObject(Date dayValue, Date timeValue) {
        return new Date(CalendarUtil.getComputedTime(dayValue.getTime(), timeValue.getTime()));
    }

    /**
     * @param enable a boolean determining to enable or disable
     */
    public void enablePlayableComponents(boolean enable) {

        intervalComboBox.getComboBox().setEnabled(enable);
        dateComboBox.setEnabled(enable);
        dateComboBox.setEditable(false);
        rateFrame.getComboBox().setEnabled(enable);
        dateSlider.getSlider().setEnabled(enable);
        buttonStepBackward.setEnabled(enable);
        buttonStepForward.setEnabled(enable);

        flowTechnologyTypeComboBox.setEnabled(enable);
        displayFilterButton.setEnabled(enable);
        comboFilter.setEnabled(enable);

        // make sure display filter buttons and combos accept input methods
        displayFilterButton.enableInputMethods(enable);
        comboFilter.enableInputMethods(enable);

        colorMappingButton.setEnabled(enable);
        comboColorMappingTypes.setEnabled(enable);

        comboEndPointTypes.setEnabled(enable);

        if (!enable) {
            buttonPlay.setEnabled(false);
            buttonPause.setEnabled(true);
        } else {
            buttonPlay.setEnabled(true);
            buttonPause.setEnabled(false);
        }
    }

    /**
     * Fetches one frame asynchronously. The start is built from the report day and the current
     * position, and the request carries the current view settings and the state's polling
     * interval.
     */
    private void requestData() {
        long longStart =
            getDateObject(getReportDate(), new Date(getCurrentPlaybackTime())).getTime();

        NFViewSettingsManager viewSettingsManager =
            clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);

        DeviceInfoRequestParameters params =
            new DeviceInfoRequestParameters(deviceSerial,
                deviceInfoSystemName);
        NFPlaybackViewRefreshRequest request =
            new NFPlaybackViewRefreshRequest(this.getClass().getName(),
                NFCommands.PLAYBACK_GRAB_DATA,
                params,
                viewSettings,
                longStart,
                state.getPollingInterval());
        controller.executeAsync(request);
    }

    /**
     * Asks the controller asynchronously to show an empty view with the given message, stamped
     * with the time service's current time.
     */
    private void requestEmptyModel(String message) {
        DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(deviceSerial, deviceInfoSystemName);
        NFRequest request =
            new NFPlaybackViewEmptyRequest(this,
                NFCommands.DEVICE_VIEW_EMPTY,
                params,
                true,
                message,
                clientServices.getTimeService().getCurrentTimeMillis());
        controller.executeAsync(request);
    }

    public long getCurrentPlaybackTime() {
        return state.getCurrentPlaybackTime();
    }

    public long getPollingInterval() {
        return state.getPollingInterval();
    }

    /**
     * Sets the historical time for current playback
     *
     * @param currentPlaybackTime the time to use as current playback time
     */
    public void setCurrentHistoricalTime(long currentPlaybackTime) {
        setCurrentPlaybackTime(currentPlaybackTime);
        requestData();
    }

    @Override
    public void update(ViewEvent event) {

        if (event instanceof NFNewFilterDialogEvent) {
            NFNewFilterDialogEvent newFilterEvent =
                (NFNewFilterDialogEvent) event;

            // Only the new-filter preview for this bar's view is handled. The filter button is
            // selected before showDialog and deselected after it returns.
            if (newFilterEvent.getViewId().equals(viewId) &&
                newFilterEvent.getType().equals(NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW)) {
                // note: we want to make sure the button is in the
                // selected state while the dialog is in this state
                displayFilterButton.setSelected(true);
                NFViewSettings viewSettings =
                    clientServices.getNFViewSettingsManager().getViewSettings(newFilterEvent.getViewId());
                DisplayFilterDialog.showDialog(SdfUiUtils.getParentFrame(parent),
                    true,
                    newFilterEvent.getDisplayFilterUuid(),
                    viewSettings.getSelectedDisplayFilterUuid(),
                    newFilterEvent.getRepositorySet(),
                    viewId,
                    null,
                    clientServices);
                displayFilterButton.setSelected(false);
            }
        }
    }

    /**
     * State first, then labels, then the slider, which is rebuilt from the new range and the
     * current polling interval, then the state is pushed. The position is not clamped here, so
     * callers set it next.
     */
    private void setPlaybackRange(long startTime, long endTime) {
        state = state.setPlaybackRange(startTime, endTime);
        setDateRangeLabels();
        setDateSliderPlaybackRange(getStartTime(), getEndTime());
        updateStateModel();
    }

    /**
     * Clamps into the range. Reaching or passing the end while playing pauses, which stops the
     * server timer. For example, with range D + 30,000 to D + 86,400,000, asking for D +
     * 86,420,000 pauses and sets D + 86,400,000. The label, slider and controller then all follow
     * the clamped value.
     */
    private void setCurrentPlaybackTime(long currentPlaybackTime) {
        if (currentPlaybackTime >= getEndTime()) {
            if (isPlaying()) {
                pause();
            }
            state = state.setCurrentPlaybackTime(getEndTime());
        } else if (currentPlaybackTime < getStartTime()) {
            state = state.setCurrentPlaybackTime(getStartTime());
        } else {
            state = state.setCurrentPlaybackTime(currentPlaybackTime);
        }
        setCurrentTimeLabel();
        dateSlider.setTime(getCurrentPlaybackTime());
        updateStateModel();
    }

    /**
     * Only the state changes here; the slider's steps follow when the next count event calls
     * setPlaybackRange.
     */
    private void setPollingInterval(long pollingInterval) {
        state = state.setPollingInterval(pollingInterval);
        updateStateModel();
    }

    private void setFrameRate(double frameRate) {
        state = state.setFrameRate(frameRate);
        updateStateModel();
    }

    /**
     * The controls follow the flag: playing disables them and turns pause on, stopping re-enables
     * them.
     */
    private void setPlaying(boolean playing) {
        state = state.setPlaying(playing);
        updateStateModel();
        enablePlayableComponents(!playing);
    }

    /**
     * Synchronous, so the controller holds the new state before the caller goes on to request data
     * or start the timer.
     */
    private void updateStateModel() {
        NFHistoricalPlaybackUpdateStateRequest request = new NFHistoricalPlaybackUpdateStateRequest(getClass(), NFCommands.PLAYBACK_UPDATE_STATE, state);
        controller.executeSync(request);
    }

}
