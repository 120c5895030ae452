package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.CellStyle;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.flex.AbstractFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Flex flow table model with Reporting modifications.
 */
public class ReportingFlexFlowTableModel extends AbstractFlexFlowTableModel
{
    /**
     * A model built this way has null client services; only the template configuration is
     * supplied.
     */
    public ReportingFlexFlowTableModel(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration)
    {
        this(null, flexFlowTemplateConfiguration);
    }

    public ReportingFlexFlowTableModel(ClientServices clientServices, FlexFlowTemplateConfiguration flexFlowTemplateConfiguration)
    {
        super(clientServices, flexFlowTemplateConfiguration);

        // A null configuration is rejected here, before the overridden setter below reads it back
        // to build the field list.
        ValidationUtils.checkNull(flexFlowTemplateConfiguration);
        setFlexFlowTemplateConfiguration(flexFlowTemplateConfiguration);
    }

    /**
     * Sets the template configuration and uses its template fields as the table fields.
     *
     * @param flexFlowTemplateConfiguration the template configuration
     */
    @Override
    public void setFlexFlowTemplateConfiguration(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration)
    {
        super.setFlexFlowTemplateConfiguration(flexFlowTemplateConfiguration);
        // This runs after super stores the configuration, so the fields come from the new one; the
        // table columns follow its template fields.
        setFields(getCurrentFlexFlowConfiguration().getFlexFlowTemplateFields());
    }

     /**
     * {@inheritDoc }
     */
    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
    {
        // A new style is built per call; a cell that matches no threshold or blacklist rule gets
        // this empty style.
        CellStyle cellStyle = new CellStyle();

        NetFlowEntry netFlowEntry = getFlowAtRowIndex(rowIndex);

        boolean blacklisted = false;
        // Only IP address columns are checked against the blacklist; a null field or a null
        // address leaves the cell not blacklisted.
        if (getColumnClass(columnIndex) == FFIpAddress.class) {
            FFIpAddress ffIpAddress = (FFIpAddress)getValueAt(rowIndex, columnIndex);
            if (ffIpAddress != null) {
                IpAddress ipAddress = ffIpAddress.getObjectValue();
                if (ipAddress != null) {
                    IpAddressProperties ipAddressProperties = getClientServices().getIpAddressProperties();
                    blacklisted = IpNameUtils.isBlacklisted(ipAddress, ipAddressProperties, getClientServices().getClientPreferences());
                }
            }
        }

        // if this would be blacklisted anyway, no point in setting up the thresholding color
        // since it doesn't matter.
        if (!blacklisted) {
            // Paint the cell background when the netflow entry has exceeded thresholds:
            // - use BLACKLIST color if this cell's info element exceeds a threshold
            // - use THRESHOLD_EXCEEDED color otherwise
            if (netFlowEntry != null && netFlowEntry.hasExceededThresholds()) {
                FlexFlowTemplateField templateField = getFlexFlowTemplateFieldFor(columnIndex);

                // A column with no template field keeps the default background even when the flow
                // exceeded thresholds.
                if (templateField != null) {
                    InfoElementId infoElementId = templateField.getInfoElementId();
                    Set<InfoElementId> infoElementsExceedingThresholds = netFlowEntry.getInfoElementsExceedingThresholds();

                    // The info element that crossed a threshold gets the BLACKLIST color. Every
                    // other templated cell in that row gets THRESHOLD_EXCEEDED, so the whole row
                    // stands out.
                    if (infoElementId != null && infoElementsExceedingThresholds.contains(infoElementId)) {
                        cellStyle.setBackground(NFColorConstants.BLACKLIST.getColor());
                    } else {
                        cellStyle.setBackground(NFColorConstants.THRESHOLD_EXCEEDED.getColor());
                    }
                }
            }
        }

        return cellStyle;
    }

    /**
     * Always true, so the table applies the styles returned by getCellStyleAt.
     */
    public boolean isCellStyleOn()
    {
        return true;
    }

    @Override
    public void setSimilarFlows(List<UUID> flowIds)
    {
        // don't care for now
    }

    @Override
    public void clearSimilarFlows()
    {
        // don't care for now
    }
    /**
     * Saves the model data to a file as comma separated values.
     * @param parent the parent window for the error dialog.
     * @param file the output file.
     */
    protected void saveData(Window parent, File file)
    {
        try {
            // Writes UTF-8 text with the platform line separator: a header of column names, then
            // one line per row. Null values become empty fields. A name or value containing a comma,
            // double quote or line break is wrapped in double quotes, so a,b is written as "a,b".
            String lf = System.getProperty("line.separator");

            try (OutputStream out = new FileOutputStream(file);
                    Writer writer = new OutputStreamWriter(out, "utf-8")) {

            // save the column names
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(StringEscapeUtils.escapeCsv(getColumnName(c)));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    String value = getStringValueAt(r, c);
                    if (value == null) {
                        value = "";
                    }
                    writer.write(StringEscapeUtils.escapeCsv(value));
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
            }
        } catch (IOException e) {
            // I/O failures are shown in an error dialog and not rethrown. A null parent makes
            // JOptionPane use its default frame.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(), "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void saveData(File file)
    {
        // With no parent window, any error dialog is not attached to a window.
        saveData(null, file);
    }
}
