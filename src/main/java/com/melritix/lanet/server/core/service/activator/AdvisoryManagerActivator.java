/*
 * Creates the advisory manager from the user manager and time service and registers it. When the
 * JVM-wide default uncaught exception handler is a ServerUncaughtExceptionHandler, it also hands
 * that handler the manager. Stopping reverses this in order: it detaches the manager from the
 * handler, closes the manager, and drops both fields.
 */
package com.melritix.lanet.server.core.service.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.server.core.advisory.AdvisoryManagerImpl;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.core.user.UserManager;
import com.melritix.lanet.server.main.ServerUncaughtExceptionHandler;

public final class AdvisoryManagerActivator extends AutoBundleActivator {

    private AdvisoryManagerImpl advisoryManager;
    /**
     * Kept so that doStop detaches the manager from the same handler instance it was attached to,
     * even if the default handler has been replaced since.
     */
    private ServerUncaughtExceptionHandler serverUncaughtHandler;

    public AdvisoryManagerActivator() {
        super(
                sids(
                        ServerServicesSids.USER_MANAGER_SID,
                        ServerServicesSids.TIME_SERVICE_SID,
                        ServerServicesSids.LOGIN_MANAGER_SID
                ),
                sids(
                        ServerServicesSids.ADVISORY_MANAGER_SID
                )
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final UserManager userManager = get(ServerServicesSids.USER_MANAGER_SID);
        final TimeService timeService = get(ServerServicesSids.TIME_SERVICE_SID);
        advisoryManager = new AdvisoryManagerImpl(timeService, userManager);
        register(advisoryManager, ServerServicesSids.ADVISORY_MANAGER_SID);

        // This reads the process-wide default handler, not a handler set on any particular thread.
        final Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A handler of any other type, or no handler, is left untouched and the field stays null.
        if (uncaughtHandler != null && uncaughtHandler instanceof ServerUncaughtExceptionHandler) {
            serverUncaughtHandler = (ServerUncaughtExceptionHandler) uncaughtHandler;
            serverUncaughtHandler.setAdvisoryManager(advisoryManager);
        }

    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        // only set when the default handler was a ServerUncaughtExceptionHandler
        if (serverUncaughtHandler != null) {
            serverUncaughtHandler.setAdvisoryManager(null);
        }
        // The manager is closed only after the handler's reference is cleared. This assumes
        // doStart completed; otherwise advisoryManager is null and this line throws
        // NullPointerException.
        advisoryManager.close();
        // Clearing both fields lets a later doStart begin from the same state as a fresh instance.
        serverUncaughtHandler = null;
        advisoryManager = null;
    }
}
