/*
 * Column header value with a fixed name. Both getText and toString return that name, and release
 * is empty because the header holds nothing to free.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.util.ValidationUtils;

public class TableColumnHeaderValueImpl implements TableColumnHeaderValue {

    private final String name;

    public TableColumnHeaderValueImpl(String name) {
        ValidationUtils.checkNull(name);
        this.name = name;
    }

    @Override
    public String getText() {
        return name;
    }

    @Override
    public void release() {
    }

    @Override
    public String toString() {
        return getText();
    }

}
