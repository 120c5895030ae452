/*
 * Shows one numbered entry of an ACL as a child row in the ACL tree table. It keeps the entry
 * number and its AclEntryStatistic and returns values per column. The label and the tooltip both
 * come from the statistic's configuration text.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.lanet.commons.remote.dto.acl.AclEntryStatistic;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AclEntryExpandableRow extends BaseExpandableRow {

    private AclEntryStatistic statistic;
    private Integer entryNumber;

    private ImageIcon decorator;

    public AclEntryExpandableRow(Integer entryNumber, AclEntryStatistic statistic) {
        super(entryNumber.toString());

        decorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png");

        this.statistic = statistic;
        this.entryNumber = entryNumber;
    }

    @Override
    public String getId() {
        return entryNumber.toString();
    }

    @Override
    public Object getValueAt(int columnIndex) {
        // The name column returns the row object itself, which matches the BaseExpandableRow class
        // that AclTreeTableModel declares for that column. The matches column returns the
        // statistic's match count.
        switch (columnIndex) {
            case AclTreeTableModel.NAME_COLUMN_INDEX:
                return this;
            case AclTreeTableModel.MATCHES_COLUMN_INDEX:
                return statistic.getMatches();
        }
        // Any other column index gives an empty string, not null.
        return "";
    }

    @Override
    public Icon getIcon() {
        return decorator;
    }

    public String getToolTip() {
        return statistic.getConfiguration();
    }

    public String getLabelString() {
        // For entry 10 with configuration "permit any", the label is "10:permit any".
        return entryNumber + ":" + statistic.getConfiguration();
    }

}
