/*
 * Callback that receives a batch of application group change events at once.
 */
package com.melritix.lanet.server.core.applications;

import java.util.List;

public interface ApplicationGroupsListener {

    void applicationGroupsChanged(List<ApplicationGroupChangeEvent> changeEvents);

}
