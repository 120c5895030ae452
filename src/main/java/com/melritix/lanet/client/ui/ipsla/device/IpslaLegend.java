/*
 * A chart legend entry for one IP SLA type, with a name, a tag and a colour. Entries sort
 * numerically by name when the names are integers.
 */
package com.melritix.lanet.client.ui.ipsla.device;

import com.google.common.primitives.Ints;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Color;
import java.io.Serializable;

public class IpslaLegend implements Comparable<IpslaLegend>, Serializable {
    private String name;
    private String tag;
    /**
     * Stays null until setColor is called.
     */
    private Color color;
    /**
     * The only final field. Name, tag and colour are mutable or set later.
     */
    private final IpSla.Type type;

    public IpslaLegend(IpSla.Type type, String name, String tag) {
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(tag);
        this.type = type;
        this.name = name;
        if (tag == null) {
            tag = "";
        } else {
            this.tag = tag;
        }
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setColor(Color c) {
        this.color = c;
    }

    public String getName() {
        return name;
    }

    public String getTag() {
        return tag;
    }

    public Color getColor() {
        return color;
    }

    /**
     * Orders by numeric value when both names parse as integers, so "2" comes before "10". Numeric
     * names come before non-numeric names.
     */
    @Override
    public int compareTo(IpslaLegend legend) {
        Integer index1 = Ints.tryParse(this.name);
        Integer index2 = Ints.tryParse(legend.name);
        if (index1 != null && index2 != null) {
            return Integer.compare(index1, index2);
        }
        // Exactly one name is numeric here. Example: "5" against "abc" gives -1, so the numeric
        // entry sorts first.
        if (index1 != null || index2 != null) {
            return index1 != null ? -1 : 1;
        }
        // Non-numeric names are ordered alphabetically.
        return name.compareTo(legend.name);
    }

    public IpSla.Type getType() {
        return type;
    }
}
