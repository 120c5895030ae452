/*
 * Receives each ServerStatus that ServerStatusClient polls, on its polling thread.
 */
package com.melritix.lanet.server.management;

import com.lanvoto.liveaction.server.core.service.ServerStatus;

public interface ServerStatusListener {

    public void updateStatus(ServerStatus status);

}
