package com.melritix.lanet.commons.core.session;

/**
 * Manages session timeout settings.
 */
public interface SessionSettingsManager {

    /**
     * Adds a new listener to this manager.
     * @param listener new listener
     */
    void addSessionSettingsManagerListener(SessionSettingsManagerListener listener);

    /**
     * Removes a listener from this manager.
     * @param listener listener to be removed
     */
    void removeSessionSettingsManagerListener(SessionSettingsManagerListener listener);

    /**
     * Returns the global session timeout interval.
     * This interval is used for users that do not have a specific timeout.
     * @return The timeout interval
     */
    long getGlobalSessionTimeoutInterval();

    /**
     * Sets the global session timeout interval.
     * This interval is used for users that do not have a specific timeout.
     * @param sessionTimeoutInterval The timeout interval
     */
    void setGlobalSessionTimeoutInterval(long sessionTimeoutInterval);

    /**
     * Returns the specific user session timeout interval.
     * @param username The username
     * @return The timeout interval or <code>null</code> if the user
     * does not have a specific timeout interval
     */
    Long getUserSessionTimeoutInterval(String username);

    /**
     * Sets the specific user session timeout interval.
     * @param username The username
     * @param sessionTimeoutInterval The timeout interval.
     * If <code>null</code> this user will not have a specific timeout interval.
     */
    void setUserSessionTimeoutInterval(String username,
                                       Long sessionTimeoutInterval);
}
