/*
 * Reports pxGrid connection lifecycle events by writing one info log line per callback. It checks
 * that the connection manager passed in is non-null and keeps it in a final field.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.cisco.pxgrid.GridConnection;
import com.melritix.commons.util.ValidationUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PxGridConnectionListener implements GridConnection.Listener
{
    private static final Logger LOGGER = LogManager.getLogger();
    private final PxGridConnectionManager pxGridConnectionManager;

    public PxGridConnectionListener(PxGridConnectionManager pxGridConnectionManager)
    {
        // Validation happens at construction, so a listener is never built without a manager.
        ValidationUtils.checkNull(pxGridConnectionManager);
        this.pxGridConnectionManager = pxGridConnectionManager;
    }

    /**
     * Each callback below only logs; none of them changes any state.
     */
    @Override
    public void beforeConnect()
    {
        LOGGER.info("Connecting to ISE");
    }

    @Override
    public void onConnected()
    {
        LOGGER.info("Connected to ISE");
    }

    @Override
    public void onDisconnected()
    {
        LOGGER.info("Disconnected to ISE");
    }

    @Override
    public void onDeleted()
    {
        LOGGER.info("Account is deleted on ISE");
    }

    @Override
    public void onDisabled()
    {
        LOGGER.info("Account is disabled on ISE");
    }

    @Override
    public void onEnabled()
    {
        LOGGER.info("Account is enabled on ISE");
    }

    @Override
    public void onAuthorizationChanged()
    {
        LOGGER.info("Authorization is changed on ISE");
    }
}
