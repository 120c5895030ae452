package com.melritix.lanet.server.monitormodel;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.domain.QosNodeStatus;

public class InterfaceDownStatusHelperUtils {

    /**
     * Statuses that count as up. DOWN is tested separately. A status in neither group falls
     * through to the last branches.
     */
    private final static ImmutableSet<QosNodeStatus> UP_STATUS =
        Sets.immutableEnumSet(QosNodeStatus.CONGESTED, QosNodeStatus.CRITICAL, QosNodeStatus.NORMAL, QosNodeStatus.INACTIVE);

    /**
     * According to these status set the alert direction on or off
     *
     * @param prevAdminStatus    Previous admin status
     * @param currentAdminStatus Current admin status
     * @param prevOpStatus       Previous op status
     * @param currentOpStatus    Current op status
     * @return the direction of the alert On or Off
     */
    public static AlertDirection setAlertDirection(QosNodeStatus prevAdminStatus, QosNodeStatus currentAdminStatus,
                                                   QosNodeStatus prevOpStatus, QosNodeStatus currentOpStatus) {
        ValidationUtils.checkAllNull(prevAdminStatus, currentAdminStatus, prevOpStatus, currentOpStatus);
        // Admin status DOWN both times gives UP, whatever the op status.
        if (prevAdminStatus == QosNodeStatus.DOWN && currentAdminStatus == QosNodeStatus.DOWN) {
            return AlertDirection.UP;
        }
        else if (prevAdminStatus == QosNodeStatus.DOWN && UP_STATUS.contains(currentAdminStatus)) {
            // Admin just came up from DOWN. If op is also up, the result is DOWN; otherwise the op
            // transition decides.
            if (UP_STATUS.contains(currentOpStatus)) {
                return AlertDirection.DOWN;
            }
            else {
                return getAlertDirection(prevOpStatus, currentOpStatus);
            }
        }
        else if (UP_STATUS.contains(prevAdminStatus) && UP_STATUS.contains(currentAdminStatus)) {
            return getAlertDirection(prevOpStatus, currentOpStatus);
        }
        else {
            // Reached when admin goes from up to DOWN, or when either admin status is neither in
            // UP_STATUS nor DOWN.
            return AlertDirection.UP;
        }
    }

    /**
     * @param prevOpStatus    The previous operational status
     * @param currentOpStatus The current operational status
     * @return The direction of the alert On or Off
     */
    private static AlertDirection getAlertDirection(QosNodeStatus prevOpStatus, QosNodeStatus currentOpStatus) {
        ValidationUtils.checkAllNull(prevOpStatus, currentOpStatus);
        if (UP_STATUS.contains(prevOpStatus) && currentOpStatus == QosNodeStatus.DOWN) {
            return AlertDirection.UP;
        }
        else if (prevOpStatus == QosNodeStatus.DOWN && UP_STATUS.contains(currentOpStatus)) {
            return AlertDirection.DOWN;
        }
        else if (prevOpStatus == QosNodeStatus.DOWN && currentOpStatus == QosNodeStatus.DOWN) {
            return AlertDirection.UP;
        }
        // Op up both times, e.g. NORMAL to CONGESTED, returns null. setAlertDirection passes that
        // null on to its caller.
        return null;
    }
}
