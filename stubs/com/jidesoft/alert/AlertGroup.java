// Stand-in for JIDE Components' AlertGroup (commercial, not served by Maven Central): the alerts shown
// together, stacked one above the other instead of overlapping. An alert leaves its group when hidden.
package com.jidesoft.alert;

import java.util.ArrayList;
import java.util.List;

public class AlertGroup {

    private final List<Alert> alerts = new ArrayList<>();

    public void add(Alert alert) {
        if (!alerts.contains(alert)) {
            alerts.add(alert);
        }
        alert.setAlertGroup(this);
    }

    public void remove(Alert alert) {
        alerts.remove(alert);
        if (alert.getAlertGroup() == this) {
            alert.setAlertGroup(null);
        }
    }

    /** The height taken by the visible alerts added before this one. */
    int getOffset(Alert alert, int gap) {
        int offset = 0;
        for (Alert other : alerts) {
            if (other == alert) {
                break;
            }
            if (other.isPopupVisible()) {
                offset += other.getPopupBounds().height + gap;
            }
        }
        return offset;
    }
}
