/*
 * Writes ConfigModel snapshots to a temporary file with ConfigModelPersistence and reads them
 * back. It checks the entity, the recorded file-format version and the description text.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.TimeRangePeriodicStatementPattern;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A config model snapshot is written in the current file format and read back unchanged.
 */
class ConfigModelPersistenceTest {

    @Test
    void snapshotRoundTripsInTheCurrentFormat(@TempDir Path dir) throws Exception {
        // The time range comes from parsing a CLI periodic line, so the snapshot holds a nested
        // statement and not only a name.
        TimeRangeDefinition workHours = new TimeRangeDefinition.Builder()
                .setName("work-hours")
                .addPeriodicStatement(TimeRangePeriodicStatementPattern.parseFromCiscoCliLine("periodic weekdays 8:00 to 17:00"))
                .build();
        // The model holds one or more entities of several kinds, including both a numbered and a
        // named ACL, so each kind must survive the trip.
        ConfigModel model = new ConfigModel()
                .addAcl(new Acl("10", Acl.Type.NUMBERED_STANDARD))
                .addAcl(new Acl("web", Acl.Type.NAMED_EXTENDED))
                .addRmonAlarm(new RmonAlarm(1, "ifInOctets.1 60 delta rising-threshold 1000 1"))
                .addFrameRelayMapClass(new FrameRelayMapClass("voice"))
                .addTimeRange(workHours);

        File file = dir.resolve("snapshot.xml").toFile();
        ConfigModelPersistence.writeConfigModel(file, model, "snapshot");
        PersistedEntity<ConfigModel> read = ConfigModelPersistence.readConfigModel(file);

        // The file records the version of the format it was written in, which must be the current
        // one.
        assertEquals(FileFormat.getCurrentFileFormat().getVersion(), read.getFileVersion());
        assertEquals(model, read.getEntity());
    }

    @Test
    void descriptionIsReadBack(@TempDir Path dir) throws Exception {
        File file = dir.resolve("snapshot.xml").toFile();
        // The description holds quotes, an ampersand and spaces, which XML escaping has to carry
        // through.
        ConfigModelPersistence.writeConfigModel(file, new ConfigModel(), "before \"R1 & R2\" upgrade");

        assertEquals("before \"R1 & R2\" upgrade", ConfigModelPersistence.readConfigModel(file).getDescription());
    }
}
