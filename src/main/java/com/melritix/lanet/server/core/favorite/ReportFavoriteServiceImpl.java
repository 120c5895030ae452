/*
 * Keeps each user's report favorites in a map keyed by a UUID derived from user, report and
 * category, and mirrors them as children of one node in a PropNodeStore. The constructor fills the
 * map from the store and renames stored nodes to their derived IDs. Writes and deletes edit the
 * store node and the map inside the same perform callback while holding one lock. Lookups check
 * ownership by user name, so a user only gets back favorites whose stored user name equals theirs.
 */
package com.melritix.lanet.server.core.favorite;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportFavoriteServiceImpl implements ReportFavoriteService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the root child that holds one child per favorite, each named by the favorite's ID
     * string and carrying the three property keys below.
     */
    private static final String PROP_NODE_NAME = "reportFavorites";

    private static final String PROP_REPORT_ID = "reportId";
    private static final String PROP_REPORT_CATEGORY = "reportCategory";
    private static final String PROP_USER_NAME = "userName";
    private final PropNodeStore configStore;

    /**
     * Cache of everything under the favorites node, keyed by derived ID. Every read and write of
     * it happens while holding favoriteReportMapLock, and store edits are made under the same lock
     * so the two change together.
     */
    @GuardedBy("favoriteReportMapLock")
    private final Map<UUID, ReportFavorite> reportFavoriteMap = new HashMap<>();

    private final Object favoriteReportMapLock = new Object();

    public ReportFavoriteServiceImpl(final PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
        // Loading runs in the constructor, so a new instance already holds the stored favorites. A
        // store failure while loading is only logged and leaves the map with whatever was put into
        // it before the failure.
        readConfig();
    }


    private void readConfig() {
        synchronized (favoriteReportMapLock) {
            try {
                configStore.perform(root -> {
                    if (root == null) {
                        throw new IllegalArgumentException("root is null");
                    }

                    // With no favorites node there is nothing to load, and the store is left
                    // untouched.
                    if (root.hasChild(PROP_NODE_NAME)) {
                        final PropNode favoriteNode = root.getChild(PROP_NODE_NAME);
                        final Map<String,UUID> replacedIdMap = new HashMap<>();
                        for (final PropNode reportFavoritePropNode : favoriteNode.getChildren()) {
                            try {
                                final String reportId = reportFavoritePropNode.getString(PROP_REPORT_ID);
                                final String reportCategory = reportFavoritePropNode.getString(PROP_REPORT_CATEGORY);
                                final String username = reportFavoritePropNode.getString(PROP_USER_NAME);
                                // The ID is recomputed from the stored values rather than taken
                                // from the node name, so the map key always matches what
                                // generateUUID gives for a later write or lookup.
                                final UUID reportFavoriteId = generateUUID(username, reportId, reportCategory);

                                // A node whose name differs from its derived ID is
                                // queued to be stored again under the derived ID.
                                if(!reportFavoritePropNode.getName().equals(reportFavoriteId.toString())){
                                    replacedIdMap.put(reportFavoritePropNode.getName(), reportFavoriteId);
                                }

                                // If two stored nodes derive the same ID, the later one in
                                // iteration order replaces the earlier in the map, and the warning
                                // below logs the one that was dropped.
                                final ReportFavorite previousFavoriteReport = reportFavoriteMap.put(reportFavoriteId,
                                                                                                    new ReportFavorite(reportFavoriteId.toString(),
                                                                                                                       reportId,
                                                                                                                       reportCategory,
                                                                                                                       username));

                                if(previousFavoriteReport != null) {
                                    LOGGER.warn("Favorite report with ID: {} already existed for user: {} favorite report was overridden with: {}",
                                                reportFavoriteId,
                                                username,
                                                previousFavoriteReport);
                                }
                            } catch (final NoSuchObjectException nsoe) {
                                // A child that throws NoSuchObjectException while its three
                                // properties are read is logged and skipped. Its node stays in the
                                // store, is never renamed and is never added to the map.
                                LOGGER.info(String.format("Unable to convert favorite report: %s, %s skipping...",
                                                          reportFavoritePropNode.getName(),
                                                          nsoe.getMessage()));
                            }
                        }

                        // Renames are applied after the loop instead of while the children are
                        // being iterated. For example, a node named "abc" whose user, report and
                        // category derive ID X is removed and rewritten as child X. Its three
                        // strings are taken from the map entry, which after a duplicate is the
                        // last one read.
                        if (!replacedIdMap.isEmpty()) {
                            for(final Map.Entry<String, UUID> entry : replacedIdMap.entrySet()) {
                                final String oldIdString = entry.getKey();
                                favoriteNode.removeChild(oldIdString);
                                final UUID newId = entry.getValue();
                                final ReportFavorite reportFavorite = reportFavoriteMap.get(newId);
                                final PropNode addNode = favoriteNode.addOrReplaceChild(newId.toString());
                                addNode.putString(PROP_REPORT_ID, reportFavorite.getReportId());
                                addNode.putString(PROP_REPORT_CATEGORY, reportFavorite.getReportCategory());
                                addNode.putString(PROP_USER_NAME, reportFavorite.getUserName());
                            }
                        }
                    }
                    return null;
                });
            } catch (final PropNodeStoreException propNodeStoreException) {
                LOGGER.warn("Unable to load Favorite Reports", propNodeStoreException);
            }
        }
    }

    @Override
    public List<ReportFavorite> getReportFavorites(final String userName) {
        ValidationUtils.checkEmptyString(userName);

        // The list is built under the lock, so callers get their own list that later writes do not
        // change. Its order follows the HashMap and is not stable, and a user with no favorites
        // gets an empty list.
        synchronized (favoriteReportMapLock) {
            return reportFavoriteMap.values().stream()
                    .filter(reportFavorite -> userName.equals(reportFavorite.getUserName()))
                    .collect(Collectors.toList());
        }
    }

    @Override
    public ReportFavorite getReportFavorite(final String userName,
                                            final UUID reportFavoriteId) throws FavoriteReportException {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkNull(reportFavoriteId);

        final ReportFavorite favoriteReport;
        synchronized (favoriteReportMapLock) {
            favoriteReport = reportFavoriteMap.get(reportFavoriteId);
        }

        // The lookup runs under the lock, and the checks run on the immutable favorite after the
        // lock is released. A missing ID and an ID owned by another user give different error
        // types.
        if(favoriteReport == null) {
            throw new FavoriteReportException(FavoriteReportException.ErrorType.FAVORITE_REPORT_DOES_NOT_EXIST);
        } else if(isViewableToUser(userName, favoriteReport)){
            return favoriteReport;
        } else {
            throw new FavoriteReportException(FavoriteReportException.ErrorType.NOT_VIEWABLE_TO_USER);
        }
    }

    /**
     * Returns true only when an entry exists under the ID derived from these three values and its
     * stored user name equals userName.
     */
    private boolean reportFavoriteExistsForUser(final String userName,
                                                final String reportId,
                                                final String reportCategory) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(reportId);
        ValidationUtils.checkEmptyString(reportCategory);

        final UUID reportFavoriteId = generateUUID(userName, reportId, reportCategory);

        final ReportFavorite favoriteReport;
        synchronized (favoriteReportMapLock) {
            favoriteReport = reportFavoriteMap.get(reportFavoriteId);
        }

        if(favoriteReport == null) {
            return false;
        } else {
            return isViewableToUser(userName, favoriteReport);
        }
    }

    @Override
    public ReportFavorite writeReportFavorite(final String userName,
                                              final String reportId,
                                              final String reportCategory)
            throws PropNodeStoreException, FavoriteReportException {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(reportId);
        ValidationUtils.checkEmptyString(reportCategory);

        // A favorite with the same user, report and category maps to the same ID, so it is refused
        // here. For example, writing user "u1", report "42", category "flows" a second time fails
        // with FAVORITE_REPORT_ALREADY_EXISTS.
        if(reportFavoriteExistsForUser(userName, reportId, reportCategory)){
            throw new FavoriteReportException(FavoriteReportException.ErrorType.FAVORITE_REPORT_ALREADY_EXISTS);
        }

        final UUID reportFavoriteId = generateUUID(userName, reportId, reportCategory);

        final ReportFavorite reportFavorite = new ReportFavorite(reportFavoriteId.toString(),
                                                                 reportId,
                                                                 reportCategory,
                                                                 userName);
        synchronized (favoriteReportMapLock) {
            configStore.perform(root -> {
                if(root == null) {
                    throw new IllegalArgumentException("root is null");
                }

                // getOrAddChild creates the favorites node on the first write, and each favorite's
                // node is named by its ID string.
                final PropNode reportFavoriteNode = root.getOrAddChild(PROP_NODE_NAME);

                final PropNode favoriteNode = reportFavoriteNode.addOrReplaceChild(reportFavorite.getReportFavoritesId());
                favoriteNode.putString(PROP_REPORT_ID, reportId);
                favoriteNode.putString(PROP_REPORT_CATEGORY, reportCategory);
                favoriteNode.putString(PROP_USER_NAME, userName);

                // The map is updated last inside the callback, so if a putString throws, the map
                // keeps its old contents. A PropNodeStoreException from perform reaches the
                // caller.
                reportFavoriteMap.put(reportFavoriteId, reportFavorite);
                return null;
            });
        }

        return reportFavorite;

    }

    @Override
    public ReportFavorite deleteReportsFavorite(final String userName,
                                    final UUID reportFavoriteId) throws FavoriteReportException {
        ValidationUtils.checkNull(reportFavoriteId);
        ValidationUtils.checkEmptyString(userName);
        // getReportFavorite runs first, so a missing ID, or one owned by another user, throws
        // FavoriteReportException before the store is touched.
        final ReportFavorite reportFavorite = getReportFavorite(userName, reportFavoriteId);

        try {
            synchronized (favoriteReportMapLock) {
                configStore.perform(root -> {
                    if (root == null) {
                        throw new IllegalArgumentException("root is null");
                    }

                    // When the favorites node is absent, neither the store nor the map changes,
                    // yet the favorite found above is still returned.
                    if (root.hasChild(PROP_NODE_NAME)) {
                        final PropNode favoriteNode = root.getChild(PROP_NODE_NAME);
                        favoriteNode.removeChild(reportFavoriteId.toString());
                        // The two-argument remove drops the entry only if it still equals the
                        // favorite fetched above, compared by ReportFavorite.equals over all four
                        // fields.
                        reportFavoriteMap.remove(reportFavoriteId, reportFavorite);
                    }
                    return null;
                });
            }
        } catch (final PropNodeStoreException ex) {
            // A store failure is logged and reported to the caller.
            LOGGER.warn("Failed to remove reportFavoriteId: " + reportFavoriteId, ex);
            // Unlike writeReportFavorite, this method wraps the store exception in the unchecked
            // IllegalStateException, because it declares only FavoriteReportException.
            throw new IllegalStateException("Failed to remove reportFavoriteId: " + reportFavoriteId, ex);
        }
        return reportFavorite;
    }

    /** Generates a UUID based on a hash of the supplied user name, reportId and report category
     *
     * @param userName the user associated to the report
     * @param reportId    the report id
     * @param reportCategory the report category
     * @return the UUID build from a hash of the above values
     */
    private static UUID generateUUID(final String userName, final String reportId, final String reportCategory) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(reportId);
        ValidationUtils.checkEmptyString(reportCategory);

        // Builds a name-based (MD5, type 3) UUID from the strings joined by NUL characters, so
        // user "u1" with report "42" and user "u14" with report "2" get different IDs. Equal
        // inputs always give the same ID, which is how duplicate favorites are detected. For
        // example, user "u1", report "42" and category "flows" hash the bytes of "u1", NUL, "42",
        // NUL, "flows". Favorites stored under another ID are renamed to this one by readConfig.
        return UUID.nameUUIDFromBytes((userName + '\0' + reportId + '\0' + reportCategory).getBytes());
    }

    /**
     * Verifys that a report favorites is viewable to a user
     * @param userName  the user to check
     * @param favoriteReport        the report favorite whose owner is to be checked
     * @return true if the user is owner of the report favorite otherwise false
     */
    private static boolean isViewableToUser(final String userName,
                                            final ReportFavorite favoriteReport){
        // Ownership means exact, case-sensitive string equality with the stored user name, and a
        // null favorite is never viewable.
        ValidationUtils.checkEmptyString(userName);
        return Objects.nonNull(favoriteReport) && favoriteReport.getUserName().equals(userName);
    }
}
