/*
 * Wraps one IpslaDashboardDto2 as a dashboard event whose size is always 1, with an interrupted
 * flag that starts false. The dto stays null until setDto is called.
 */
package com.melritix.lanet.commons.remote.dto.ipsla.dashboard;

import com.melritix.lanet.commons.core.ipsla.IpslaDashboardDto2;

public class IpslaDashboardOverallEvent implements IpslaDashboardEvent {

    private IpslaDashboardDto2 dto;
    /**
     * Starts false, so an event reads as not interrupted unless setInterrupted(true) is called.
     */
    private boolean isInterrupted = false;

    @Override
    public int getSize() {
        return 1;
    }

    public IpslaDashboardDto2 getDto() {
        return dto;
    }

    public boolean isInterrupted() {
        return isInterrupted;
    }

    public void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    public void setDto(IpslaDashboardDto2 dto) {
        this.dto = dto;
    }

}
