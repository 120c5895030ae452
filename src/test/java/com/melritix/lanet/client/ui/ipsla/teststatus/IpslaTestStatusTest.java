/*
 * Checks that statuses whose sync state is null can be sorted: two null states compare as equal,
 * and both sort ahead of a synced status.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Only jitter and video tests carry a sync state; the others keep it unset (null).
 */
class IpslaTestStatusTest {

    /**
     * Every status is built with the same flags and the Ok error code, so the sync state is the
     * only difference between them.
     */
    private static IpslaTestStatus status(Boolean inSync) {
        IpslaTestStatus status = new IpslaTestStatus(true, true, true, IpslaErrorCode.Ok);
        status.setInSync(inSync);
        return status;
    }

    @Test
    void statusesWithAnUnsetSyncStateSort() {
        IpslaTestStatus synced = status(true);
        IpslaTestStatus unknown = status(null);
        IpslaTestStatus otherUnknown = status(null);
        List<IpslaTestStatus> statuses = new ArrayList<>(List.of(synced, unknown, otherUnknown));

        // Collections.sort is stable, so the two equal unknown statuses keep their list order.
        Collections.sort(statuses);

        assertEquals(List.of(unknown, otherUnknown, synced), statuses);
        assertEquals(0, unknown.compareTo(otherUnknown));
    }
}
