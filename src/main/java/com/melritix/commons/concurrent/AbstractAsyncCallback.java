package com.melritix.commons.concurrent;

/**
 * No-op implementation of {@link AsyncCallback}.
 */
public class AbstractAsyncCallback<T> implements AsyncCallback<T>
{

	/**
	 * Both callbacks do nothing, so a subclass overrides only the one it needs.
	 */
	public void onSuccess(T result)
	{
	}

	public void onFailure(Throwable throwable)
	{
	}

}
