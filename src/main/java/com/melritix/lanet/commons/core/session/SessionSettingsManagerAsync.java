/*
 * Offers the session timeout settings operations in callback form: each method returns nothing and
 * delivers its result through an AsyncCallback, typed Void for setters and listener changes.
 */
package com.melritix.lanet.commons.core.session;

import com.melritix.commons.concurrent.AsyncCallback;

public interface SessionSettingsManagerAsync {

    void addSessionSettingsManagerListener(
        SessionSettingsManagerListener listener,
        AsyncCallback<Void> callback);

    void removeSessionSettingsManagerListener(
        SessionSettingsManagerListener listener,
        AsyncCallback<Void> callback);

    void getGlobalSessionTimeoutInterval(AsyncCallback<Long> callback);

    void setGlobalSessionTimeoutInterval(long sessionTimeoutInterval, AsyncCallback<Void> callback);

    void getUserSessionTimeoutInterval(String username, AsyncCallback<Long> callback);

    /**
     * Takes a boxed Long, so the timeout can be passed as null.
     */
    void setUserSessionTimeoutInterval(String username, Long sessionTimeoutInterval, AsyncCallback<Void> callback);

}
