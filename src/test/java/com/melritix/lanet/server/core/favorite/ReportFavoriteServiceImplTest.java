/*
 * Checks report favorites kept in an in-memory property store. A favorite stored under a child
 * name that is not a UUID can be deleted by the id the service reports, and it stays gone when a
 * new service reloads the store. Favorites of two users whose name and report id join into the
 * same string stay separate.
 */
package com.melritix.lanet.server.core.favorite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.InMemoryPropNodeStore;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ReportFavoriteServiceImplTest {

    @Test
    void deletedFavoriteStoredUnderNonUuidNameStaysDeletedAfterReload() throws Exception {
        InMemoryPropNodeStore store = new InMemoryPropNodeStore();
        store.perform(root -> {
            // The child name favorite-1 does not parse as a UUID, which is the case under test.
            PropNode node = root.getOrAddChild("reportFavorites").addChild("favorite-1");
            node.putString("reportId", "report-1");
            node.putString("reportCategory", "qos");
            node.putString("userName", "admin");
            return null;
        });

        ReportFavoriteServiceImpl service = new ReportFavoriteServiceImpl(store);
        // The id comes from what the service lists, and UUID.fromString throws if the service
        // reported something that is not a UUID.
        UUID id = UUID.fromString(service.getReportFavorites("admin").get(0).getReportFavoritesId());
        service.deleteReportsFavorite("admin", id);

        // A new service over the same store shows the delete reached the store, not just the first
        // service's memory.
        assertTrue(new ReportFavoriteServiceImpl(store).getReportFavorites("admin").isEmpty());
    }

    @Test
    void favoritesOfUsersWhoseNameAndReportIdConcatenateAlikeAreKeptApart() throws Exception {
        ReportFavoriteServiceImpl service = new ReportFavoriteServiceImpl(new InMemoryPropNodeStore());
        // admin plus 12 and admin1 plus 2 both concatenate to admin12, so a key built by plain
        // joining would merge these two favorites.
        service.writeReportFavorite("admin", "12", "flow");
        service.writeReportFavorite("admin1", "2", "flow");

        assertEquals(1, service.getReportFavorites("admin").size());
        assertEquals(1, service.getReportFavorites("admin1").size());
    }
}
