package com.melritix.lanet.client.ui.acl;

import com.jidesoft.grid.DefaultExpandableRow;

import javax.swing.Icon;

/**
 * A row of the ACL and route map statistics trees. Each row has an id, which is also the label
 * shown when a renderer has nothing more specific, and an icon for its kind.
 */
public abstract class BaseExpandableRow extends DefaultExpandableRow {

    private final String id;

    public BaseExpandableRow(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public abstract Icon getIcon();

    @Override
    public String toString() {
        return id;
    }
}
