/*
 * Callback receiving either an asynchronous operation's result or its failure.
 */
package com.melritix.commons.concurrent;

public interface AsyncCallback<T>
{
	void onSuccess(T result);

	void onFailure(Throwable throwable);
}
