package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.common.core.status.EntityStatusIndicator;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.util.Comparator;
import java.util.Objects;

import javax.swing.ImageIcon;

/**
 * Status of one IP SLA test, derived from device, polling, activity, sync, error and loss flags.
 * Comparable so a status column can be sorted.
 */
public class IpslaTestStatus implements Comparable<IpslaTestStatus> {
    private ImageIcon greenIcon = SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
    private ImageIcon orangeIcon = SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
    private ImageIcon redIcon = SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
    private ImageIcon blueIcon = SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
    private ImageIcon grayIcon = SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
    private boolean deviceUp = true;
    private boolean isPolling = true;
    /**
     * getStatus and getToolTipText unbox active, so the four-argument constructor needs a non-null
     * value.
     */
    private Boolean active = true;
    /**
     * A null inSync means the sync state is unknown. getStatus treats it like false (CRITICAL),
     * while the tool tip reports it separately.
     */
    private Boolean inSync = null;
    private boolean noLoss = true;
    private boolean httpFailure = false;
    /**
     * The two-argument constructor leaves error at None. Such a status shows NOT_APPLICABLE once
     * its other checks pass.
     */
    private IpslaErrorCode error = IpslaErrorCode.None;

    public IpslaTestStatus(boolean up, boolean polling) {
        deviceUp = up;
        isPolling = polling;
    }

    public IpslaTestStatus(boolean up, boolean polling, Boolean active, IpslaErrorCode error) {
        deviceUp = up;
        isPolling = polling;
        this.active = active;
        this.error = error;
    }

    public Boolean deviceUp() {
        return deviceUp;
    }

    public Boolean isPolling() {
        return isPolling;
    }

    public Boolean isActive() {
        return active;
    }

    public Boolean isInSync() {
        return inSync;
    }

    public boolean hasHttpFailure() {
        return httpFailure;
    }

    public Boolean hasNoLoss() {
        return noLoss;
    }

    public void setInSync(Boolean inSync) {
        this.inSync = inSync;
    }

    public void setHttpFailure(boolean httpFailure) {
        this.httpFailure = httpFailure;
    }

    public void setNoLoss(boolean noLoss) {
        this.noLoss = noLoss;
    }

    /**
     * Get the status for this tests (good, warning, critical, etc.).
     */
    public EntityStatusIndicator getStatus() {
        // Default to Good status.
        EntityStatusIndicator statusVal = EntityStatusIndicator.GOOD;

        // The device is down, show gray.
        if (!deviceUp) {
            // The checks run in priority order and the first failing one decides. For example, a
            // down device is gray even if it is also out of sync.
            statusVal = EntityStatusIndicator.NOT_APPLICABLE;
        } else {
            // The device is not being polled, show blue.
            if (!isPolling) {
                statusVal = EntityStatusIndicator.POLLING_DISABLED;
            } else {
                // The test is not active, show gray.
                if (!active) {
                    statusVal = EntityStatusIndicator.NOT_APPLICABLE;
                } else {
                    // The test is not inSync, show red.
                    if ((inSync == null) || (inSync == false)) {
                        statusVal = EntityStatusIndicator.CRITICAL;
                    } else {
                        // Unknown or other error shows gray, any other error shows red.
                        if ((IpslaErrorCode.Other == error) || (IpslaErrorCode.None == error)) {
                            // Other and None both map to gray. Only Ok continues on to the packet
                            // loss check, and every other code is CRITICAL.
                            statusVal = EntityStatusIndicator.NOT_APPLICABLE;
                        } else if (IpslaErrorCode.Ok != error) {
                            statusVal = EntityStatusIndicator.CRITICAL;
                        } else {
                            // This test has experienced packet loss, show warning.
                            if (!noLoss) {
                                statusVal = EntityStatusIndicator.WARNING;
                            }
                        }
                    }
                }
            }
        }

        return statusVal;
    }

    /**
     * Get the corresponding status icon for the test status to be used in the IP SLA View table.
     */
    public ImageIcon getIcon() {
        EntityStatusIndicator status = getStatus();

        // Pick the icon matching the status of this IP SLA test.
        switch (status) {
            case NOT_APPLICABLE: {
                return grayIcon;
            }
            case WARNING: {
                return orangeIcon;
            }
            case CRITICAL: {
                return redIcon;
            }
            case POLLING_DISABLED: {
                return blueIcon;
            }
            // Covers GOOD and any indicator value not listed above.
            default: {
                return greenIcon;
            }
        }
    }

    /**
     * Get the text to be used for the tool tip for this test status.
     */
    public String getToolTipText() {
        // Follows the same order as getStatus, with one difference: error Other is not singled out
        // here, so it shows its own description while the icon stays gray.
        String toolTip = "Test is running";
        // The device is down.
        if (!deviceUp) {
            toolTip = "Device is down";
        } else if (!isPolling) {
            // The device is not being polled.
            toolTip = "IP SLA polling is disabled for this device";
        } else if (!active) {
            // The test is not active.
            toolTip = "Test is inactive";
        } else if (inSync == null) {
            // The status of the sync is not known.
            toolTip = "Test sync status is unknown";
        } else if (inSync == false) {
            // The test is not inSync.
            toolTip = "Test is not in sync";
        } else if (error == IpslaErrorCode.None) {
            // The status of the test is not known.
            toolTip = "Test status unknown";
        } else if (error != IpslaErrorCode.Ok) {
            // The test has an error.
            toolTip = error.getDescription();
        } else if (!noLoss) {
            // This test has experienced packet loss.
            toolTip = "Packet loss occurring";
        }
        return toolTip;
    }

    @Override
    public String toString() {
        return getToolTipText();
    }

    @Override
    public int compareTo(IpslaTestStatus status) {
        // Fields are compared in the same priority order as getStatus. Using == on these Boolean
        // results works because autoboxing returns the cached Boolean.TRUE and Boolean.FALSE.
        if (deviceUp() == status.deviceUp()) {
            if (isPolling() == status.isPolling()) {
                if (isActive().equals(status.isActive())) {
                    if (Objects.equals(isInSync(), status.isInSync())) {
                        if (error.getErrorCode() == status.error.getErrorCode()) {
                            return hasNoLoss().compareTo(status.hasNoLoss());
                        } else {
                            // The operands are reversed, so the higher error code sorts first.
                            // With codes 3 and 1: 1 - 3 = -2, putting the status with code 3
                            // ahead.
                            return status.error.getErrorCode() - error.getErrorCode();
                        }
                    } else {
                        // An unknown (null) sync state sorts before false and true.
                        return Comparator.nullsFirst(Comparator.<Boolean>naturalOrder()).compare(isInSync(), status.isInSync());
                    }
                } else {
                    return isActive().compareTo(status.isActive());
                }
            } else {
                return isPolling().compareTo(status.isPolling());
            }
        } else {
            // Boolean.compareTo puts false before true, so down devices sort ahead of up ones in
            // ascending order.
            return deviceUp().compareTo(status.deviceUp());
        }
    }
}
