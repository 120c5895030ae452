/*
 * Builds an index file list over three files with adjacent segment ranges and checks how many
 * files subListBySegmentId keeps for two ranges starting at segment 0. Both calls keep two files,
 * so a file that holds the range's last segments stays in even when the range ends partway through
 * it.
 */
package com.melritix.epic.impl.v4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.io.serializer.Serializers;
import com.melritix.epic.impl.datahandler.DataHandlerImpl;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.datahandler.DataManagerImpl;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IndexFileListTest {

    /**
     * One static data manager is shared by both index caches and the file list, so all of them
     * work through the same handler.
     */
    private static final DataManager<Void, Integer, Integer, Void> DATA_MANAGER = new DataManagerImpl<>(
            new DataHandlerImpl<>(0, Serializers.VOID_SERIALIZER, Serializers.INTEGER_SERIALIZER, Serializers.INTEGER_SERIALIZER, null));

    @Test
    void segmentRangeKeepsEveryFileHoldingSegmentsBeforeItsEnd() {
        File dir = new File("store");
        UnitIndexCache<Void, Integer, Void> cache = new UnitIndexCache<>("test", new MetaIndexCacheGroup(1000, false), DATA_MANAGER,
                new DirectoryMap<>(), new BandUnitIndexCache<>("test", new IndexCacheGroup(1000, false), DATA_MANAGER));
        // Files hold segments [0, 2), [2, 4) and [4, 6).
        IndexFileList<Void, Integer, Integer, Void> files = IndexFileList.createIndexFileList("test", dir, DATA_MANAGER, cache, Arrays.asList(
                new IndexFileList.IndexFileInfo(new File(dir, "1.idx"), 1, 0, 2, 0, 99),
                new IndexFileList.IndexFileInfo(new File(dir, "2.idx"), 2, 2, 4, 100, 199),
                new IndexFileList.IndexFileInfo(new File(dir, "3.idx"), 3, 4, 6, 200, 299)));

        // End 4 keeps the files starting at segments 0 and 2 but not the one starting at 4,
        // because segment 4 is not before the end.
        assertEquals(2, files.subListBySegmentId(0, 4).getFiles().size());
        // End 3 falls inside [2, 4); that file still holds segment 2, which is before 3, so the
        // count stays at 2.
        assertEquals(2, files.subListBySegmentId(0, 3).getFiles().size());
    }
}
