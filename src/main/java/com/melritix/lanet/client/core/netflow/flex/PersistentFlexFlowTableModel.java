package com.melritix.lanet.client.core.netflow.flex;

import com.jidesoft.grid.CellStyle;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.report.validator.FlexibleReportFlowValidator;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Data model for flex-flow table.
 */
public class PersistentFlexFlowTableModel extends AbstractFlexFlowTableModel {
    /** List of similar flows. */
    private final List<UUID> similarFlows = new ArrayList<>();

    /** This handles things such as order, sizing, etc.*/
    private FlexFlowTableColumnPersister columnPersister;

    /** The method that we use to determine the sort order of columns. */
    private FlexFlowTableColumnSorter columnSorter;

    /** Constructor. */
    public PersistentFlexFlowTableModel(ClientServices clientServices,
                                        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
        // Without a persister and a sorter, columns keep the template's field order.
        this(clientServices, flexFlowTemplateConfiguration, null, null);
    }

    /**
     * Ctor
     * @param clientServices The client services.
     * @param flexFlowTemplateConfiguration The template for the given NetFlow version.
     * @param columnPersister A method to load/save whether the column should be visible as well as its size.
     * @param columnSorter A method to determine the sort order of the columns.
     */
    public PersistentFlexFlowTableModel(ClientServices clientServices,
                                        FlexFlowTemplateConfiguration flexFlowTemplateConfiguration,
                                        FlexFlowTableColumnPersister columnPersister,
                                        FlexFlowTableColumnSorter columnSorter) {

        // The call to super must come first, so the parent receives the configuration before
        // checkNull runs.
        super(clientServices, flexFlowTemplateConfiguration);
        ValidationUtils.checkNull(flexFlowTemplateConfiguration);

        this.columnPersister = columnPersister;
        this.columnSorter = columnSorter;
        // If the parent constructor calls this override, persister and sorter are still null at
        // that point. Calling it again here applies the sorted order.
        setFlexFlowTemplateConfiguration(flexFlowTemplateConfiguration);
    }

    /**
     * Sets the table configuration.
     *
     * @param flexFlowTemplateConfiguration The NetFlow version from the configuration.
     */
    @Override
    public void setFlexFlowTemplateConfiguration(FlexFlowTemplateConfiguration flexFlowTemplateConfiguration) {
        super.setFlexFlowTemplateConfiguration(flexFlowTemplateConfiguration);

        if (columnPersister != null &&
                columnSorter != null) {
            // Collections.sort reorders the list returned by getFlexFlowTemplateFields, which is
            // then handed to setFields.
            List<FlexFlowTemplateField> sortedFields = getCurrentFlexFlowConfiguration().getFlexFlowTemplateFields();
            
            // Sorting happens only when both a persister and a sorter were supplied.
            Collections.sort(sortedFields, columnSorter);
            
            setFields(sortedFields);
        } else {
            setFields(getCurrentFlexFlowConfiguration().getFlexFlowTemplateFields());
        }
    }

    /**
     * Gets the cell style at the row and the column indices.
     *
     * @param rowIndex The row index.
     * @param columnIndex The column index.
     * @return The cell style.
     */
    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A fresh style is built for every cell request, so no colour carries over between cells.
        CellStyle cellStyle = new CellStyle();

        //we have an entry
        NetFlowEntry netFlowEntry = getFlowAtRowIndex(rowIndex);

        // See if the user has set a flag indicating that the ip address is blacklisted
        boolean blacklisted = false;
        // Only IP-address columns are checked for blacklisting. A blacklisted cell keeps the
        // default background over both the similar-flow and the threshold colours.
        if (getColumnClass(columnIndex) == FFIpAddress.class) {
            FFIpAddress ffIpAddress = (FFIpAddress)getValueAt(rowIndex, columnIndex);
            if (ffIpAddress != null) {
                IpAddress ipAddress = ffIpAddress.getObjectValue();
                if (ipAddress != null) {
                    IpAddressProperties ipAddressProperties = getClientServices().getIpAddressProperties();
                    if (IpNameUtils.isBlacklisted(ipAddress, ipAddressProperties, getClientServices().getClientPreferences())) {
                        blacklisted = true;
                    }
                }
            }
        }

