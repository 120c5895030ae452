/*
 * Shows one ACL as a parent row in the ACL tree table, keyed by its id and carrying its type
 * string. Its two icons mark whether the ACL is applied.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AclExpandableRow extends BaseExpandableRow {

    private String id;
    private String type;

    private ImageIcon appliedDecorator;
    private ImageIcon unappliedDecorator;

    public AclExpandableRow(String id, String type) {
        super(id);

        appliedDecorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/service_policy.png");
        unappliedDecorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");

        this.id = id;
        this.type = type;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Only the name column has a value, the row itself. Every other column shows an empty string.
     */
    @Override
    public Object getValueAt(int columnIndex) {
        switch (columnIndex) {
            case AclTreeTableModel.NAME_COLUMN_INDEX:
                return this;

        }
        return "";
    }

    /**
     * The no-argument form always returns the unapplied icon. Callers that know the applied state
     * use getIcon(boolean).
     */
    @Override
    public Icon getIcon() {
        return unappliedDecorator;
    }

    public Icon getIcon(boolean isApplied) {
        return isApplied ? appliedDecorator : unappliedDecorator;
    }

    public String getType() {
        return type;
    }
}
