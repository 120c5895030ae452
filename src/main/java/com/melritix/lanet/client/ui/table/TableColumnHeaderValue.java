/*
 * Marker type for column header values; it adds nothing to TableValue.
 */
package com.melritix.lanet.client.ui.table;

public interface TableColumnHeaderValue extends TableValue {
}