        // Similar-flow colouring takes precedence over threshold colouring for the whole row.
        if (similarFlows.contains(netFlowEntry.getId())) {
        	if(!blacklisted){
        		cellStyle.setBackground(NFColorConstants.SIMILAR_ROW.getColor());
        	}
        } else if (!blacklisted && netFlowEntry.hasExceededThresholds()) {
        	// Filter this per field as to whether we shouldn't make it red.
        	FlexFlowTemplateField templateField = getFlexFlowTemplateFieldFor(columnIndex);
        	// The exceeding field itself gets the BLACKLIST colour, and other cells in the row get
        	// THRESHOLD_EXCEEDED. A column with no template field keeps the default background.
        	if(templateField != null) {
        		InfoElementId infoElementId = templateField.getInfoElementId();
        		Set<InfoElementId> infoElementsExceedingThresholds = netFlowEntry.getInfoElementsExceedingThresholds();
        		if(infoElementId != null && infoElementsExceedingThresholds.contains(infoElementId)) {
        			cellStyle.setBackground(NFColorConstants.BLACKLIST.getColor());
        		} else {
        			//lets at lest mark the row that it did in fact go outside the threshold
        			cellStyle.setBackground(NFColorConstants.THRESHOLD_EXCEEDED.getColor());
        		}
        		
        	}
        }

        // Every cell in a row gets the same tooltip. It is null when no template validator matches
        // the flow.
        String tooltip = FlowTemplateTooltips.getTooltip(netFlowEntry);
        cellStyle.setToolTipText(tooltip);

