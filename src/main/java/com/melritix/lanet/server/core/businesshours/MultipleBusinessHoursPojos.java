/*
 * Wraps a list of BusinessHoursPojo as one object; the no-argument constructor and setter allow
 * bean-style population, and the list reference is kept as given, without copying.
 */
package com.melritix.lanet.server.core.businesshours;

import java.util.List;

public class MultipleBusinessHoursPojos {
    private List<BusinessHoursPojo> businessHours;

    public MultipleBusinessHoursPojos() {

    }

    public MultipleBusinessHoursPojos(List<BusinessHoursPojo> businessHours) {
        this.businessHours = businessHours;
    }

    public List<BusinessHoursPojo> getBusinessHours() {
        return businessHours;
    }

    public void setBusinessHours(List<BusinessHoursPojo> businessHours) {
        this.businessHours = businessHours;
    }
}
