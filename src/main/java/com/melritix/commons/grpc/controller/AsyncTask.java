package com.melritix.commons.grpc.controller;

/**
 * Handle for a running asynchronous operation; cancelling it suppresses the callbacks.
 */
interface AsyncTask {

    /**
     * Cancels the task.
     * <p>
     * onSuccessHandler/onErrorHandler will <b>NOT</b> be called afterwards.
     */
    void cancel();

}
