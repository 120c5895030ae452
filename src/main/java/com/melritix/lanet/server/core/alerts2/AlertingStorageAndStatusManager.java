package com.melritix.lanet.server.core.alerts2;

/**
 * A repository that enables querying and updating of {@link AlertDto AlertDtos} and their properties
 */
public interface AlertingStorageAndStatusManager extends AlertUserStatusManager, AlertingStorageManager, AlertRetrievalManager {}
