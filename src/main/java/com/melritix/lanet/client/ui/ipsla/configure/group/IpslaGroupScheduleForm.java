/*
 * Builds a Swing panel that edits one IP SLA group schedule and keeps an updated copy of it for
 * the caller. The constructor only records its inputs and decides between a monitor layout with a
 * single frequency and one with a frequency range; init() must then be called once to compute
 * MigLayout cell positions, add the components and run a first validation. Later edits reach
 * validateFieldsAndNotify through the shared field listener or the checkbox listeners, which
 * copies the field values into the schedule when the ID is acceptable and then tells the observer.
 * The start time is shown with at most one of two editors, chosen by the selected option.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.spinner.DateSpinner;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.swing.PositiveIntegerTextField;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;
import com.melritix.lanet.commons.core.ipsla.IpSlaUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * The form to configure an IpSlaGroupSchedule.
 *
 */
public class IpslaGroupScheduleForm extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Replaced rather than changed in place: each setter's return value becomes the held schedule,
     * so it reflects the last pass in which the ID was valid.
     */
    private IpSlaGroupSchedule groupSchedule;

    private JTextField idTextField;
    private JTextField periodTextField;

    private JTextField frequencyTextField;

    private JTextField lifeTextField;
    private JCheckBox lifeCheckBox;
    private JTextField ageOutTextField;
    private JCheckBox frequencyRangeCheckBox;
    private JTextField frequencyRangeToField;

    /**
     * Created once and reused; initStartTimeRow removes it and adds it back only for the at-date
     * option, whose strings are parsed and written with its format.
     */
    private final DateComboBox startTimeDateComboBox = new DateComboBox();
    /**
     * Starts at the current time and holds the HH:mm:ss value for the after and at-time options.
     */
    private final DateSpinner startTimeSpinner = new DateSpinner("HH:mm:ss", Calendar.getInstance().getTime());
    private JComboBox startTimeOptionsCombo;

    /**
     * A new form shows an editable ID row, which shifts the later rows down by one.
     */
    private final boolean isNewForm;
    private final IpSlaConfigure ipslaConfigure;
    private IpslaGroupScheduleFormObserver formObserver;

    /**
     * Only the ID key is ever put here, always with an empty message, so callers should test for
     * its presence rather than read the text.
     */
    private Map<IpslaGroupScheduleFormFields, String> formErrorsMap = new HashMap<>();

    private static final String START_TIME_SPINNER_FORMAT = "HH:mm:ss";

    /**
     * Default row indexes for an existing form; initCellPositions adjusts them before any
     * component is placed.
     */
    private int frequencyRow = 2;
    private int frequencyRangeRow = 3;
    private int startTimeRow = 4;
    private int lifeRow = 5;
    private int lifeField = 6;

    /**
     * MigLayout constraint strings built by initCellPositions; they are null until init runs, and
     * the range cell stays null in monitor configuration.
     */
    private String frequencyRangeCell;
    private String startTimeComboCell;
    private String startTimeSpinnerCell;
    private String lifeLabelCell;
    private String lifeFieldCell;

    private final IpslaGroupScheduleFieldListener fieldListener;

    /**
     * Start time option and stored start time that could not be parsed, kept while that option
     * stays selected. The option is null when the start time was parsed.
     */
    private IpSlaScheduleParams unparsedStartTimeType;
    /**
     * Written back into the schedule on each validation while the matching option is selected,
     * since no editor holds it.
     */
    private String unparsedStartTime;

    /**
     * Chooses the frequency layout and guards each use of the range checkbox, which exists only
     * when this is false.
     */
    private final boolean isMonitorConfig;

    /**
     * Constructor
     *
     * @param groupSchedule An IPSLA group schedule, must not be null
     * @param ipslaConfigure An IPSLA configure page, or null
     * @param isNewForm Flag indicates if the form is represents a new schedule
     */
    public IpslaGroupScheduleForm(IpSlaGroupSchedule groupSchedule, IpSlaConfigure ipslaConfigure, boolean isNewForm) {
        // The schedule is required; the configure page may be null, and then no ID uniqueness
        // check runs and the monitor layout is used.
        ValidationUtils.checkNull(groupSchedule);
        this.groupSchedule = groupSchedule;
        this.isNewForm = isNewForm;
        this.ipslaConfigure = ipslaConfigure;
        fieldListener = new IpslaGroupScheduleFieldListener(this);
        if (this.ipslaConfigure != null) {
            final DeviceCapabilities.IpSlaConfigType configType = this.ipslaConfigure.getConfigModel().getDeviceCapabilities().getIpSlaConfigType();
            isMonitorConfig = configType.hasMonitor();
        } else {
            isMonitorConfig = true;
        }
    }

    /**
     * Shifts the default rows for the ID row and the layout type, then builds the constraint
     * strings. For a new monitor form: frequency 3, start time 4-1=3, life label 6, life field 7;
     * for an existing monitor form the start time becomes 4-2=2. For an existing range form the
     * rows stay 2, 4, 5, 6 and the range cell is "w 50, cell 1 3". Each call shifts the counters
     * again, so it must run only once.
     */
    private void initCellPositions() {
        if (isNewForm) {
            frequencyRow++;
            lifeRow++;
            lifeField++;
        }
        if (isMonitorConfig) {
            if (isNewForm) {
                startTimeRow--;
            } else {
                startTimeRow -= 2;
            }
        } else {
            frequencyRangeCell = "w 50, cell 1 " + frequencyRangeRow;
        }
        startTimeComboCell = "growy, cell 1 " + startTimeRow + ", gapleft 10";
        startTimeSpinnerCell = "growy, width 80, cell 1 " + startTimeRow + ", gapleft 10";
        lifeLabelCell = "cell 0 " + lifeRow;
        lifeFieldCell = "cell 1 " + lifeField;
    }

    /**
     * Initialize call. Build the form
     */
    public void init() {
        // Cell strings must exist before components are placed with them, and the closing
        // validation fills the schedule from the freshly loaded fields.
        initCellPositions();
        initComponents();
        validateFieldsAndNotify();
    }

    /**
     * Initialize the components
     */
    private void initComponents() {
        // Will place label's on the left column and field's on the right. Add tabulation of 20 between them and 10 pixel vertically
        final MigLayout layout = new MigLayout("", "[]20[]5[]", "[]10");
        setLayout(layout);
        final String secondsLabelText = "seconds";
        // Created even when it is not shown, because validateIdField always reads it; on an
        // existing form it stays empty and off the panel.
        idTextField = new PositiveIntegerTextField();

        // add schedule ID
        if (isNewForm) {
            // Only a new form shows the ID, prefilled from the schedule and listened to for edits.
            idTextField.setText(groupSchedule.getId());

            final JLabel idLabel = new JLabel("Schedule ID*");
            add(idLabel);
            add(idTextField, "w 50, span");
            idTextField.getDocument().addDocumentListener(fieldListener);
        }
        // add schedule period
        final JLabel periodLabel = new JLabel("Schedule Period*");
        add(periodLabel);
        periodTextField = new PositiveIntegerTextField();
        periodTextField.setText(groupSchedule.getSchedulePeriod().toString());
        add(periodTextField, "w 50");
        add(new JLabel("(1-604,800 " + secondsLabelText + ")"), "wrap");
        periodTextField.getDocument().addDocumentListener(fieldListener);
        // add frequency
        JLabel frequencyLabel = new JLabel("Frequency");
        add(frequencyLabel);
        frequencyTextField = new PositiveIntegerTextField();
        frequencyTextField.setText(groupSchedule.getFrequency());
        // Monitor configuration gets one frequency field; otherwise a Range checkbox precedes a
        // from field, a dash, a to field and the range label, split into one cell.
        if (isMonitorConfig) {
            add(frequencyTextField, "w 100");
            add(new JLabel("(1-604,800 " + secondsLabelText + ")"), "span");
        } else {
            frequencyRangeCheckBox = new JCheckBox("Range");
            add(frequencyRangeCheckBox);
            // A fresh field replaces the one created above, so only this one is placed and later
            // receives the document listener.
            frequencyTextField = new PositiveIntegerTextField();
            frequencyTextField.setText(groupSchedule.getFrequency());
            add(frequencyTextField, frequencyRangeCell + ", split 4, span, w 75");
            add(new JLabel("-"));
            frequencyRangeToField = new PositiveIntegerTextField();
            add(frequencyRangeToField, "w 75");
            add(new JLabel("(1-604,800 " + secondsLabelText + ")"), "");
            // A stored range fills both fields from its pair; otherwise the to field stays
            // disabled until the checkbox is ticked.
            if (groupSchedule.isFrequencyRange()) {
                frequencyRangeCheckBox.setSelected(true);
                final Pair<String, String> range = groupSchedule.getFrequencyRange();
                frequencyTextField.setText(range.getFirst());
                frequencyRangeToField.setText(range.getSecond());
            } else {
                frequencyRangeToField.setEnabled(false);
            }
            frequencyRangeCheckBox.addItemListener(new FrequencyRangeItemListener());
            frequencyRangeToField.getDocument().addDocumentListener(fieldListener);
        }
        // Attached after the branch so it lands on whichever frequency field is current.
        frequencyTextField.getDocument().addDocumentListener(fieldListener);
        // add start time
        JLabel startTimeLabel = new JLabel("Start Time");
        add(startTimeLabel);
        startTimeOptionsCombo = new JComboBox(new IpSlaScheduleParams[]{ //
                    IpSlaScheduleParams.START_TIME_PENDING, //
                    IpSlaScheduleParams.START_TIME_NOW, //
                    IpSlaScheduleParams.START_TIME_AT_DATE, //
                    IpSlaScheduleParams.START_TIME_AT_TIME, //
                    IpSlaScheduleParams.START_TIME_AFTER //
                });
        startTimeOptionsCombo.setRenderer(new IpslaScheduleStartTimeOptionRenderer());
        add(startTimeOptionsCombo, "w 75, span");

        startTimeDateComboBox.setTimeDisplayed(true);
        startTimeDateComboBox.setEditable(false);
        // This pattern carries no year, so dates parsed with it need their year set later; it is
        // also the format of the stored at-date string.
        startTimeDateComboBox.setFormat(new SimpleDateFormat("HH:mm:ss MMM dd"));
        startTimeDateComboBox.setTimeFormat(START_TIME_SPINNER_FORMAT);
        startTimeDateComboBox.setHidePopupOnListDataChanged(true);
        startTimeDateComboBox.setShowNoneButton(false);
        final Calendar currentCalendar = Calendar.getInstance();
        startTimeDateComboBox.setDate(new Date());
        startTimeDateComboBox.getDateModel().setMinDate(currentCalendar);
        // Selects the stored option and adds its editor before the option listener is attached, so
        // that listener does not see the initial selection.
        initStartTimeRow();

        startTimeOptionsCombo.addActionListener(new StartTimeOptionsListener());
        startTimeDateComboBox.addActionListener(fieldListener);
        startTimeSpinner.addChangeListener(fieldListener);
        // add life
        final JLabel lifeLabel = new JLabel("Life");
        add(lifeLabel, lifeLabelCell);
        lifeCheckBox = new JCheckBox("Forever");
        add(lifeCheckBox);
        lifeTextField = new PositiveIntegerTextField();
        add(lifeTextField, "w 75," + lifeFieldCell);
        add(new JLabel("(1-2,147,483,647 " + secondsLabelText + ")"), "span");
        // Forever leaves the life field blank and disabled; validation then writes the literal
        // forever and ignores the field.
        if (groupSchedule.isLifeForever()) {
            lifeCheckBox.setSelected(true);
            lifeTextField.setEnabled(false);
        } else {
            lifeTextField.setText(groupSchedule.getLife());
        }
        lifeCheckBox.addItemListener(new LifeItemListener());
        lifeTextField.getDocument().addDocumentListener(fieldListener);
        // add age out
        final JLabel ageOutLabel = new JLabel("Age Out");
        add(ageOutLabel);
        ageOutTextField = new PositiveIntegerTextField();
        add(ageOutTextField, "w 75");
        add(new JLabel("(1-2,073,600 " + secondsLabelText + ". Blank for indefinite)"), "wrap");

        add(new JLabel("* Required Field"), "gaptop 16");

        // An empty stored age out leaves the field blank, which the label presents as indefinite.
        String ageOut = groupSchedule.getAgeOut();
        if (ageOut.isEmpty() == false) {
            ageOutTextField.setText(ageOut.toString());
        }
        ageOutTextField.getDocument().addDocumentListener(fieldListener);
    }

    /**
     * Rebuilds the start time row from the stored schedule rather than from the widgets: it
     * removes both editors, a no-op for one not on the panel, adds back at most one and selects
     * the stored option. Pending and now need no editor; after and at-time use the spinner;
     * at-date uses the date box.
     */
    private void initStartTimeRow() {
        String startTimeString = groupSchedule.getStartTime();
        DateFormat dateFormat = new SimpleDateFormat(START_TIME_SPINNER_FORMAT);

        IpSlaScheduleParams startTimeType = IpSlaUtils.getStartTimeType(groupSchedule);
        // Cleared on every rebuild so that a later successful parse stops the stored string from
        // being written back.
        unparsedStartTimeType = null;
        try {
            remove(startTimeSpinner);
            remove(startTimeDateComboBox);
            switch (startTimeType) {
                case START_TIME_PENDING:
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_PENDING);
                    break;
                case START_TIME_NOW:
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_NOW);
                    break;
                case START_TIME_AFTER: {
                    // the time follows the option name, separated by a space
                    int indexOfTime = startTimeString.indexOf(" ");
                    // Keeps the text after the first space, so an option word followed by "
                    // 00:05:00" gives 00:05:00; with no space indexOf is -1 and the whole string
                    // is parsed.
                    startTimeString = startTimeString.substring(indexOfTime + 1);
                    Date startTimeDate = dateFormat.parse(startTimeString);
                    startTimeSpinner.setValue(startTimeDate);
                    add(startTimeSpinner, startTimeSpinnerCell);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AFTER);
                    break;
                }
                case START_TIME_AT_TIME: {
                    // The whole stored value must be HH:mm:ss, such as 14:30:00.
                    Date startTimeDate = dateFormat.parse(startTimeString);
                    startTimeSpinner.setValue(startTimeDate);
                    add(startTimeSpinner, startTimeSpinnerCell);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AT_TIME);
                    break;
                }
                case START_TIME_AT_DATE: {
                    Date startTimeDate = startTimeDateComboBox.getFormat().parse(startTimeString);
                    startTimeDateComboBox.setDate(startTimeDate);
                    // Use the current year, which prevents having older year values.
                    final Calendar currentCalendar = Calendar.getInstance();
                    // The year-less parse lands in 1970, so the date is rebuilt in the current
                    // year with the same month, day and time: 10:30:00 Mar 05 becomes Mar 05,
                    // 10:30:00 of this year.
                    final Calendar startTimeCalendar = Calendar.getInstance();
                    startTimeCalendar.setTime(startTimeDate);
                    Date adjustedDate = new GregorianCalendar(currentCalendar.get(Calendar.YEAR), startTimeCalendar.get(Calendar.MONTH), startTimeCalendar.get(Calendar.DATE), startTimeCalendar.get(Calendar.HOUR_OF_DAY), startTimeCalendar.get(Calendar.MINUTE),
                            startTimeCalendar.get(Calendar.SECOND)).getTime();
                    startTimeDateComboBox.setDate(adjustedDate);
                    add(startTimeDateComboBox, startTimeComboCell);
                    startTimeOptionsCombo.setSelectedItem(IpSlaScheduleParams.START_TIME_AT_DATE);
                    break;
                }
                default:
                    // Any other type leaves this method as an unchecked exception, since only
                    // ParseException is caught below.
                    throw new IllegalArgumentException("Unsupported start time: " + startTimeType);
            }
        } catch (ParseException e) {
            // On a parse failure no editor is added and the stored start time is kept.
            LOGGER.error("Failed to parse start time date.", e);
            // Recording the type lets validateFieldsAndNotify write the original string back while
            // the user keeps this option.
            unparsedStartTimeType = startTimeType;
            unparsedStartTime = groupSchedule.getStartTime();
            startTimeOptionsCombo.setSelectedItem(startTimeType);
        }
    }

    /**
     * Create a popup explaining the group schedule attributes
     *
     * @return The group schedule attributes popup
     */
    public JidePopup createScheduleInfoPopup() {
        // Builds a resizable popup whose HTML text pane describes each schedule field at a
        // preferred size of 400 by 315; the caller decides where it is shown.
        JidePopup popup = new JidePopup();
        popup.setResizable(true);
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setPreferredSize(new Dimension(400, 315));

        final String periodString = "<b>Schedule Period</b>: Amount of time for which the IP SLAs operation group is scheduled.";
        final String frequencyString = "<b>Frequency</b>: Amount of time after which each IP SLAs operation is restarted. When the frequency option is specified, it overwrites the operation frequency of all operations belonging to the group. Note that when the frequency option is not specified,the frequency for each operation is set to the value of the schedule period.";
        final String startTimeString = "<b>Start Time</b>: Time when the operation starts collecting information. You can specify an operation to start immediately or at an absolute start time using hours, minutes, seconds, day, and month.";
        final String lifeString = "<b>Life</b>: Amount of time the operation actively collects information.The operation can be configured to run indefinitely. By default, the lifetime of an operation is one hour.";
        final String ageOutString = "<b>Age Out</b>: Amount of time to keep the operation in memory when it is not actively collecting information. By default, the operation remains in memory indefinitely.";

        textPane.setText(periodString + "<br>" + frequencyString + "<br>" + startTimeString + "<br>" + lifeString + "<br>" + ageOutString);
        popup.getContentPane().add(textPane);
        return popup;
    }

    /**
     * Re-reads the stored start time and swaps the editor, then revalidates so MigLayout lays out
     * the added or removed child.
     */
    public void toggleStartTimeComponents() {
        initStartTimeRow();
        revalidate();
        repaint();
    }

    /**
     * Needs the range layout; in monitor configuration the checkbox and the to field are null.
     */
    public void toggleFrequencyRangeCheckbox() {
        if (frequencyRangeCheckBox.isSelected()) {
            frequencyRangeToField.setEnabled(true);
        } else {
            frequencyRangeToField.setEnabled(false);
        }
    }

    /**
     * Disabling does not clear the text; validateFieldsAndNotify checks the checkbox first and
     * writes forever instead.
     */
    public void toggleLifeCheckbox() {
        if (lifeCheckBox.isSelected()) {
            lifeTextField.setEnabled(false);
        } else {
            lifeTextField.setEnabled(true);
        }
    }

    /**
     * Validates the group schedule entries, provide visual validation as well
     * and notify the form observer that the form has changed and valid state.
     */
    public void validateFieldsAndNotify() {
        // Fields are copied only when the ID passes; an invalid ID leaves the schedule as it was,
        // but the observer is notified either way so it can read the errors.
        final boolean uniqueID = validateIdField();
        if (uniqueID) {
            if (isNewForm) {
                // An existing form never changes the ID.
                groupSchedule = groupSchedule.setId(idTextField.getText());
            }
            // textToInteger returns 0 for blank or non-numeric text, so the period is set on every
            // pass; an empty field stores 0.
            Integer period = textToInteger(periodTextField.getText());
            if (period != null) {
                groupSchedule = groupSchedule.setSchedulePeriod(period);
            }
            final String frequencyText = frequencyTextField.getText().trim();
            // The monitor flag is tested first because the range checkbox is null in that
            // configuration; an unticked range also stores a single frequency.
            if (isMonitorConfig || !frequencyRangeCheckBox.isSelected()) {
                groupSchedule = groupSchedule.setFrequency(frequencyText);
            } else {
                final String frequencyToText = frequencyRangeToField.getText().trim();
                groupSchedule = groupSchedule.setFrequencyRange(frequencyText, frequencyToText);
            }
            groupSchedule = groupSchedule.setAgeOut(ageOutTextField.getText());
            final IpSlaScheduleParams startTimeOptionItem = (IpSlaScheduleParams) startTimeOptionsCombo.getSelectedItem();

            // Pending and now store the option's CLI name; after stores that name, a space and
            // HH:mm:ss, which initStartTimeRow splits at the first space; at-time stores only
            // HH:mm:ss; at-date uses the date box's year-less format.
            switch (startTimeOptionItem) {
                case START_TIME_PENDING:
                case START_TIME_NOW:
                    groupSchedule = groupSchedule.setStartTime(startTimeOptionItem.getCliName());
                    break;
                case START_TIME_AFTER:
                    Date startTimeDate = (Date) startTimeSpinner.getValue();
                    DateFormat dateFormat = new SimpleDateFormat(START_TIME_SPINNER_FORMAT);
                    String startTimeString = dateFormat.format(startTimeDate);
                    groupSchedule = groupSchedule.setStartTime(startTimeOptionItem.getCliName() + " " + startTimeString);
                    break;
                case START_TIME_AT_TIME:
                    startTimeDate = (Date) startTimeSpinner.getValue();
                    dateFormat = new SimpleDateFormat(START_TIME_SPINNER_FORMAT);
                    startTimeString = dateFormat.format(startTimeDate);
                    groupSchedule = groupSchedule.setStartTime(startTimeString);
                    break;
                case START_TIME_AT_DATE:
                    startTimeDate = startTimeDateComboBox.getDate();
                    startTimeString = startTimeDateComboBox.getFormat().format(startTimeDate);
                    groupSchedule = groupSchedule.setStartTime(startTimeString);
                    break;
                default:
                    break;
            }
            // When the stored value could not be parsed and the same option is still selected, the
            // original string replaces what the switch wrote from the unchanged editors; after a
            // clean parse the type is null and this does not apply.
            if (startTimeOptionItem == unparsedStartTimeType) {
                groupSchedule = groupSchedule.setStartTime(unparsedStartTime);
            }

            if (lifeCheckBox.isSelected()) {
                groupSchedule = groupSchedule.setLife("forever");
            } else {
                groupSchedule = groupSchedule.setLife(lifeTextField.getText());
            }

            // Clears every entry, although validateIdField has already removed the ID key on this
            // path.
            formErrorsMap.clear();
        }
        notifyFormObserver();
    }

    /**
     * A new form needs a non-blank ID, while an existing form passes with its hidden empty field.
     * When a configure page exists, the untrimmed text must also not be one of its group schedule
     * IDs: with IDs 1 and 2, typing 2 turns the field red and records an ID error, while 3 turns
     * it black and is accepted.
     */
    private boolean validateIdField() {
        boolean valid = false;

        final String id = idTextField.getText();
        if (id != null && (!id.trim().isEmpty() || !isNewForm)) {
            // the schedule id must be unique within the configure page
            if ((ipslaConfigure != null) && (ipslaConfigure.getGroupScheduleIds().contains(id))) {
                idTextField.setForeground(Color.RED);
                formErrorsMap.put(IpslaGroupScheduleFormFields.ID, "");
            } else {
                idTextField.setForeground(Color.BLACK);
                formErrorsMap.remove(IpslaGroupScheduleFormFields.ID);
                valid = true;
            }
        } else {
            idTextField.setForeground(Color.RED);
            formErrorsMap.put(IpslaGroupScheduleFormFields.ID, "");
        }
        return valid;
    }

    /**
     * init validates before an observer may have been set, so a missing observer is skipped.
     */
    private void notifyFormObserver() {
        if (formObserver != null) {
            formObserver.formChanged();
        }
    }

    public void setFormObserver(IpslaGroupScheduleFormObserver formObserver) {
        this.formObserver = formObserver;
    }

    /**
     * Returns the live map, so its contents follow later validations.
     */
    public Map<IpslaGroupScheduleFormFields, String> getFormErrors() {
        return formErrorsMap;
    }

    public IpSlaGroupSchedule getGroupSchedule() {
        return groupSchedule;
    }

    /**
     * Never returns null: text such as "" or "12a" yields 0 instead of an error.
     */
    private Integer textToInteger(String text) {
        Integer result = 0;
        try {
            result = Integer.valueOf(text);
        } catch (NumberFormatException nfe) {
            // invalid text falls back to 0
        }
        return result;
    }
}
