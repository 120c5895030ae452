/*
 * Lifecycle contract for a named server component, started and stopped with a ComponentContext.
 */
package com.melritix.lanet.server.core.node;

public interface Component {

    public String getName();

    public void start(ComponentContext context) throws Exception;

    public void stop(ComponentContext context) throws Exception;

}
