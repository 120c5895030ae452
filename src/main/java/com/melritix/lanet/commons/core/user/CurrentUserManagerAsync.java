/*
 * Mirrors CurrentUserManager method for method and in the same order. Each method returns void and
 * instead takes an AsyncCallback typed with the synchronous return type, using Void for the two
 * listener methods. The varargs capability checks become plain Capability arrays.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.session.SessionInfo;

import java.util.List;
import java.util.Set;

public interface CurrentUserManagerAsync {

    void addCurrentUserManagerListener(CurrentUserManagerListener listener, AsyncCallback<Void> callback);

    void removeCurrentUserManagerListener(CurrentUserManagerListener listener, AsyncCallback<Void> callback);

    void getUsername(AsyncCallback<String> callback);

    void getApiKey(AsyncCallback<String> callback);

    void getRole(AsyncCallback<Role> callback);

    void getCapabilities(AsyncCallback<Set<Capability>> callback);

    void hasCapabilities(Capability[] capabilities, AsyncCallback<Boolean> callback);

    void hasCapabilities(List<Capability> capabilities, AsyncCallback<Boolean> callback);

    void hasAnyCapabilities(Capability[] capabilities, AsyncCallback<Boolean> callback);

    void hasAnyCapabilities(List<Capability> capabilities, AsyncCallback<Boolean> callback);

    void getDeviceAccess(AsyncCallback<UserDeviceAccess> callback);

    void isUsingLdap(AsyncCallback<Boolean> callback);

    void isPasswordChangeSuspended(AsyncCallback<Boolean> callback);

    /**
     * Unlike the synchronous version, this declares no checked exceptions, so the password
     * constraint, reuse, suspension and same-password exceptions are not part of this signature.
     */
    void changePassword(String oldPassword, String newPassword, AsyncCallback<Boolean> callback);

    void generateApiKey(AsyncCallback<Boolean> callback);

    void removeApiKey(AsyncCallback<Boolean> callback);

    void isRestApiEnabled(AsyncCallback<Boolean> callback);

    void getSessionInfo(AsyncCallback<SessionInfo> callback);
}
