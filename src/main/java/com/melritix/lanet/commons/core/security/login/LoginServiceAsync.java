/*
 * Callback-based form of the login operations; each one reports its outcome through an
 * AsyncCallback instead of a return value.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.concurrent.AsyncCallback;

public interface LoginServiceAsync {
    /**
     * The third argument here is named passwordHash, while the synchronous login names it
     * clientId.
     */
    void login(LoginParameters loginParameters, String applicationName, String passwordHash, AsyncCallback<LoginResult> loginAsyncCallback);

    void logout(AsyncCallback<Void> voidAsyncCallback);

    void changePassword(String oldPassword, char[] newPassword, char[] newRepeatedPassword, AsyncCallback<Boolean> booleanAsyncCallback);
}
