/*
 * Report header that, for burstable-rate reports only, adds an expanded-direction selector and a
 * flex search bar and copies their values between these widgets and the report parameters.
 * loadFields pushes saved parameters into the time buttons and widgets with disableAutoSave set,
 * and saveFields writes widget values back unless disableAutoSave is set. The widgets stay null
 * for other report types, so loadFields, saveFields, close and the search string accessors check
 * for null before using them.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComboBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosFlexSearchReportHeader extends AbstractQosReportHeader implements FlexSearchVendor {
    private static final Logger LOGGER = LogManager.getLogger();
    protected FlexSearchBar flexSearchBar;                          /* Search bar which allows the user to filter the data displayed in the table */
    protected FlexSearchTextField flexSearchTextField;              /* Search bar textfield */

    /**
     * Expected to hold InterfaceDirection items; any other selection reads back as null.
     */
    private JComboBox directionCombo;
    private JComboBox<String> directionExpandedCombo;

    public QosFlexSearchReportHeader(ClientServices services, QosReport qosReport, ReportTypeDto qosReportType,
                                     String reportLabel, QosReportHeaderConfig qosReportHeaderConfig) {
        super(services, qosReport, qosReportType, reportLabel, qosReportHeaderConfig);
    }

    @Override
    protected void loadFields() {
        if (qosReportParams == null) {
            Exception e = new Exception("Cannot load fields: qosReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }

        // Set before any combo selection changes, so the shared action listener's saveFields call
        // returns without writing while values are being restored.
        disableAutoSave = true;

        ReportRange reportRange = qosReportParams.getReportRange();
        List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
        // The saved range's position among the QoS ranges picks the time button, so the saved
        // range must be one of them.
        int timeButtonIndex = reportRanges.indexOf(reportRange);

        // Set the custom time panel
        if (reportRange.equals(ReportRange.CUSTOM)) {
            popup.setStartDate(qosReportParams.getStartDate());
            popup.setStartTime(qosReportParams.getStartTime());
            popup.setEndDate(qosReportParams.getEndDate());
            popup.setEndTime(qosReportParams.getEndTime());
            setCustomTimeLabel();
        }

        // highlight time button
        highlightTimeButton(timeComponents.get(timeButtonIndex));

        if (directionCombo != null) {
            if (qosReportParams.getDirection() == null) {
                // With no saved direction the third item is selected as the default.
                directionCombo.setSelectedIndex(2);   // set to default
            } else {
                directionCombo.setSelectedItem(qosReportParams.getDirection());
            }
        }
        if (directionExpandedCombo != null) {
            // restore direction expanded combo
            String directionExpaneded = qosReportParams.getDirectionExpaneded();
            if (directionExpaneded != null) {
                directionExpandedCombo.setSelectedItem(qosReportParams.getDirectionExpaneded());
            } else {
                // Falls back to the third entry added in addReportSpecificComponents.
                directionExpandedCombo.setSelectedItem("Inbound and Outbound Combined");
            }

        }

        if (flexSearchTextField != null) {  // Restore flex search string

            // get search string
            String flexSearchString = qosReportParams.getFlexSearchString();

            // search string
            if(!flexSearchString.isEmpty()){
                flexSearchTextField.setText(flexSearchString);
            }
        }
    }

    @Override
    protected void saveFields(QosReport qosReport) {
        // The range is taken from getReport(), and the start and end dates are copied from the
        // parameters onto the report.
        if (disableAutoSave) {
            return;
        }

        qosReport.getQosReportParams().setReportRange(getReport().getReportRange());
        qosReport.setStartDate(qosReport.getQosReportParams().getStartDate());
        qosReport.setEndDate(qosReport.getQosReportParams().getEndDate());

        if (directionCombo != null) {
            qosReport.getQosReportParams().setDirection(getDirection());
        }

        if (directionExpandedCombo != null) {
            qosReport.getQosReportParams().setDirectionExpanded((String) directionExpandedCombo.getSelectedItem());
        }

        if (flexSearchTextField != null) {
            // save search string
            String searchString = flexSearchTextField.getText();
            qosReport.getQosReportParams().setFlexSearchString(searchString);
        }
    }

    /**
     * Only reached from saveFields after the directionCombo null check.
     */
    protected InterfaceDirection getDirection() {
        Object selectedItem = directionCombo.getSelectedItem();
        return selectedItem instanceof InterfaceDirection ? (InterfaceDirection) selectedItem : null;
    }

    public String getDirectionExpanded() {
        return (String) directionExpandedCombo.getSelectedItem();
    }

    /**
     * Assumes the search field exists, which holds only for burstable-rate reports.
     */
    public void updateFlexSearchParamsAndHistory() {
        // store search history and save the current search string in the report params
        flexSearchTextField.updateHistory();
        qosReportParams.setFlexSearchString(flexSearchTextField.getText());
    }

    @Override
    public void close() {
        // The parent closes first, then the search bar if one was created.
        super.close();
        if (flexSearchBar != null) {
            flexSearchBar.close();
        }
    }

    /**
     * Allow Flex Search version to use extra parameters
     */
    @Override
    protected void addReportSpecificComponents() {
        // Shared by the combo so each selection change saves the fields at once.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                saveFields(qosReport);

            }
        };

        // Allow individual reports to specify extra GUI components
        switch (qosReport.getReportType()) {

            // Burstable-rate reports are the only type given extra components; every other type
            // leaves the combo and search fields null.
            case BURSTABLE_RATE:
                directionExpandedCombo = new JComboBox<String>();
                directionExpandedCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                directionExpandedCombo.setMinimumSize(new java.awt.Dimension(10, 20));
                directionExpandedCombo.setPreferredSize(new java.awt.Dimension(200, 20));

                directionExpandedCombo.addItem("Inbound");
                directionExpandedCombo.addItem("Outbound");
                directionExpandedCombo.addItem("Inbound and Outbound Combined");
                directionExpandedCombo.addItem("Inbound and Outbound Separated");

                directionExpandedCombo.addActionListener(actionListener);

                headerPanel.add(directionExpandedCombo, "cell 0 3,width 250::");


                flexSearchBar = new FlexSearchBar(services, true, true);
                flexSearchBar.setMaximumSize(null);
                flexSearchBar.getTextField().setColumns(1);

                flexSearchTextField = flexSearchBar.getTextField();
                // Pressing Enter in the search field runs the report as if the execute button were
                // clicked.
                flexSearchTextField.addFlexSearchListener(new FlexSearchListener() {
                    @Override
                    public void enterKeyPushed(String flexSearchString) {
                        QosFlexSearchReportHeader.this.clickExecuteButton();
                    }
                });

                headerPanel.add(flexSearchBar, "cell 0 5, gapy 5, spanx 4, growx");
                break;
            default:
                break;
        }
    }

    @Override
    public String getSearchString() {
        if (flexSearchTextField != null) {
            return flexSearchTextField.getText();
        }
        return "";
    }

    @Override
    public void setSearchString(String flexSearchString) {
        if (flexSearchTextField != null) {
            if (flexSearchString == null) {
                flexSearchString = "";
            }
            flexSearchTextField.setText(flexSearchString);
            flexSearchTextField.updateAndExecute();
        }
    }
}
