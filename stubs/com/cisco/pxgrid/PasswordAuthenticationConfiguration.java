// Stand-in for the Cisco pxGrid 1.x Java SDK (com.cisco.pxgrid), a DevNet download that no Maven
// repository serves. It lets the product run without ISE: a grid connection reaches nothing.
// A configuration that signs in with a password supplied through a callback handler.
package com.cisco.pxgrid;

import javax.security.auth.callback.CallbackHandler;

public class PasswordAuthenticationConfiguration extends Configuration {

    private CallbackHandler callbackHandler;

    public CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }
}
