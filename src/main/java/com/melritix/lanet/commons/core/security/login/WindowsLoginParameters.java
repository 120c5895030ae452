/*
 * Login parameters that carry a WindowsDomainAccount, for whichever login type is passed to the
 * constructor.
 */
package com.melritix.lanet.commons.core.security.login;

import com.melritix.commons.util.ValidationUtils;

public class WindowsLoginParameters extends LoginParameters {
    private final WindowsDomainAccount windowsDomainAccount;

    public WindowsLoginParameters(LoginType loginType, WindowsDomainAccount windowsDomainAccount) {
        super(loginType);
        // The account is null-checked only after super has validated the login type.
        ValidationUtils.checkNull(windowsDomainAccount);
        this.windowsDomainAccount = windowsDomainAccount;
    }

    public WindowsDomainAccount getWindowsDomainAccount() {
        return windowsDomainAccount;
    }
}
