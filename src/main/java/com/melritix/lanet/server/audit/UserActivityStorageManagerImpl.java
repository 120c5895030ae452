package com.melritix.lanet.server.audit;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.audit.pojo.LogoutSource;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.server.audit.pojo.ActivityType;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivity;
import com.melritix.lanet.server.audit.pojo.SystemConfigurationActivityDto;
import com.melritix.lanet.server.audit.pojo.UserActivityDocument;
import com.melritix.lanet.server.audit.pojo.UserActivityDto;
import com.melritix.lanet.server.audit.pojo.UserDeviceActivityDto;
import com.melritix.lanet.server.audit.pojo.UserDeviceAddedRemovedActivity;
import com.melritix.lanet.server.audit.pojo.UserLoginLogoutActivity;
import com.melritix.lanet.server.audit.pojo.UserManagementActivity;
import com.melritix.lanet.server.audit.pojo.UserManagementActivityDto;
import com.melritix.lanet.server.audit.pojo.UserSessionDto;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.conversions.Bson;

/**
 * User activity storage manager. Uses MongoDB.
 * All User activities are stored in a single collection
 */
public class UserActivityStorageManagerImpl implements UserActivityStorageManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Collection used to store all User Activities
     */
    private final MongoCollection<UserActivityDocument> auditCollection;

    private static final String ID = "_id";

    private static final String USER_NAME_FIELD = "userName";

    private static final String SESSION_ID_FIELD = "sessionId";

    /**
     * Every list query sorts on this field, newest first.
     */
    public static final String CREATED_TIME_FIELD = "createdTime";

    private static final String ACTIVITY_TYPE_FIELD = "activityType";

    private static final String LAST_UPDATED_TIME = "lastUpdatedTime";

    private static final String USER_ACTIVITY_FIELD = "userActivity.activity";

    /**
     * Dotted paths address fields inside the embedded activity. The constructor's open session
     * query relies on this field being null or absent until logout.
     */
    private static final String LOGOUT_TIME_FIELD = "userActivity.activity.logoutTime";

    private static final String LOGGED_ON_DURATION_FIELD = "userActivity.activity.loggedOnDuration";

    private static final String LOGOUT_BY_FIELD = "userActivity.activity.logoutSource";

    private static final String LOGOUT_DESCRIPTION_FIELD = "userActivity.activity.logoutDescription";

    /**
     * Storage manager constructor. Will fail if one of the parameters is null.
     *
     * @param auditCollection the mongo collection used to store the User Activities.
     * @throws IllegalArgumentException if one of the parameters is null.
     */
    public UserActivityStorageManagerImpl(MongoCollection<UserActivityDocument> auditCollection) {
        // Throws IllegalArgumentException on null before any query runs.
        ValidationUtils.checkNull(auditCollection);

        this.auditCollection = auditCollection;

        // When server restarts ensure any sessions active previously are logged and logged out in audit log
        FindIterable<UserActivityDocument> userActivityDocuments = auditCollection.find(Filters.and(
                Filters.eq(ACTIVITY_TYPE_FIELD, ActivityType.SESSION.toString()),
                Filters.eq(LOGOUT_TIME_FIELD, null)
        ));

        // Every session still open at startup (no logout time recorded) is closed here, so the
        // audit log never shows a session left open across a restart. Filters.eq with null matches
        // documents where the field is null or absent.
        for (UserActivityDocument activityDocument : userActivityDocuments) {
            Instant createdTime = activityDocument.getCreatedTime();
            Instant lastUpdatedTime = activityDocument.getLastUpdatedTime();
            // The last update time is the logout time because it is the last moment the server
            // recorded for that session. Duration is last update minus creation in milliseconds:
            // created at 10:00:00 and last updated at 10:05:30 gives 330000.
            updateLogoutEntry(activityDocument.getId(),
                    lastUpdatedTime,
                    lastUpdatedTime.toEpochMilli() - createdTime.toEpochMilli(),
                    LogoutSource.SERVER,
                    "Server restarted or shutdown abnormally."
            );
        }
    }

    /**
     * Retrieve the last sessions for given user names
     * If a certain user does not have a session, he won't be part of the map
     *
     * @param userNames
     * @return a map of mapped usernames to Sessions
     */
    @Override
    public Map<String, UserSessionDto> getLastSessions(List<String> userNames) {
        ValidationUtils.checkNull(userNames);

        Map<String, UserSessionDto> sessions = new HashMap<>();

        userNames.forEach(userName -> {
            // One query per user name. Sorting by creation time descending and taking the first
            // gives the most recent session.
            UserActivityDocument document = auditCollection.find(Filters.and(
                    Filters.eq(ACTIVITY_TYPE_FIELD, ActivityType.SESSION.toString()),
                    Filters.eq(USER_NAME_FIELD, userName)
            )).sort(
                    Sorts.descending(CREATED_TIME_FIELD)
            ).first();
            // A user is left out when no session exists or the document does not hold a
            // login/logout activity. An empty list gives an empty map, and a repeated name gives a
            // single entry.
            if (document != null) {
                UserSessionDto userSessionDto = toUserSessionDto(document);
                if (userSessionDto != null) {
                    sessions.put(userName, userSessionDto);
                }
            }
        });

        return sessions;
    }


    /**
     * Retrieve user activity entry matching specified id
     *
     * @param id
     * @return user activity document
     */
    @Override
    public UserActivityDocument getActivityById(String id) {
        ValidationUtils.checkNull(id);

        // Returns null when no document has this id.
        return auditCollection.find(Filters.eq(ID, id)).first();
    }

    /**
     * Update logged on duration for the user activity entry, with the given id
     *
     * @param id              the document id
     * @param loggedOnDuration
     */
    @Override
    public void updateLoggedOnDuration(String id, long loggedOnDuration) {
        // The long is boxed and is never null, so only id is effectively checked.
        ValidationUtils.checkAllNull(id, loggedOnDuration);

        // Refreshing lastUpdatedTime matters beyond bookkeeping. It becomes the logout time if the
        // server restarts before a proper logout, and it lets the session match time range
        // queries. If no document has this id, nothing changes and no exception is raised.
        auditCollection.findOneAndUpdate(
                Filters.eq(ID, id),
                Updates.combine(
                        Updates.set(LOGGED_ON_DURATION_FIELD, loggedOnDuration),
                        Updates.set(LAST_UPDATED_TIME, Instant.now())),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.BEFORE)
        );

        LOGGER.debug("Logged on duration updated for _id : {}, loggedOnDuration: {}", id, loggedOnDuration);
    }


    @Override
    public void updateLogoutEntry(String id, Instant logoutTime, long loggedOnDuration, LogoutSource logoutSource, String logoutDescription) {
        // The long duration is boxed and never null; the other four arguments are checked.
        ValidationUtils.checkAllNull(id, logoutTime, loggedOnDuration, logoutSource, logoutDescription);

        // Setting the logout time takes the document out of the open session query run by the
        // constructor. lastUpdatedTime records when this write happened, which can differ from
        // logoutTime.
        auditCollection.findOneAndUpdate(
                Filters.eq(ID, id),
                Updates.combine(
                        Updates.set(LOGOUT_TIME_FIELD, logoutTime),
                        Updates.set(LOGGED_ON_DURATION_FIELD, loggedOnDuration),
                        Updates.set(LOGOUT_BY_FIELD, logoutSource),
                        Updates.set(LOGOUT_DESCRIPTION_FIELD, logoutDescription),
                        Updates.set(LAST_UPDATED_TIME, Instant.now())),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.BEFORE)
        );

        LOGGER.debug("Logout Entry updated for _id : {}, logoutTime: {}, loggedOnDuration: {}, logoutSource: {}, logoutDescription: {}",
                id, logoutTime, loggedOnDuration, logoutSource, logoutDescription);
    }


    @Override
    public void insertManyUserActivities(List<UserActivityDocument> userActivityDocuments) {
        ValidationUtils.checkNull(userActivityDocuments);
        try {
            // A write exception is logged rather than rethrown, so a failed audit insert does
            // not interrupt the caller.
            auditCollection.insertMany(userActivityDocuments);
            LOGGER.debug("New user activity entries successfully inserted into MongoDB: {}", userActivityDocuments);
        } catch (MongoWriteException | MongoBulkWriteException me) {
            // Log exception, server should still function if something went wrong with audit logging
            LOGGER.error(String.format("Exception inserting Activities. Activities being inserted: %s", userActivityDocuments), me);
        }
    }


    /**
     * Insert user activity into MongoDB. Write errors other than duplicate keys are logged.
     *
     * @param userActivityDocument the user activity Document to store.
     * @throws MongoDuplicateKeyException if a document with the same id already exists.
     */
    @Override
    public void insertUserActivity(UserActivityDocument userActivityDocument) throws MongoDuplicateKeyException {
        ValidationUtils.checkNull(userActivityDocument);
        try {
            auditCollection.insertOne(userActivityDocument);
            LOGGER.debug(String.format("New user activity entry successfully inserted into MongoDB: %s",
                    userActivityDocument));
        } catch (MongoWriteException me) {
            String exceptionDetails = "Exception inserting Activity. Activity being inserted: " + userActivityDocument;
            // Only duplicate keys reach the caller, as MongoDuplicateKeyException carrying the
            // document id. Every other write error is logged and swallowed, so audit writes never
            // stop the caller.
            if (me.getError().getCategory() == ErrorCategory.DUPLICATE_KEY) {
                throw new MongoDuplicateKeyException(userActivityDocument.getId(), exceptionDetails);
            } else {
                // Log exception, server should still function if something went wrong with audit logging
                LOGGER.error(exceptionDetails, me);
            }
        }
    }


    /**
     * This method Retrieves LoginLogout session entry from Mongo matching the sessionId
     *
     * @param sessionId
     * @return the user login logout session, or null if none is found
     */
    @Override
    public UserSessionDto getSessionBySessionId(SessionId sessionId) {
        ValidationUtils.checkNull(sessionId);

        // No sort is applied. If several session documents share this id, whichever the server
        // returns first is used.
        UserActivityDocument userActivityDocument = auditCollection.find(Filters.and(
                Filters.eq(ACTIVITY_TYPE_FIELD, ActivityType.SESSION.toString()),
                Filters.eq(SESSION_ID_FIELD, sessionId))
        ).first();

        // A null is returned both when nothing matches and when the document does not convert to a
        // session.
        if (userActivityDocument != null) {
            return toUserSessionDto(userActivityDocument);
        }

        return null;
    }

    /**
     * Gets a list of all user activities of the given type
     *
     * @param activityType
     * @return A list of UserActivities (DTOs)
     * @throws IllegalArgumentException if activityType is null.
     */
    @Override
    public List<UserActivityDto<?>> getAllUserActivities(ActivityType activityType) {
        ValidationUtils.checkNull(activityType);

        return parseFindIterableToUserActivityDtos(activityType,
                auditCollection.find(
                        Filters.eq(ACTIVITY_TYPE_FIELD, activityType.toString())
                ).sort(
                        Sorts.descending(CREATED_TIME_FIELD)
                )
        );
    }

    /**
     * Gets a list of all user activities of the given type for the given user names
     * Parameters can not be null
     *
     * @param activityType
     * @param usernames
     * @return A list of UserActivities (DTOs)
     * @throws IllegalArgumentException if parameters are null.
     */
    @Override
    public List<UserActivityDto<?>> getUserActivitiesByUsers(ActivityType activityType, List<String> usernames) {
        ValidationUtils.checkAllNull(activityType, usernames);

        return parseFindIterableToUserActivityDtos(activityType, getDocumentByUsers(activityType, usernames));
    }

    /**
     * Gets a list of all user activities of the given type within the given time range
     * The list is sorted, the most recent is the first record.
     * Parameters can not be null
     *
     * @param activityType
     * @param startTime
     * @param endTime
     * @return A list of UserActivities (DTOs)
     * @throws IllegalArgumentException if parameters are null.
     */
    @Override
    public List<UserActivityDto<?>> getUserActivitiesByTimeRange(ActivityType activityType, Instant startTime, Instant endTime) {
        ValidationUtils.checkAllNull(activityType, startTime, endTime);

        return parseFindIterableToUserActivityDtos(activityType, getDocumentByTimeRange(activityType, startTime, endTime));
    }

    /**
     * Gets a list of all user activities of the given type within the given time range and the given list of user names
     * The list is sorted, the most recent is the first record.
     * Parameters can not be null
     *
     * @param activityType
     * @param userNames
     * @param startTime
     * @param endTime
     * @return A list of UserActivities (DTOs)
     * @throws IllegalArgumentException if parameters are null.
     */
    @Override
    public List<UserActivityDto<?>> getUserActivitiesByUsersAndTimeRange
    (ActivityType activityType, List<String> userNames, Instant startTime, Instant endTime) {
        ValidationUtils.checkAllNull(activityType, userNames, startTime, endTime);

        return parseFindIterableToUserActivityDtos(
                activityType, getDocumentByUsersAndTimeRange(activityType, userNames, startTime, endTime)
        );
    }


    /**
     * Parses collection on UserActivityDocument to Collection of UserActivityDto according to activity type
     *
     * @param activityType
     * @param userActivityDocuments
     * @return A list of UserActivities (DTOs)
     * @throws IllegalArgumentException if parameters are null.
     */
    private List<UserActivityDto<?>> parseFindIterableToUserActivityDtos
    (ActivityType activityType, FindIterable<UserActivityDocument> userActivityDocuments) {
        ValidationUtils.checkAllNull(activityType, userActivityDocuments);

        List<UserActivityDto<?>> userActivityDtos = new ArrayList<>();

        // Documents that fail to convert are logged and skipped, so the list can be shorter than
        // the query result. Order follows the query, newest creation time first.
        switch (activityType) {
            case SESSION:
                for (UserActivityDocument userActivityDocument : userActivityDocuments) {
                    UserSessionDto userSessionDto = toUserSessionDto(userActivityDocument);
                    if (userSessionDto != null) {
                        UserActivityDto<UserSessionDto> userActivityDto =
                                new UserActivityDto<>(userSessionDto);

                        userActivityDtos.add(userActivityDto);
                    } else {
                        LOGGER.warn(String.format("Unable to parse UserActivityDocument into UserSessionDto: %s",
                                userActivityDocument));
                    }
                }
                break;
            // Device documents hold only a session id. Name, connection, session type and role are
            // borrowed from the matching session document when there is one.
            case DEVICE:
                // We will use this to store session Dtos already retrieved, in order to avoid querying them multiple times
                Map<SessionId, UserSessionDto> userSessionDtos = new HashMap<>();
                for (UserActivityDocument userActivityDocument : userActivityDocuments) {

                    // retrieve user session dto from Document and store it
                    // retrieval from store is used if already retrieved
                    UserSessionDto dto = null;

                    // Lookups are cached by session id, including null results. containsKey is
                    // true for a session that was not found, so a missing session is queried only
                    // once per call.
                    if (userActivityDocument.getSessionId() != null) {
                        if (!userSessionDtos.containsKey(userActivityDocument.getSessionId())) {
                            dto = getSessionBySessionId(userActivityDocument.getSessionId());

                            // store user session Dto in map (used if multiple document references the same session)
                            userSessionDtos.put(userActivityDocument.getSessionId(), dto);
                        } else {
                            dto = userSessionDtos.get(userActivityDocument.getSessionId());
                        }
                    }

                    // A null dto still yields a device entry, filled from the device document
                    // alone.
                    UserDeviceActivityDto userDeviceActivityDto = toUserDeviceActivityDto(userActivityDocument, dto);

                    if (userDeviceActivityDto != null) {
                        UserActivityDto<UserDeviceActivityDto> userDeviceActivityDtoUserActivityDto =
                                new UserActivityDto<>(userDeviceActivityDto);

                        userActivityDtos.add(userDeviceActivityDtoUserActivityDto);
                    } else {
                        LOGGER.warn(String.format("Unable to parse UserActivityDocument into UserDeviceActivityDto: %s",
                                userActivityDocument));
                    }
                }
                break;
            case USER:
                // Unwrap User Management specific Dtos
                for (UserActivityDocument userActivityDocument : userActivityDocuments) {
                    UserManagementActivityDto userManagementActivityDto = toUserManagementDto(userActivityDocument);

                    if (userManagementActivityDto != null) {
                        UserActivityDto<UserManagementActivityDto> userManagementActivityDtoUserActivityDto =
                                new UserActivityDto<>(userManagementActivityDto);

                        userActivityDtos.add(userManagementActivityDtoUserActivityDto);
                    } else {
                        LOGGER.warn(String.format("Unable to parse UserActivityDocument into UserManagementActivityDto: %s",
                                userActivityDocument));
                    }
                }
                break;
            case SYSTEM_CONFIGURATION:
                // Unwrap System Configuration specific Dtos
                for (UserActivityDocument userActivityDocument : userActivityDocuments) {
                    SystemConfigurationActivityDto systemConfigurationActivityDto = toSystemConfigurationDto(userActivityDocument);

                    if (systemConfigurationActivityDto != null) {
                        UserActivityDto<SystemConfigurationActivityDto> userActivityDto =
                                new UserActivityDto<>(systemConfigurationActivityDto);

                        userActivityDtos.add(userActivityDto);
                    } else {
                        LOGGER.warn(String.format("Unable to parse UserActivityDocument into SystemConfigurationActivityDto : %s",
                                userActivityDocument));
                    }
                }
                break;
            // Any other activity type yields an empty list.
            default:
                break;
        }

        return userActivityDtos;
    }

    /**
     * Private method used to retrieve user activity documents from Mongo matching activity type, user names and time range.
     *
     * @param activityType
     * @param userNames
     * @param startTime
     * @param endTime
     * @return A FindIterable containing UserActivityDocuments from Mongo
     * @throws IllegalArgumentException if parameters are null.
     */
    private FindIterable<UserActivityDocument> getDocumentByUsersAndTimeRange(ActivityType activityType, List<String> userNames, Instant startTime, Instant endTime) {
        ValidationUtils.checkAllNull(activityType, userNames, startTime, endTime);

        // A document matches if either its creation time or its last update time lies in
        // [startTime, endTime], with both bounds inclusive. A session created before the range but
        // updated inside it is returned.
        return auditCollection.find(Filters.and(
                Filters.eq(ACTIVITY_TYPE_FIELD, activityType.toString()),
                Filters.in(USER_NAME_FIELD, userNames),
                Filters.or(
                        Filters.and(
                                Filters.gte(LAST_UPDATED_TIME, startTime),
                                Filters.lte(LAST_UPDATED_TIME, endTime)
                        ),
                        Filters.and(
                                Filters.gte(CREATED_TIME_FIELD, startTime),
                                Filters.lte(CREATED_TIME_FIELD, endTime)
                        )
                )
        )).sort(
                Sorts.descending(CREATED_TIME_FIELD)
        );
    }

    /**
     * Private method used to retrieve user activity documents from Mongo matching activity type and time range.
     *
     * @param activityType
     * @param startTime
     * @param endTime
     * @return A FindIterable containing UserActivityDocuments from Mongo
     * @throws IllegalArgumentException if parameters are null.
     */
    private FindIterable<UserActivityDocument> getDocumentByTimeRange(ActivityType activityType, Instant startTime, Instant endTime) {
        ValidationUtils.checkAllNull(activityType, startTime, endTime);

        // Same two-timestamp rule as the user-filtered query, without the user name restriction.
        return auditCollection.find(Filters.and(
                Filters.eq(ACTIVITY_TYPE_FIELD, activityType.toString()),
                Filters.or(
                        Filters.and(
                                Filters.gte(LAST_UPDATED_TIME, startTime),
                                Filters.lte(LAST_UPDATED_TIME, endTime)
                        ),
                        Filters.and(
                                Filters.gte(CREATED_TIME_FIELD, startTime),
                                Filters.lte(CREATED_TIME_FIELD, endTime)
                        )
                )
        )).sort(
                Sorts.descending(CREATED_TIME_FIELD)
        );
    }

    /**
     * Private method used to retrieve user activity documents from Mongo matching activity type and user names.
     *
     * @param activityType
     * @param userNames
     * @return A FindIterable containing UserActivityDocuments from Mongo
     * @throws IllegalArgumentException if parameters are null.
     */
    private FindIterable<UserActivityDocument> getDocumentByUsers(ActivityType activityType, List<String> userNames) {
        ValidationUtils.checkAllNull(activityType, userNames);

        // An empty user name list matches no documents, giving an empty result.
        return auditCollection.find(Filters.and(
                Filters.eq(ACTIVITY_TYPE_FIELD, activityType.toString()),
                Filters.in(USER_NAME_FIELD, userNames)
        )).sort(
                Sorts.descending(CREATED_TIME_FIELD)
        );
    }

    /**
     * Converts a user activity document representing session to a Dto
     * Returns null if not a session
     *
     * @param document
     * @throws IllegalArgumentException if the activity type of the document is null.
     */
    private UserSessionDto toUserSessionDto(UserActivityDocument document) {
        ValidationUtils.checkAllNull(document, document.getActivityType());

        // Ensure that we have the correct activity type
        if (document.getActivityType() == ActivityType.SESSION &&
                document.getUserActivity().getActivity() instanceof UserLoginLogoutActivity) {
            // At this point, we have a valid User session doc
            UserLoginLogoutActivity activity = (UserLoginLogoutActivity) document.getUserActivity().getActivity();

            return new UserSessionDto(
                    document.getId(),
                    document.getSessionId(),
                    document.getUserName(),
                    activity.getLoginTime(),
                    activity.getLogoutTime(),
                    activity.getLoggedOnDuration(),
                    activity.getConnectionId(),
                    activity.getSessionType(),
                    activity.getRole(),
                    activity.getLogoutSource(),
                    activity.getLogoutDescription()
            );
        }
        return null;
    }

    /**
     * Converts user activity document representing device activity to Dto. Returns null if not a device activity.
     *
     * @param document
     * @param userSessionDto the session dto corresponding to the specified document, if it exists.
     * @throws IllegalArgumentException if the activity type of the document is null.
     */
    private UserDeviceActivityDto toUserDeviceActivityDto(UserActivityDocument document, UserSessionDto userSessionDto) {
        ValidationUtils.checkAllNull(document, document.getActivityType());

        // Ensure that we have the correct activity type
        if (document.getActivityType() == ActivityType.DEVICE &&
                document.getUserActivity().getActivity() instanceof UserDeviceAddedRemovedActivity) {
            // At this point , we have a valid User device doc
            UserDeviceAddedRemovedActivity activity = (UserDeviceAddedRemovedActivity) document.getUserActivity().getActivity();

            if (userSessionDto != null) {
                // With a session found, session id and user name come from the session document
                // rather than the device document.
                return new UserDeviceActivityDto(
                        document.getId(),
                        document.getCreatedTime(),
                        userSessionDto.getSessionId(),
                        userSessionDto.getUserName(),
                        userSessionDto.getConnectionId(),
                        userSessionDto.getSessionType(),
                        userSessionDto.getRole(),
                        activity.getDeviceActivitySource(),
                        activity.getDeviceSerial(),
                        activity.getDeviceName(),
                        activity.getDeviceAddress(),
                        activity.getNodeId(),
                        activity.getActivityDescription()
                );
            } else {
                // sessionId is not found in the database. Still, we need to store the device activity but the varying parameters are filled with nulls
                return new UserDeviceActivityDto(
                        document.getId(),
                        document.getCreatedTime(),
                        document.getSessionId(),
                        document.getUserName(),
                        null,
                        null,
                        null,
                        activity.getDeviceActivitySource(),
                        activity.getDeviceSerial(),
                        activity.getDeviceName(),
                        activity.getDeviceAddress(),
                        activity.getNodeId(),
                        activity.getActivityDescription()
                );
            }
        }
        return null;
    }

    private UserManagementActivityDto toUserManagementDto(UserActivityDocument document) {
        ValidationUtils.checkAllNull(document, document.getActivityType());

        // Ensure that we have the correct activity type
        if (document.getActivityType() == ActivityType.USER &&
                document.getUserActivity().getActivity() instanceof UserManagementActivity) {
            // At this point , we have a valid User Management doc
            UserManagementActivity activity = (UserManagementActivity) document.getUserActivity().getActivity();

            // Two user names are carried: one from the document and one from the activity itself.
            return new UserManagementActivityDto(
                    document.getId(),
                    document.getUserName(),
                    document.getSessionId(),
                    activity.getUsername(),
                    activity.getActivitySource(),
                    activity.getActivityDescription(),
                    activity.getUserActivityType(),
                    activity.getUserDirectory(),
                    activity.getTimestamp()
            );
        }
        return null;
    }

    private SystemConfigurationActivityDto toSystemConfigurationDto(UserActivityDocument document) {
        ValidationUtils.checkAllNull(document, document.getActivityType());

        // Ensure that we have the correct activity type
        if (document.getActivityType() == ActivityType.SYSTEM_CONFIGURATION &&
                document.getUserActivity().getActivity() instanceof SystemConfigurationActivity) {
            // At this point, we have a valid System configuration doc
            SystemConfigurationActivity activity = (SystemConfigurationActivity) document.getUserActivity().getActivity();

            // activity.getActivityType() is the activity's own type field, distinct from the
            // document's activity type used in the check above.
            return new SystemConfigurationActivityDto(
                    document.getId(),
                    document.getUserName(),
                    document.getSessionId(),
                    activity.getActivityDescription(),
                    activity.getActivityType(),
                    activity.getTimestamp()
            );
        }
        return null;
    }
}
