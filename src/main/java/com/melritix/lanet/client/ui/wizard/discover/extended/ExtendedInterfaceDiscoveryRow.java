/*
 * Table row for a discovered interface. Editability follows each column's isEditableForInterface
 * flag, and the get and set switches map columns onto the interface model. WAN and XCon are two
 * views of a single WAN type, so at most one of them reads true. Capacities are stored at 1000
 * times the number shown: entries are multiplied by 1000 and displayed values are divided by 1000.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedInterfaceDiscoveryModel;
import com.melritix.lanet.commons.core.wan.WanType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExtendedInterfaceDiscoveryRow extends ExtendedDiscoveryRow<ExtendedInterfaceDiscoveryModel> {
    private static final Logger LOGGER = LogManager.getLogger();

    public ExtendedInterfaceDiscoveryRow(ExtendedInterfaceDiscoveryModel interfaceModel) {
        super(interfaceModel);
    }

    @Override
    public boolean isCellEditable(int column) {

        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        // A column index with no title is never editable.
        return columnTitle == null ? false : columnTitle.isEditableForInterface();
    }

    /**
     * Ticking sets STANDARD and so replaces an XCON setting. Unticking clears the type only when
     * it is STANDARD, so unticking WAN on an XCON interface leaves it XCON.
     */
    public void setWan(boolean isWan) {
        if (isWan) {
            k.setWanType(WanType.STANDARD);
        }
        else if (k.getWanType() == WanType.STANDARD) {
            k.setWanType(WanType.NONE);
        }
    }

    /**
     * Mirrors setWan: unticking clears the type only when it is currently XCON.
     */
    public void setXCon(boolean isXCon) {
        if (isXCon) {
            k.setWanType(WanType.XCON);
        }
        else if (k.getWanType() == WanType.XCON) { 
            k.setWanType(WanType.NONE);
        }
    }

    public void setServiceProvider(String serviceProvider) {
        k.setServiceProvider(serviceProvider);
    }

    public void setTags(String tags) {
        this.k.setStringTags(tags);
    }

    public void setInputCapacity(Long capacity) {
        k.setInputCapacity(capacity);
    }

    public void setOutputCapacity(Long capacity) {
        k.setOutputCapacity(capacity);
    }

    public void setLabel(String label) {
        k.setLabel(label);
    }

    @Override
    public void setValueAt(Object value, int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);
        // The column must map to a title, since switching on null throws. Titles that are not
        // listed are ignored.
        switch (columnTitle) {
            case SELECT:
                k.setSelected(getBooleanValue(value));
                break;
            case WAN:
                setWan(getBooleanValue(value));
                break;
            case XCON:
                setXCon(getBooleanValue(value));
                break;
            case SERVICE_PROVIDER:
                k.setServiceProvider(value.toString());
                break;
            case TAGS:
                this.k.setStringTags(value.toString());
                break;
            case INPUT_CAPACITY:
                // A null result from getLongValue leaves the capacity unchanged. An entry of 500
                // is stored as 500000.
                Long longValue = getLongValue(value);
                if (longValue != null) {
                    Long capacity = longValue.longValue() * 1000;
                    k.setInputCapacity(capacity);
                }
                break;
            case OUTPUT_CAPACITY:
                Long outputValue = getLongValue(value);
                if (outputValue != null) {
                    Long capacity = outputValue.longValue() * 1000;
                    k.setOutputCapacity(capacity);
                }
                break;
            case LABEL:
                k.setLabel(value.toString());
                break;
        }
    }

    @Override
    public Object getValueAt(int column) {
        ColumnTitle columnTitle = ExtendedDiscoveryTreeTableModel.getEnumForIndex(column);

        switch (columnTitle) {
            case SELECT:
                return k.isSelected();
            case WAN:
                // Only STANDARD ticks this box. XCON shows here as false and under XCON as true.
                return k.getWanType() == WanType.STANDARD;
            case XCON:
                return k.getWanType() == WanType.XCON;
            case SERVICE_PROVIDER:
                return k.getServiceProvider();
            case TAGS:
                return k.getStringTags();
            case INPUT_CAPACITY:
                // Integer division truncates, so a stored 1500 shows as 1. A null shows as "", so
                // this column can hold either a String or a Long.
                return k.getInputCapacity() == null ? "" : k.getInputCapacity() / 1000;
            case OUTPUT_CAPACITY:
                return k.getOutputCapacity() == null ? "" : k.getOutputCapacity() / 1000;
            case LABEL:
                return k.getLabel();
            case NAME:
                return k.getName();
            case TYPE:
                return "Interface";
            case IP:
                return k.getIpAddressString();
            case DESCRIPTION:
                return k.getDescription();
            case SPEED:
                // The read-only line rate uses the same division by 1000, for example 100000 shows
                // as 100.
                return k.getSpeed() == null ? "" : k.getSpeed() / 1000;
            case INTERFACE_INDEX:
                return k.getIfIndex();
            case SUBNET_MASK:
                return k.getSubnetMaskString();
            default:
                return null;
        }
    }
}
