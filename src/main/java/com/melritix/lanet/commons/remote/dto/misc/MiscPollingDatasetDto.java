/*
 * Polling dataset that adds nothing beyond its own type; the id goes straight to DatasetDto.
 */
package com.melritix.lanet.commons.remote.dto.misc;

import com.melritix.lanet.commons.remote.dto.DatasetDto;

public class MiscPollingDatasetDto extends DatasetDto {

    public MiscPollingDatasetDto(String id) {
        super(id);
    }
}
