package com.melritix.lanet.server.core.businesshours;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BusinessHoursStorageConverterTest {

    /** A stored file without the resources wrapper holds no resources. */
    @Test
    void configurationWithoutResourcesConvertsToNone() {
        assertTrue(new BusinessHoursStorageConverter().convertStorageToResources(new BusinessHoursStorageConfiguration()).isEmpty());
    }
}
