/*
 * Names MBeans by path segments: subContext adds a prefix, and register publishes an object under
 * that prefix plus its own path.
 */
package com.melritix.commons.management;

import java.util.List;

public interface JmxContext {

    JmxContext subContext(String... path);

    JmxContext subContext(List<String> path);

    void register(Object object, String... path);

    void register(Object object, List<String> path);

}
