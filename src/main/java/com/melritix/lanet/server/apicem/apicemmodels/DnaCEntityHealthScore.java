/*
 * Contract that pairs an entity's key with a health score that may be missing.
 */
package com.melritix.lanet.server.apicem.apicemmodels;

public interface DnaCEntityHealthScore {
    String getEntityKey();

    Long getEntityHealthScore() throws HealthScoreNotFoundException;

    class HealthScoreNotFoundException extends Exception {
    }
}