        return cellStyle;
    }

    /**
     * Returning true makes the table ask getCellStyleAt for every cell.
     */
    public boolean isCellStyleOn() {
    	return true;
    }
    
    /**
     * Sets the similar flows.
     *
     * @param flowIds Unique IDs of flows.
     */
    @Override
    public void setSimilarFlows(List<UUID> flowIds) {
        // Replaces the list contents. contains() is then a linear scan for each styled cell.
        similarFlows.clear();
        similarFlows.addAll(flowIds);
    }

    /** Clears the similar flow list. */
    @Override
    public void clearSimilarFlows() {
        similarFlows.clear();
    }
    
    /**
     * Saves the table data as CSV to the given file.
     * 
     * @param parent
     *            The parent for the error dialog.
     * @param file
     *            The target file.
     */
    protected void saveData(Window parent, File file) {
        try {
            // The platform line separator is used, so line endings depend on the host OS.
            String lf = System.getProperty("line.separator");

            // Output is always written as UTF-8, whatever the platform default charset.
            try (OutputStream out = new FileOutputStream(file);
                    Writer writer = new OutputStreamWriter(out, "utf-8")) {
            for (int c = 0; c < this.getColumnCount(); c++) {
                writer.write(this.getColumnName(c));

                if (c < (this.getColumnCount() - 1)) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            for (int r = 0; r < this.getRowCount(); r++) {
                for (int c = 0; c < this.getColumnCount(); c++) {
                    String value = this.getStringValueAt(r, c);
                    if (value == null) {
                        value = "";
                    }
                    
                    // Values containing a comma, a double quote or a line break are wrapped in
                    // double quotes with inner quotes doubled, so a,b is written as "a,b" and
                    // stays one field.
                    writer.write(StringEscapeUtils.escapeCsv(value));
                    
                    if (c < (this.getColumnCount() - 1)) {
                        writer.write(',');
                    }
                }

                writer.write(lf);
            }
            }
        } catch (IOException e) {
            // Write errors go to a dialog instead of the caller. A null parent gives a dialog that
            // is not tied to any window.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(),
                    "Save Data", JOptionPane.ERROR_MESSAGE);
        }

    }

    @Override
    public void saveData(File file) {
    	// With no parent window, any error dialog is shown unowned.
    	saveData(null, file);
    }
    
    /**
     * Contains helpers that indicate what the type of template we have.
     */
    private static class FlowTemplateTooltips {
        /**
         * Validators that determine the type of template we have.
         */
        private static final List<FlexibleReportFlowValidator> TEMPLATE_FLOW_VALIDATORS;

        static {
        	// List order matters, because getTooltip returns the first validator that matches. Put
        	// narrower templates before ones whose required fields they also contain.
        	ImmutableListBuilder<FlexibleReportFlowValidator> builder = new ImmutableListBuilder<>();

        	// TCA template
            builder.add(               
            		createReportFlexFlowValidator(
                            "pfrV3TcaTemplateFlowValidator",
                            "TCA Template",
                            Arrays.asList(
                                    SnmpInfoElements.VENDOR4.getId()
                            ),
                            new ArrayList<>()
                    )
                );

            builder.add(               
                createReportFlexFlowValidator(
                        "pfrV3RouteChangeTemplateValidator",
                        "Route Change Template",
                        Arrays.asList(
                            SnmpInfoElements.IPV4_DST_PREFIX.getId(),
                            SnmpInfoElements.INTERFACE_DESCRIPTION.getId()
                        ),
                        new ArrayList<InfoElementId>()
                  )
            );

            // Listed before the Egress and Ingress templates, which also require SOURCE_SITE_ID. A
            // flow that also has REASON_BW_COUNT gets this label.
            builder.add(
                createReportFlexFlowValidator(
                        "pfrV3UnmitigateTemplateValidator",
                        "Immitigatable Template",
                        Arrays.asList(
                                SnmpInfoElements.SOURCE_SITE_ID.getId(),
                                SnmpInfoElements.REASON_BW_COUNT.getId()
                        ),
                        new ArrayList<InfoElementId>()
                )
            );

            // Flows carrying ONE_WAY_DELAY are excluded here. Those with SOURCE_SITE_ID and
            // IN_BYTES can fall through to the Ingress template.
            builder.add(
                createReportFlexFlowValidator(
                        "pfrV3BwTemplateFlowValidator",
                        "BW Template",
                        Arrays.asList(
                                SnmpInfoElements.PFR_INGRESS_BW.getId(),
                                SnmpInfoElements.PFR_EGRESS_BW.getId()
                        ),
                        Arrays.asList(SnmpInfoElements.ONE_WAY_DELAY.getId())
                )
            );

            // A flow that meets both the Egress and Ingress requirements is labelled Egress, since
            // this validator comes first.
            builder.add(
                createReportFlexFlowValidator(
                        "pfrV3EgressTemplateFlowValidator",
                        "Egress Template",
                        Arrays.asList(
                                    SnmpInfoElements.SOURCE_SITE_ID.getId(),
                                    SnmpInfoElements.IN_BYTES.getId(),
                                    SnmpInfoElements.OUTPUT_SNMP.getId()
                        ),
                        new ArrayList<InfoElementId>()
                )
            );
            
            builder.add(
                createReportFlexFlowValidator(
                        "pfrV3IngressTemplateFlowValidator",
                        "Ingress Template",
                        Arrays.asList(
                                SnmpInfoElements.SOURCE_SITE_ID.getId(),
                                SnmpInfoElements.ONE_WAY_DELAY.getId(),                    
                                SnmpInfoElements.IN_BYTES.getId()
                ),
                new ArrayList<InfoElementId>()
                )
            );
            
            builder.add(
                    createReportFlexFlowValidator(
                            "velocloudFlowLinkStatsTemplateFlowValidator",
                            "Flow Link Stats Template",
                            Arrays.asList(SnmpInfoElements.VELOCLOUD_LINK_UUID.getId(),
                                         SnmpInfoElements.VELOCLOUD_REPLICATED_PACKETS_RX_DELTA_COUNT.getId()
                            ),
                            new ArrayList<InfoElementId>()
                      )
                );
            
            builder.add(
                createReportFlexFlowValidator(
                        "velocloudTunnelStatsTemplateFlowValidator",
                        "Tunnel Stats Template",
                        Arrays.asList(SnmpInfoElements.VELOCLOUD_LINK_UUID.getId(),
                                     SnmpInfoElements.VELOCLOUD_PACKETS_LOST_RX_DELTA_COUNT.getId()
                        ),
                        new ArrayList<InfoElementId>()
                  )
            );

            // Built once when the class loads. The frozen list is then shared by all tooltip
            // lookups.
            TEMPLATE_FLOW_VALIDATORS = builder.freeze();
        }

        /**
         * Create a report validator.
         *
         * @param name reference name of the validator.
         * @param displayName name displayed.
         * @param requiredFields all required fields.
         * @param mustNotHave fields that must not be present.
         * @return the validator instance.
         */
        private static FlexibleReportFlowValidator createReportFlexFlowValidator(
            String name,
            String displayName,
            List<InfoElementId> requiredFields,
            List<InfoElementId> mustNotHave) {

            return FlexibleReportFlowValidator.createBuilder(name)
                .setDisplayName(displayName)
                .addRequiredAndMustNotHaveFields(requiredFields, mustNotHave)
                .build();
        }

        /**
         * gets a tool tip for a flow.
         *
         * @param entry the annotated flow entry/
         * @return a string if it has a tooltip, otherwise null.
         */
        public static String getTooltip(NetFlowEntry entry) {
            // The validators are evaluated in list order on every cell style request, and the
            // first match wins.
            Optional<FlexibleReportFlowValidator> first = TEMPLATE_FLOW_VALIDATORS
                .stream()
                .filter(t -> t.isFlowValid(entry.getFlexDataRecord()))
                .findFirst();

            if (first.isPresent()) {
                return first.get().getDisplayName();
            }

            return null;
        }
    }
}
