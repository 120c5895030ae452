/*
 * Builds the rows for an application picker from three name sources: NBAR2 protocols, custom
 * applications and IANA port assignments. It also records which names are already used by existing
 * application groups. The constructor fills one set per source and merges them, so a name shared
 * by several sources gets a single row. It then checks and locks every row found in any group
 * definition. The table later toggles rows by base-model index, and createDefinitions turns the
 * newly checked rows into ApplicationDefinition objects, one per source the name came from, using
 * the per-source sets kept from construction.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinition;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application.ApplicationDefinitionIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

public class ApplicationDefinitionTableModel extends AbstractTableModel {

    /**
     * The position in this array is the column index used by getValueAt, getColumnClass and
     * isCellEditable.
     */
    private final String[] COLUMN_NAMES =  {"", "Application", "Exists in Group"};

    /**
     * Holds one row per distinct name, in HashSet iteration order, so the rows are not
     * alphabetical until the table sorts them.
     */
    private List<ApplicationDefinitionRow> data = new ArrayList<>();
    /**
     * The three source sets are kept after construction because createDefinitions needs to know
     * which sources each name belongs to.
     */
    private Set<String> customAppNames = new HashSet<>();
    private Set<String> nbarAppNames = new HashSet<>();
    private Set<String> ianaAppNames = new HashSet<>();

    public ApplicationDefinitionTableModel(Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupDefinitions
            , CustomApplicationsManager customAppManager, PortAssignmentsManager ianaAppManager) {

        addNbarApplications(nbarAppNames);
        addCustomApplications(customAppManager, customAppNames);
        addIanaApplications(ianaAppManager, ianaAppNames);

        Set<String> applicationNames = new HashSet<>();
        applicationNames.addAll(customAppNames);
        applicationNames.addAll(nbarAppNames);
        applicationNames.addAll(ianaAppNames);

        addApplicationNames(data, applicationNames);
        // Must run after the rows exist, since it only marks rows already in data.
        selectOldDefinitions(appGroupDefinitions);
    }

    private void selectOldDefinitions(Map<ApplicationGroupKey, ApplicationGroupDefinition> appGroupDefinitions) {
        // Every row is compared against every definition of every group, so the cost is groups
        // times definitions times rows.
        for (ApplicationGroupDefinition appGroupDef : appGroupDefinitions.values()){
            for (ApplicationDefinition definition : appGroupDef.getDefinitions()){
                for (ApplicationDefinitionRow row : data){
                    // A definition matches only if its info element is the custom, IANA or NBAR
                    // application element and its value equals the row name. Definitions with any
                    // other element are skipped, and the three branches differ only in which
                    // element they accept.
                    if (definition.getInfoElement().getId().equals(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM.getId()) &&
                            (row.getApplicationName().equals(definition.getValue()))){
                        // Selected is set before editable is turned off because setSelected does
                        // nothing on a row that is not editable.
                        row.setSelected(true);
                        row.setEditable(false);
                        // If a name appears in several groups, the row shows the group visited
                        // last in the map's iteration order.
                        row.setExistsInAppGroup(appGroupDef.getKey().getApplicationGroupName());
                    } else if (definition.getInfoElement().getId().equals(SnmpInfoElements.LIVEACTION_APPLICATION_IANA.getId()) &&
                            row.getApplicationName().equals(definition.getValue())){
                        row.setSelected(true);
                        row.setEditable(false);
                        row.setExistsInAppGroup(appGroupDef.getKey().getApplicationGroupName());
                    } else if (definition.getInfoElement().getId().equals(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR.getId()) &&
                            row.getApplicationName().equals(definition.getValue())){
                        row.setSelected(true);
                        row.setEditable(false);
                        row.setExistsInAppGroup(appGroupDef.getKey().getApplicationGroupName());
                    }
                }
            }
        }
    }

    private void addIanaApplications(PortAssignmentsManager ianaAppManager, Set<String> applicationNames) {
        Map<Port, PortAssignment> portAssignmentMap = ianaAppManager.getPortAssignmentMap();
        for (Map.Entry<Port, PortAssignment> entry : portAssignmentMap.entrySet()) {
            // Names are collected from the applications of every port. A name assigned to many
            // ports is added only once because the target is a set.
            for (Application application : entry.getValue().getApplications()) {
                applicationNames.add(application.getName());
            }
        }
    }

    private void addCustomApplications(CustomApplicationsManager customAppManager, Set<String> applicationNames) {
        for (CustomApplication customApp : customAppManager.getCustomApplications()) {
            applicationNames.add(customApp.getName());
        }
    }

    private void addNbarApplications(Set<String> applicationNames) {
        Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        // Only the map's values are used as application names; its keys are ignored.
        for (Map.Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            for (String value : entry.getValue()) {
                applicationNames.add(value);
            }
        }
    }

    private void addApplicationNames(List<ApplicationDefinitionRow> data, Set<String> appNames){
        for (String appName : appNames){
            // Each row starts unchecked, editable and with an empty group name, which
            // createDefinitions reads as not yet in a group.
            data.add(new ApplicationDefinitionRow(appName, "", false, true));
        }
    }

    public int getRowCount() {
        return data.size();
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {

        // Out-of-range rows and unknown columns return null instead of throwing.
        if (rowIndex >= 0 && rowIndex < data.size()) {

            ApplicationDefinitionRow applicationDefinitionRow = data.get(rowIndex);

            switch(columnIndex){

                case 0:
                    return applicationDefinitionRow.isSelected();
                case 1:
                    return applicationDefinitionRow.getApplicationName();
                case 2:
                    return applicationDefinitionRow.getExistsInAppGroup();
                default: break;
            }
        }

        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex){
        switch(columnIndex){
            case 0:
                // Reporting Boolean for column 0 lets the table render and edit that column as a
                // checkbox.
                return Boolean.class;
            case 1:
                return String.class;
            case 2:
                return String.class;
            default: return Boolean.class;
        }
    }

    public String getColumnName(int column) {
        // There is no range check, so an index outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        return COLUMN_NAMES[column];
    }


    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the checkbox column can be editable, and only for rows not already in a group.
        // Other cells fall back to AbstractTableModel, which returns false.
        if (rowIndex >= 0 && rowIndex < data.size() && columnIndex == 0){
            ApplicationDefinitionRow applicationDefinitionRow = data.get(rowIndex);
            return applicationDefinitionRow.isEditable();
        }
        return super.isCellEditable(rowIndex, columnIndex);
    }

    /**
     * rowIndex is a base-model index, already mapped back through sorting and filtering, and an
     * index outside data throws IndexOutOfBoundsException. Locked rows are left as they are
     * because setSelected ignores them.
     */
    public void selectRow(int rowIndex){
        data.get(rowIndex).setSelected(true);
    }

    /**
     * Uses the same base-model index and bounds rule as selectRow. A toggle on a locked row
     * changes nothing.
     */
    public void toggleSelect(int rowIndex){
        ApplicationDefinitionRow applicationDefinitionRow = data.get(rowIndex);
        applicationDefinitionRow.setSelected(!applicationDefinitionRow.isSelected());
    }

    public List<ApplicationDefinition<?>> createDefinitions() {
        List<ApplicationDefinition<?>> definitions = new ArrayList<>();

        for (ApplicationDefinitionRow row : data){
            // Rows already in a group are skipped even though they are checked, so only new
            // choices produce definitions.
            if (row.isSelected() && row.getExistsInAppGroup().isEmpty()){
                // The three checks are independent. A name x found in both the NBAR and IANA sets
                // yields two definitions with identifiers "(NBAR) x" and "(IANA) x", added in
                // NBAR, IANA, custom order.
                if (nbarAppNames.contains(row.getApplicationName())){
                    definitions.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR, row.getApplicationName(), new ArrayList<>(), true, new ApplicationDefinitionIdentifier("(NBAR) " + row.getApplicationName())));
                }
                if (ianaAppNames.contains(row.getApplicationName())){
                    definitions.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_IANA, row.getApplicationName(), new ArrayList<>(), true, new ApplicationDefinitionIdentifier("(IANA) " + row.getApplicationName())));
                }
                if (customAppNames.contains(row.getApplicationName())){
                    definitions.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM, row.getApplicationName(), new ArrayList<>(), true, new ApplicationDefinitionIdentifier("(Custom) " + row.getApplicationName())));
                }
            }
        }

        return definitions;
    }

    /**
     * Uses the same base-model index and bounds rule as selectRow. Rows already in a group remain
     * checked.
     */
    public void unselectRow(int rowIndex) {
        data.get(rowIndex).setSelected(false);
    }

    /**
     * Holds the state of one table row. Once the row is made non-editable, its selected flag can
     * no longer change.
     */
    protected class ApplicationDefinitionRow {

        private boolean isSelected;

        private String applicationName;

        private boolean isEditable;

        private String existsInAppGroup;

        public void setSelected(boolean isSelected){
            // Calls on a locked row are ignored silently, which is how rows already in a group
            // keep their check mark.
            if (isEditable){
                this.isSelected = isSelected;
            }
        }

        public void setEditable(boolean isEditable){
            this.isEditable = isEditable;
        }

        public boolean isEditable(){
            return this.isEditable;
        }

        public void setExistsInAppGroup(String existsInAppGroup){
            this.existsInAppGroup = existsInAppGroup;
        }

        public ApplicationDefinitionRow(String applicationName, String existsInAppGroup, boolean isSelected , boolean isEditable){
            ValidationUtils.checkNull(applicationName);
            this.applicationName = applicationName;
            this.existsInAppGroup = existsInAppGroup;
            this.isSelected = isSelected;
            this.isEditable = isEditable;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public String getApplicationName() {
            return applicationName;
        }

        public String getExistsInAppGroup(){
            return this.existsInAppGroup;
        }
    }


}
