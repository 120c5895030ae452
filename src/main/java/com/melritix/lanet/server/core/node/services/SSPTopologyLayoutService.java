/*
 * Stores and reads system topology layouts per user name through SystemTopologyLayoutWriter. The
 * master layout uses the same storage under the fixed MASTER_USER_NAME key. Store failures do not
 * reach the caller: they become an immediate error advisory to all users, carrying the failure's
 * text when it can be parsed. Read failures are rethrown unchecked. Storing the master layout also
 * reports the change for the current session's user to the client statistics service.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.text.ThrowableToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.remote.service.SystemTopologyLayoutService;
import com.melritix.lanet.server.core.advisory.AdvisoryManager;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;
import com.melritix.lanet.server.core.advisory.RecipientSpecs;
import com.melritix.lanet.server.core.topology.SystemTopologyLayoutWriter;
import com.melritix.lanet.server.monitor.clientstats.ClientStatisticsService;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPTopologyLayoutService implements SystemTopologyLayoutService {

    private static final Logger LOGGER = LogManager.getLogger();
    private final ThrowableToStringParser throwableToStringParser = new ThrowableToStringParser("");

    /**
     * The master user name under which the master topology layout is stored.
     */
    public static final String MASTER_USER_NAME = "MasterUser-da551160-2d95-11e0-91fa-0800200c9a66";

    private final SystemTopologyLayoutWriter topologyLayoutWriter;
    private final AdvisoryManager advisoryManager;
    private final ClientStatisticsService clientStatisticsService;

    public SSPTopologyLayoutService(SystemTopologyLayoutWriter systemTopologyLayoutWriter, AdvisoryManager advisoryManager, ClientStatisticsService clientStatisticsService) {
        ValidationUtils.checkNull(systemTopologyLayoutWriter);
        ValidationUtils.checkNull(advisoryManager);
        ValidationUtils.checkNull(clientStatisticsService);
        this.topologyLayoutWriter = systemTopologyLayoutWriter;
        this.advisoryManager = advisoryManager;
        this.clientStatisticsService = clientStatisticsService;
    }

    @Override
    public void storeLayout(String userName, PropNode propNode) {
        ValidationUtils.checkNull(userName);
        ValidationUtils.checkNull(propNode);

        try {
            topologyLayoutWriter.persistLayout(userName, propNode);
        } catch (PropNodeStoreException | IOException e) {
            String title = "System Topology Layout Persistence Error";
            String message = "An unexpected error occurred while attempting to save the system topology layout. Note that the last successfully saved layout should be retained. However, any changes made since that layout was saved will be lost.";

            String detail;
            try {
                detail = throwableToStringParser.parse(e);
            } catch (Exception ex) {
                LOGGER.error("An exception occurred while attempting to parse an exception stack trace.", ex);
                detail = null;
            }

            AdvisoryParams params = AdvisoryParamsBuilder.create(title, message).asImmediate().asError().withPayload(detail).finish();
            // The advisory goes to all users, not only to the user whose layout failed to save.
            advisoryManager.sendAdvisory(params, RecipientSpecs.allUsers());
        }
    }

    @Override
    public PropNode getLayout(String userName) {
        ValidationUtils.checkNull(userName);

        try {
            return topologyLayoutWriter.getLayout(userName);
        } catch (PropNodeStoreException | IOException e) {
            // Unlike storeLayout, read failures reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void storeMasterLayout(PropNode propNode) {
        // storeLayout turns write failures into advisories, so the statistics update below runs
        // even when the write failed.
        storeLayout(MASTER_USER_NAME, propNode);
        String userName = CurrentSession.getUsernameOrNull();
        // The change is reported only when the call comes from a session with a username.
        if (userName != null) {
            clientStatisticsService.masterTopologyChanged(userName);
        }
    }

    @Override
    public PropNode getMasterLayout() {
        return getLayout(MASTER_USER_NAME);
    }

    @Override
    public boolean hasLayout(String userName) {
        ValidationUtils.checkNull(userName);

        // Calls the writer directly without a try block, so no checked store exceptions apply
        // here.
        return topologyLayoutWriter.hasLayout(userName);
    }

    @Override
    public boolean hasMasterLayout() {
        return hasLayout(MASTER_USER_NAME);
    }
}
