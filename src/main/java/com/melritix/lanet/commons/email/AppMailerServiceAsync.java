/*
 * Offers only the configuration setter, whose outcome arrives through the callback instead of a
 * return value.
 */
package com.melritix.lanet.commons.email;

import com.melritix.commons.concurrent.AsyncCallback;

/**
 * Asynchronous form of {@link AppMailerService}.
 */
public interface AppMailerServiceAsync {

    void setAppMailerConfig(AppMailerConfig appMailerConfig, AsyncCallback<Void> result);
}
