/*
 * Serializable holder for a single polling dataset that is set after construction; it stays null
 * until setDataSetDto runs.
 */
package com.melritix.lanet.commons.remote.dto.misc;

import java.io.Serializable;

public class MiscMibPollingChartDto implements Serializable {

    private MiscPollingDatasetDto dataSetDto;

    public void setDataSetDto(MiscPollingDatasetDto dataSetDto) {
        this.dataSetDto = dataSetDto;
    }

    public MiscPollingDatasetDto getDataSetDto() {
        return dataSetDto;
    }
}
