package com.melritix.lanet.server.core.configmanager;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;

import org.junit.jupiter.api.Test;

class ConfigTest {

    /** A change to the long-term flow store settings alone is a change of the config. */
    @Test
    void configsWithDifferentLongTermFlowStoreSettingsDiffer() {
        Config config = new Config();

        assertNotEquals(config, config.setLongTermFlowStoreConfig(new SampleBaseConfig()));
    }
}
