package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders IP SLA tests by id, numerically when both ids are numbers (so "9" comes before "10") and
 * as text otherwise; numeric ids come before other ids.
 */
public class IpSlaIdComparator implements Comparator<IpSla>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(IpSla first, IpSla second) {
        final Long firstNumber = parse(first.getId());
        final Long secondNumber = parse(second.getId());
        if (firstNumber != null && secondNumber != null) {
            return firstNumber.compareTo(secondNumber);
        }
        if (firstNumber != null) {
            return -1;
        }
        if (secondNumber != null) {
            return 1;
        }
        return String.valueOf(first.getId()).compareTo(String.valueOf(second.getId()));
    }

    private static Long parse(String id) {
        if (id == null) {
            return null;
        }
        try {
            return Long.valueOf(id.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
