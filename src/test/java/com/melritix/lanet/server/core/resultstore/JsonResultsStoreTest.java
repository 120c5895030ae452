/*
 * Checks that JsonResultsStore recovers from a damaged day index by rebuilding it from the
 * metadata files and skipping only the file it cannot read. Three results are stored and the store
 * is shut down. Then the day's index.json and one metadata file are overwritten with a lone brace.
 * A reopened store must still have the other two results.
 */
package com.melritix.lanet.server.core.resultstore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.core.reporting.ReportExecutionPriority;
import com.melritix.lanet.server.core.reporting.ReportExecutionQueueState;
import com.melritix.lanet.server.rest.reports.ResultsStoreStorageConfig;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonResultsStoreTest {

    @Test
    void rebuildingACorruptedDayIndexSkipsOnlyTheUnreadableMetadataFile(@TempDir File parent) throws Exception {
        List<UUID> ids = Arrays.asList(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
        JsonResultsStore store = new JsonResultsStore(parent, "json");
        store.initialize();
        for (UUID id : ids) {
            store.insertResult(id, result(id), new ResultsStoreStorageConfig(Long.MAX_VALUE));
        }
        // Shutting down before the files are damaged means the reopened store has to read them
        // from disk.
        store.shutdown();

        // All three results were stored together, so the first day directory under json holds
        // them.
        File dayDirectory = new File(parent, "json").listFiles(File::isDirectory)[0];
        // A lone brace is not valid JSON, so the index cannot be read and must be rebuilt.
        Files.write(new File(dayDirectory, "index.json").toPath(), "{".getBytes());
        // Only one metadata file is damaged; which one depends on the listing order.
        File unreadable = ResultsStoreDirectoryUtils.getAllMetaDataFilesFromDirectory(dayDirectory).get(0);
        Files.write(unreadable.toPath(), "{".getBytes());

        JsonResultsStore reopened = new JsonResultsStore(parent, "json");
        reopened.initialize();

        // Two of the three ids must still be found after the rebuild.
        assertEquals(2, ids.stream().filter(reopened::hasResult).count());
    }

    private static BufferedResult result(UUID id) {
        Instant now = Instant.now();
        ResultMetadata metadata = new ResultMetadata(5, id, "report", now, now, now, now.plusSeconds(3600), "user",
                ResultVisibility.PRIVATE, ReportExecutionQueueState.COMPLETED, null, ReportExecutionPriority.P5, ResultType.AD_HOC_REPORT, null);
        return new BufferedResult(metadata, Collections.singletonMap("key", "value"));
    }
}
