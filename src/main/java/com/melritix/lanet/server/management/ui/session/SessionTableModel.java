/*
 * Read-only table model over a list of SessionInfoBean, with three fixed columns: User, Role and
 * ID. The whole list is swapped in through setSessionInfoBeans, which does not notify anyone.
 * Callers must fire fireTableDataChanged afterwards, as SessionTableUpdateListener and
 * SessionTableContainer do.
 */
package com.melritix.lanet.server.management.ui.session;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

public class SessionTableModel extends DefaultTableModel {

    private List<SessionInfoBean> sessionInfoBeans = new ArrayList<SessionInfoBean>();

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
        case 0:
            return "User";
        case 1:
            return "Role";
        case 2:
            return "ID";
        default:
            throw new IllegalArgumentException("Unsupported column index: " + col);
        }
    }

    @Override
    public int getRowCount() {
        // A null list counts as zero rows instead of failing.
        if (sessionInfoBeans == null) {
            return 0;
        }
        return sessionInfoBeans.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        final SessionInfoBean bean = sessionInfoBeans.get(row);
        switch (col) {
        case 0:
            return bean.getUser();
        case 1:
            return bean.getRole();
        case 2:
            String connectionId = bean.getConnectionId();
            // Sessions without a connection id show "None" in the ID column.
            return connectionId != null ? connectionId : "None";
        default:
            throw new IllegalArgumentException("Unsupported column index: " + col);
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public SessionInfoBean getSessionInfoBean(int row) {
        // This rejects any row at or past the end: with 3 rows, row 3 gives 3 + 1 > 3 and throws.
        // A negative row passes this check and fails in List.get instead.
        if (row + 1 > getRowCount()) {
            throw new IllegalArgumentException("Row does not exist: " + row);
        }
        return sessionInfoBeans.get(row);
    }

    public void setSessionInfoBeans(List<SessionInfoBean> sessionInfoBeans) {
        ValidationUtils.checkNull(sessionInfoBeans);
        // The list is stored by reference, so later changes to the caller's list appear in the
        // table.
        this.sessionInfoBeans = sessionInfoBeans;
    }

}
