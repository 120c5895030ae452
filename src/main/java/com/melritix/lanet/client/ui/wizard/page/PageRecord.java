/*
 * Holds the control values entered on one add-device wizard page, keyed by name, together with the
 * page they belong to.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.client.ui.wizard.AddDeviceWizardBuilder;

import java.util.HashMap;

public class PageRecord {

    /**
     * Null values are allowed, so hasControl can be true while getControlValue returns null.
     */
    private HashMap<String, Object> controlRecords = new HashMap<>();
    // The wizard page this record belongs to
    private AddDeviceWizardBuilder.PageListEnum page;

    public PageRecord(AddDeviceWizardBuilder.PageListEnum page) {
        this.page = page;
    }

    public void setPage(AddDeviceWizardBuilder.PageListEnum page) {
        this.page = page;
    }

    public AddDeviceWizardBuilder.PageListEnum getPage() {
        return page;
    }

    public Object getControlValue(String key) {
        return controlRecords.get(key);
    }

    public void setControlRecord(String key, Object value) {
        controlRecords.put(key, value);
    }

    public boolean hasControl(String key) {
        return controlRecords.containsKey(key);
    }

}
