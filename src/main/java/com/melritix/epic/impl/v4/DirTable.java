/*
 * Reads a flat table of 8-byte entries, each pairing a parent node id with a child id, and looks
 * up all child ids of a given parent. interpret wraps a buffer and rejects lengths that are not
 * whole entries. getIds binary-searches the entries, which must be sorted by parent id, then
 * collects the neighbouring matches.
 */
package com.melritix.epic.impl.v4;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.epic.InvalidDataException;

import java.util.ArrayList;
import java.util.List;

final class DirTable {
    private static final int ENTRY_SIZE = 8;
    private static final int PARENT_NODE_ID_OFFSET = 0;
    private static final int CHILD_ID_OFFSET = 4;

    private final ByteBuffer buffer;

    private DirTable(ByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    public static DirTable interpret(ByteBuffer buffer) throws InvalidDataException {
        DirTable table = new DirTable(buffer);
        table.validate();
        return table;
    }

    /**
     * A 20-byte buffer fails here because 20 is not a multiple of 8. An empty buffer passes and
     * holds no entries.
     */
    private void validate() throws InvalidDataException {
        if (buffer.length() % ENTRY_SIZE != 0) {
            throw new InvalidDataException("invalid dir table size: " + buffer.length());
        }
    }

    /**
     * Example: with parent ids 1,2,2,2,5 and a search for 2, index 2 is found first, then index 1
     * and index 3 are added. Child ids therefore come back in found, earlier, later order rather
     * than table order.
     */
    public List<Integer> getIds(int parentNodeId) {
        int size = buffer.length() / ENTRY_SIZE;

        int low = 0;
        int high = size - 1;
        int index = -1;

        // binary search for parent node id
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midValue = buffer.getInt(mid * ENTRY_SIZE + PARENT_NODE_ID_OFFSET);

            int compare = midValue - parentNodeId;
            if (compare < 0)
                low = mid + 1;
            else if (compare > 0)
                high = mid - 1;
            else {
                index = mid; // parent id found at mid
                break;
            }
        }
        if (index == -1) {
            // A missing parent, including any lookup in an empty table, yields an empty immutable
            // list. A found parent gets a new mutable list.
            return CollectionUtils.emptyImmutableList();
        }

        // collect child ids of all neighbouring entries with the same parent id
        List<Integer> ids = new ArrayList<>();
        ids.add(buffer.getInt(index * ENTRY_SIZE + CHILD_ID_OFFSET));

        for (int i = index - 1; i >= 0 && buffer.getInt(i * ENTRY_SIZE + PARENT_NODE_ID_OFFSET) == parentNodeId; i--) {
            ids.add(buffer.getInt(i * ENTRY_SIZE + CHILD_ID_OFFSET));
        }
        for (int i = index + 1; i < size && buffer.getInt(i * ENTRY_SIZE + PARENT_NODE_ID_OFFSET) == parentNodeId; i++) {
            ids.add(buffer.getInt(i * ENTRY_SIZE + CHILD_ID_OFFSET));
        }
        return ids;
    }
}
