package com.melritix.commons.lang.reflect;

/**
 * Provides a delegated object instance.
 */
public interface DelegateProvider
{
  /**
   * Return the actual delegated object instance.
   * 
   * @return the delegate.
   */
  public Object getDelegate();
}
