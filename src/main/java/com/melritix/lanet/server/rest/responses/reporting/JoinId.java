/*
 * Pairs a target table id with an info element id; both must be non-null when constructed, though
 * the setters accept any value.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

class JoinId {
    String tableId;
    String infoElementId;

    /**
     * The parameter named referenceFieldId is stored in the infoElementId field.
     */
    public JoinId(String tableId, String referenceFieldId) {
        ValidationUtils.checkNull(tableId);
        ValidationUtils.checkNull(referenceFieldId);
        this.tableId = tableId;
        this.infoElementId = referenceFieldId;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getInfoElementId() {
        return infoElementId;
    }

    public void setInfoElementId(String infoElementId) {
        this.infoElementId = infoElementId;
    }
}
