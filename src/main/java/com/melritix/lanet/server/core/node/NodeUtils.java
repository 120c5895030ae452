/*
 * Resolves a class name to a class assignable to Component; NetworkNode uses it to vet component
 * names before installing them.
 */
package com.melritix.lanet.server.core.node;

public final class NodeUtils {
    private NodeUtils() {
    }

    /**
     * Loads through the current thread's context class loader, so the result depends on the
     * calling thread. A missing class and a class not assignable to Component both surface as
     * IllegalArgumentException, the first keeping the ClassNotFoundException as its cause.
     */
    public static Class<? extends Component> getComponentActivatorClass(String componentActivatorName) throws IllegalArgumentException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(componentActivatorName);
        }
        catch (ClassNotFoundException cnfe) {
            throw new IllegalArgumentException(String.format("%s not found", componentActivatorName), cnfe);
        }
        if (!Component.class.isAssignableFrom(clazz)) {
            throw new IllegalArgumentException(String.format("%s does not implement NetworkComponentActivator", componentActivatorName));
        }
        return (Class<? extends Component>) clazz;
    }
}
