package com.melritix.lanet.server.core.favorite;

import com.melritix.commons.propnode.store.PropNodeStoreException;

import java.util.List;
import java.util.UUID;

/**
 * Per-user favorites of reports. Every lookup is scoped by user name: an ID owned by another user
 * is reported as NOT_VIEWABLE_TO_USER instead of being returned. A favorite is identified by its
 * user, report ID and category together, so one user cannot add the same triple twice. Different
 * users may favorite the same report independently.
 */
public interface ReportFavoriteService {

    /**
     * Returns a list of all report favorites for the supplied userName
     * @param userName     the user name whose  report favorites to retrieve
     * @return  returns the list of report favorites or empty if none found
     */
    List<ReportFavorite> getReportFavorites(final String userName);


    /**
     * Returns a report favorite for the supplied userName and Id
     * @param userName     the user name whose report favorite to retrieve
     * @param reportFavoriteId              the reportFavoriteId to fetch
     * @return an {@link ReportFavorite}
     * @throws FavoriteReportException if the report favorite with the supplied Id doesn't exist
     *         or is not viewable to the user.
     */
    ReportFavorite getReportFavorite(final String userName,
                                     final UUID reportFavoriteId) throws FavoriteReportException;

    /** Creates a report favorite and associates it with the user name
     *
     * @param userName the user name to associate with to the id
     * @param reportId the ID of the report
     * @param reportCategory the category of the report
     *
     * @return the created report favorite.
     * @throws PropNodeStoreException if a problem occurred storing the report favorite
     * @throws FavoriteReportException if the report favorite already exists
     */
    ReportFavorite writeReportFavorite(final String userName,
                                       final String reportId,
                                       final String reportCategory)
            throws PropNodeStoreException, FavoriteReportException;

    /**
     * Removes a report favorite
     *
     * @param userName the user name to remove the favorite for
     * @param reportFavoriteId the ID of the report to remove
     * @return the report favorite that was removed
     * @throws FavoriteReportException if the report favorite does not exist or is not viewable to the user.
     */
    ReportFavorite deleteReportsFavorite(final String userName,
                                 final UUID reportFavoriteId) throws FavoriteReportException;
}
